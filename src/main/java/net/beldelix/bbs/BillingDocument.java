/*
 * Downloads the billing document named by the "path" extra and then handles it in one of two ways.
 * If the saved file name ends in .pdf, it is rendered page by page inside the app. Otherwise it is
 * handed to another app through a chooser and this screen closes. onCreate wires the views, the
 * header title and the share action, then starts DownloadPDF. That task's onPostExecute stores the
 * downloaded file in currentFile, which the share action later reads. The share icon is made
 * visible only after a successful download.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import lib.API;
import lib.PDFViewerHelper;
import lib.Response;
import lib.ZoomImageView;

public class BillingDocument extends Activity {

    API api;

    /**
     * Cuadro de dialogo para cargar una pagina
     */
    private ProgressBar progrDialog = null;

    /**
     * Drives the page image, page counter and next/previous buttons; it receives the file through
     * openRenderer in onPostExecute before any page is shown.
     */
    PDFViewerHelper pdfHelper;

    private ZoomImageView pdfImage;

    ImageView rightItem = null;

    TextView title = null;

    /**
     * Null until a download succeeds; the share action and the external-viewer intent both build a
     * FileProvider URI from it.
     */
    File currentFile = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);
        api = new API(this);
        progrDialog = (ProgressBar) findViewById(R.id.loaderActions);
        // The launching intent must carry extras with a "path" string; it is sent to the API as
        // the document to download.
        String currentPage = getIntent().getExtras().getString("path");

        pdfImage = (ZoomImageView) findViewById(R.id.pdfview);
        TextView pageNumber = (TextView) findViewById(R.id.pageNumber);
        Button nextB = (Button) findViewById(R.id.nextButton);
        Button prevB = (Button) findViewById(R.id.prevButton);

        pdfHelper = new PDFViewerHelper(pdfImage, pageNumber, nextB, prevB, this);

        LinearLayout headerT = (LinearLayout) findViewById(R.id.headerText);
        headerT.setVisibility(View.VISIBLE);
        title = (TextView) findViewById(R.id.textHeader);
        // A missing title extra reads as 0, and 0 or below falls back to the generic
        // billing-document string.
        int titleResId = getIntent().getExtras().getInt("title", 0);
        title.setText(titleResId > 0 ? titleResId : R.string.billing_document);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The analytics screen name is the resolved header text, so it follows both the title
        // extra and the current locale.
        mFirebaseAnalytics.setCurrentScreen(this, title.getText().toString(), null);

        // Judged from the requested path, while onPostExecute decides again from the name of the
        // saved file.
        boolean isPDF = currentPage.toLowerCase().endsWith(".pdf");

        rightItem = (ImageView)findViewById(R.id.rightIc);
        rightItem.setImageResource(android.R.drawable.ic_menu_share);

        final LinearLayout right = (LinearLayout) findViewById(R.id.rightItem);
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                // The MIME type comes from the stored file's extension, e.g. a name ending in
                // ".pdf" gives "application/pdf".
                shareIntent.setType(getMimeTypeFromExtension(currentFile.getAbsolutePath()));

                // The authority is the package name plus ".lib.GenericFileProvider"; it must match
                // a provider declared by the app, or getUriForFile throws
                // IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(BillingDocument.this, getApplicationContext().getPackageName()+".lib.GenericFileProvider", currentFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title.getText().toString());
                startActivity(Intent.createChooser(shareIntent, getText(R.string.shareVia)));
            }
        });

        // The request runs off the main thread; its result is applied on the UI thread in
        // onPostExecute.
        new DownloadPDF(isPDF).execute(currentPage);
    }

    /**
     * Takes the text after the last dot, so "docs/a.b.pdf" splits into ["docs/a", "b", "pdf"] and
     * gives "pdf". MimeTypeMap returns null for text it has no type for.
     */
    private String getMimeTypeFromExtension(String filename) {
        String[] ext = filename.split("\\.");
        String extension = ext[ext.length-1];
        System.out.println("-------------"+extension);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Reports every touch that no child view handled as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return true;
    }

    private class DownloadPDF extends AsyncTask<String, Void, Response> {

        private boolean isPDF;

        @Override
        protected Response doInBackground(String... params) {
            // Blocking download on the worker thread; the response's toString() is later used as
            // the saved file name.
            return api.billingDoc(params[0]);
        }

        DownloadPDF(boolean isPDF) {
            this.isPDF = isPDF;
        }
        protected void onPostExecute(Response response) {

            //Cerramos el cuadro de dialogo
            try{
                // Wrapped in try so a failure to hide the loader never blocks handling of the
                // result.
                progrDialog.setVisibility(View.GONE);
            }catch(Exception e){
                //No hacemos nada
            }
            if(response.success()){
                rightItem.setVisibility(View.VISIBLE);
                // Resolved inside the app's private files directory, e.g. a response text
                // "bill.pdf" gives <filesDir>/bill.pdf.
                currentFile = new File(getFilesDir(),response.toString());
                // Lower-cased first, so ".PDF" names are also rendered in-app.
                if (currentFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
                    try {
                        // The renderer must be opened before showPage; page 0 is the first page.
                        pdfHelper.openRenderer(currentFile);
                        pdfHelper.showPage(0);
                    } catch (IOException e) {
                        // A file the renderer can't open gets the same error as a failed download.
                        new AlertDialog.Builder(BillingDocument.this).setTitle(R.string.error)
                                .setMessage(R.string.pdfError).setPositiveButton(R.string.ok, null).show();
                    }

                } else {
                    Uri path = FileProvider.getUriForFile(BillingDocument.this, getApplicationContext().getPackageName()+".lib.GenericFileProvider", currentFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, getMimeTypeFromExtension(currentFile.getAbsolutePath()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Grants the chosen viewer read access to the content URI; without it the
                    // other app cannot open the private file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title.getText().toString());
                    Intent j = Intent.createChooser(intent, getString(R.string.noPdfSelectApp));
                    startActivity(j);
                    // Closes right after handing the file off, since nothing is rendered here in
                    // this branch.
                    finish();
                }
            }else{
                // Failed download: only an error dialog is shown, the share icon stays as it was
                // and currentFile is not changed.
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(
                        BillingDocument.this);
                errorDialog.setTitle(R.string.error);
                errorDialog.setMessage(R.string.pdfError);
                errorDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //Cerramos el dialogo.
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = errorDialog.create();
                alert.show();
            }

        }

        /**
         * Runs on the UI thread before doInBackground, so the loader stays visible for the whole
         * download.
         */
        @Override
        protected void onPreExecute() {
            //Mostrar el cuadro de dialogo de carga de archivos
            progrDialog.setVisibility(View.VISIBLE);
        }

    }
}
