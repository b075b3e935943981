package lib;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import net.beldelix.bbs.Navigator;

public class PDFTools {

    //Prefix used to show a PDF through the Google Drive viewer
    private static final String GOOGLE_DRIVE_PDF_READER_PREFIX = "http://drive.google.com/viewer?url=";

    private static final String PDF_MIME_TYPE = "application/pdf";
    private static final String HTML_MIME_TYPE = "text/html";

    /**
     * If a PDF viewer is installed, the PDF is downloaded and shown. If not,
     * nothing is done and false is returned.
     */
    public boolean showPDFUrl(final Context context, final String pdf_url) {
        if (isPDFSupported(context)) {
            downloadAndOpenPDF(context, pdf_url);
            return true;
        }
        return false;

    }


    public static void downloadAndOpenPDF(final Context context, final String pdf_url) {
        // Get filename
        final String filename = pdf_url.substring(pdf_url.lastIndexOf("/") + 1);
        // The place where the downloaded PDF file will be put
        final File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // The cache is keyed by file name alone, so another URL ending in the same name reuses
        // this file.
        if (tempFile.exists()) {
            // If we have downloaded the file before, just go ahead and show it.
            openPDF(context, Uri.fromFile(tempFile));
            return;
        }

        // Show progress dialog while downloading
        final ProgressDialog progress = ProgressDialog.show(context, "PRogress", "PROGRESS CONTENT", true);


        // Create the download request with destination in external files dir
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdf_url));

        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // ACTION_DOWNLOAD_COMPLETE fires for any download. This receiver handles only the one
        // enqueued below, if it arrives while the dialog is showing, then unregisters.
        final long[] ourDownload = new long[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Other downloads, and any broadcast after dismissal, are ignored.
                if (downloadId != ourDownload[0] || !progress.isShowing()) {
                    return;
                }
                context.unregisterReceiver(this);

                progress.dismiss();
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                // If the download has no row, the URL is opened in Navigator instead. If the row's
                // status is not successful, nothing is opened.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    System.out.println("STATUS" + status);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        openPDF(context, Uri.fromFile(tempFile));
                    }
                } else {
                    Intent myIntent = new Intent(context, Navigator.class);
                    myIntent.putExtra("url", pdf_url);
                    context.startActivity(myIntent);
                }
                c.close();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Enqueue the request
        ourDownload[0] = dm.enqueue(request);
    }

    /**
     * Asks the user whether to display the pdf file through Google Drive
     */
    public static void askToOpenPDFThroughGoogleDrive(final Context context, final String pdf_url) {
        new AlertDialog.Builder(context)
                .setTitle("Title")
                .setMessage("Message")
                .setNegativeButton("No", null)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        openPDFThroughGoogleDrive(context, pdf_url);
                    }
                }).show();
    }

    /**
     * Open a browser on the Google Drive app to display the pdf file
     */
    public static void openPDFThroughGoogleDrive(final Context context, final String pdf_url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Sent as text/html so a browser handles the viewer page.
        intent.setDataAndType(Uri.parse(GOOGLE_DRIVE_PDF_READER_PREFIX + Uri.encode(pdf_url)), HTML_MIME_TYPE);
        context.startActivity(intent);
    }

    /**
     * Opens a local file in the pdf format with a external application.
     */
    public final static void openPDF(Context context, Uri localUri) {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( localUri, PDF_MIME_TYPE );
        context.startActivity( intent );
    }

    /**
     * Checks whether opening pdf is supported by making a call and see if something
     * responds to that.
     */
    public static boolean isPDFSupported(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file need not exist. Only the PDF MIME type matters for matching activities.
        final File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");
        intent.setDataAndType(Uri.fromFile(tempFile), PDF_MIME_TYPE);
        // MATCH_DEFAULT_ONLY keeps only activities that startActivity could actually launch.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
