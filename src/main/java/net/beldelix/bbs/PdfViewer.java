/*
 * Downloads one document through API and shows it in the app when it is a PDF; any other file is
 * passed to an external viewer. The launching intent supplies the document id, name, type,
 * orientation, whether to hide the header bars and a title resource. onCreate builds the
 * page-viewer helper and the share button, then starts DownloadPDF. Its onPostExecute stores the
 * downloaded file in currentFile, which the share button later reads. Rendering starts at page 0,
 * and the helper is released in onDestroy.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import lib.API;
import lib.PDFViewerHelper;
import lib.Response;
import lib.ZoomImageView;

public class PdfViewer extends Activity {

    private static final int PICK_PDF_REQUEST = 1001;
    API api;
    PDFViewerHelper pdfHelper;
    private ProgressBar progrDialog = null;
    /**
     * Set only after a successful download; both the share click and rendering read it.
     */
    File currentFile = null;
    ImageView rightItem = null;
    TextView title;
    /**
     * Picks the API call in DownloadPDF: "act_doc", "user_card", or anything else for a
     * certificate; "user_card" also turns sharing off.
     */
    String documentType = "";
    private ZoomImageView pdfImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);

        api = new API(this);

        progrDialog = findViewById(R.id.loaderActions);
        Bundle info = getIntent().getExtras();
        // Sent to the API as the document id; the name defaults to "-".
        String docbase = info.getString("id");
        String file = info.getString("name", "-");
        documentType = info.getString("type", "");
        if (info.getBoolean("landscapeMode", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        boolean hideNavBar = info.getBoolean("hideNavBar", false);

        pdfImage = findViewById(R.id.pdfview);
        TextView pageNumber = findViewById(R.id.pageNumber);
        Button nextButton = findViewById(R.id.nextButton);
        Button prevButton = findViewById(R.id.prevButton);
        // The helper is given the image view, the page label and both navigation buttons.
        pdfHelper = new PDFViewerHelper(pdfImage, pageNumber, nextButton, prevButton, this);

        LinearLayout headerText = findViewById(R.id.headerText);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (hideNavBar){
            headerText.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }else{
            headerText.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }

        title = (TextView)findViewById(R.id.textHeader);
        // A positive title resource id from the extras replaces the default title, while 0 or a
        // missing extra keeps the default; the resulting text also names the screen for analytics.
        int tId = getIntent().getExtras().getInt("title", 0);
        title.setText((tId > 0) ? tId : R.string.title_activity_pdf_viewer);
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, ""+title.getText(), null);

        rightItem = (ImageView)findViewById(R.id.rightIc);
        // User cards can't be shared, so the icon is hidden and no click handler is attached.
        if (documentType.equals("user_card")){
            rightItem.setVisibility(View.INVISIBLE);
        }else{
            // onPostExecute makes this icon visible after a successful download.
            rightItem.setImageResource(android.R.drawable.ic_menu_share);
            LinearLayout toolbarRight = (LinearLayout)findViewById(R.id.rightItem);
            toolbarRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The authority must match the app's declared FileProvider; the file is shared
                    // typed as application/pdf, with the header title as its subject.
                    Uri uri = FileProvider.getUriForFile(PdfViewer.this,
                            getApplicationContext().getPackageName() + ".lib.GenericFileProvider",
                            currentFile);
                    shareIntent.setType("application/pdf");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
                    startActivity(Intent.createChooser(shareIntent, getText(R.string.shareVia)));
                }
            });
        }

        // These become params[0] and params[1] in doInBackground.
        new DownloadPDF().execute(docbase, file);
    }
    /**
     * Takes the text after the last dot and lowercases it; e.g. "Report.XLSX" gives "xlsx", which
     * maps to the Excel type, while "notes.txt" gives "txt", which is looked up in Android's
     * MimeTypeMap.
     */
    private String getMimeTypeFromExtension(String filePath) {
        String[] filePathParts = filePath.split("\\.");
        String fileExtension = filePathParts[filePathParts.length - 1].toLowerCase();
        if (fileExtension.equals("xls") || fileExtension.equals("xlsx")) {
            return "application/vnd.ms-excel";
        }
        if (fileExtension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        return null;
    }

    private class DownloadPDF extends AsyncTask<String, Void, Response> {
        @Override
        protected void onPreExecute() {
            progrDialog.setVisibility(View.VISIBLE);
        }
        @Override
        protected Response doInBackground(String... params) {
            // Only "act_doc" uses the file name; every type other than "act_doc" and "user_card"
            // fetches a certificate by id.
            if (documentType.equals("act_doc")) {
                return api.getActivityDocument(params[0], params[1]);
            } else if (documentType.equals("user_card")) {
                return api.userCard();
            } else {
                return api.getCertificate(params[0]);
            }
        }
        @Override
        protected void onPostExecute(Response result) {
            try {
                // Errors while hiding the progress bar are swallowed, so the result is still
                // handled.
                progrDialog.setVisibility(View.GONE);
            }catch(Exception ex){}
            if (result != null && result.success()) {
                if (!documentType.equals("user_card")){
                    rightItem.setVisibility(View.VISIBLE);
                }
                // The response's string form is used as the file name inside getFilesDir().
                currentFile = new File(getFilesDir(), result.toString());
                // A file not ending in .pdf goes to an external app: a read-granted content URI,
                // typed by its extension, is offered through a chooser, and this screen finishes
                // right after launching it.
                if (!currentFile.getAbsolutePath().endsWith(".pdf")) {
                    Uri uriPdf = FileProvider.getUriForFile(PdfViewer.this,
                            getApplicationContext().getPackageName() + ".lib.GenericFileProvider",
                            currentFile);               

                    Intent intentHandlePdf = new Intent(Intent.ACTION_VIEW);
                    intentHandlePdf.setDataAndType(uriPdf, getMimeTypeFromExtension(currentFile.getAbsolutePath()));
                    intentHandlePdf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentHandlePdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentHandlePdf.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
                    Intent intentShare = Intent.createChooser(intentHandlePdf, getString(R.string.noPdfSelectApp));
                    
                    startActivity(intentShare);
                    finish();
                } else {
                    try {
                        // Opens the renderer on the downloaded file and shows the first page,
                        // index 0.
                        pdfHelper.openRenderer(currentFile);
                        pdfHelper.showPage(0);
                    } catch (IOException e) {
                        // A file the renderer can't open gets the same error as a failed download.
                        new AlertDialog.Builder(PdfViewer.this).setTitle(R.string.error)
                                .setMessage(R.string.pdfError).setPositiveButton(R.string.ok, null).show();
                    }
                }
            } else {
                // A null or unsuccessful response leaves the screen open with only this error
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewer.this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.pdfError);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Releases the helper before the activity is torn down.
        pdfHelper.destroy();
        super.onDestroy();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view handled; returning true stops
        // them there.
        return true;  // Consume all touch events
    }
}
