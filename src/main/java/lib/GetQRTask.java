/*
 * Loads a QR picture into an ImageView from a background request. A null progress bar acts as a
 * mode switch: no request is made, and the icon is hidden while the text is shown. With a progress
 * bar, onPreExecute first shows any stored copy of the picture. doInBackground then calls
 * api.userPicQR(), and onPostExecute reads the successful response's text as a file name under the
 * app files directory.
 */
package lib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class GetQRTask extends AsyncTask<String, Void, Response> {
    API api;
    User user;
    ImageView icon;
    Context context;
    ProgressBar progress;
    TextView textView;

    public GetQRTask(Context context, ImageView icon, ProgressBar progress, TextView textView) {
        this.api = new API(context);
        this.user = new User(context);
        this.icon = icon;
        this.context = context;
        this.progress = progress;
        this.textView = textView;
    }


    @Override
    protected void onPreExecute() {
        // Without a progress bar, doInBackground returns null and onPostExecute sets this same
        // state again.
        if (this.progress == null) {
            this.icon.setVisibility(View.GONE);
            this.textView.setVisibility(View.VISIBLE);
        }else{
            // Shows the stored picture while the request runs; if no file exists, the icon keeps
            // its current image.
            File file = new File(context.getFilesDir(), user.getQRPicName(true));
            if(file.exists()) {
                this.icon.setImageURI(Uri.fromFile(file));
            }
        }
    }

    @Override
    protected Response doInBackground(String... strings) {
        if(this.progress != null) {
            return this.api.userPicQR();
        }else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response result) {
        // Null comes only from the no-progress-bar mode, never from a finished request.
        if(result == null){
            this.textView.setVisibility(View.VISIBLE);
            this.icon.setVisibility(View.GONE);
        }else if (result.success()) {
            // A successful response's text is used as a file name, e.g. a file saved by the API
            // call, relative to the app files directory.
            File infoFile = new File(this.context.getFilesDir(), result.toString());
            this.icon.setImageURI(Uri.fromFile(infoFile));
            if(this.progress != null) {
                this.progress.setVisibility(View.GONE);
            }
            this.icon.setVisibility(View.VISIBLE);
            this.textView.setVisibility(View.VISIBLE);
        } else {
            // A failed response hides all three views, including the text.
            this.icon.setVisibility(View.GONE);
            if(this.progress != null) {
                this.progress.setVisibility(View.GONE);
            }
            this.textView.setVisibility(View.GONE);
        }
    }
}
