/*
 * Loads a splash image off the UI thread, shows it in a dialog and later closes that dialog. The
 * constructor fixes the image source: a remote download when loadRemoteImage is set, otherwise the
 * supplied cached bitmap, otherwise the bundled logo resource. doInBackground picks and returns
 * the bitmap. onPostExecute puts it into the ImageView passed to execute, hides the progress bar
 * and shows the dialog. When revoked is 0 the task then starts itself on a new thread, whose run
 * sleeps and cancels the dialog, and a null bitmap cancels the dialog at once.
 */
package lib;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;

import net.beldelix.bbs.Home;
import net.beldelix.bbs.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One object serves as both the AsyncTask and the Runnable started from onPostExecute, so the
 * sleeping thread works on the same delay and dialog fields as the task.
 */
public class DownloadImageSplashV2 extends AsyncTask<ImageView, Void, Bitmap> implements Runnable{
    ProgressBar loader;
    Dialog dialog;
    int delay;
    ImageView imageView;
    Bitmap cache;
    /**
     * Zero starts the auto-close timer after the dialog is shown; a positive value makes a freshly
     * downloaded image get saved to storage.
     */
    int revoked;
    boolean loadRemoteImage;

    public DownloadImageSplashV2(ProgressBar loader, Dialog dialog, int delay, boolean loadRemoteImage, int revoked, Bitmap cache){
        this.loader = loader;
        this.dialog = dialog;
        this.delay = delay;
        this.loadRemoteImage = loadRemoteImage;
        this.revoked = revoked;
        this.cache = cache;
    }

    @Override
    protected Bitmap doInBackground(ImageView... view) {
        // Only the first ImageView given to execute is used, and for a remote load its tag must
        // hold the image URL as a String.
        imageView = view[0];
        Bitmap result;
        if(loadRemoteImage)
            result = downloadBitmap((String) imageView.getTag());
        else if(cache != null) result = cache;
        else
            result = BitmapFactory.decodeResource(dialog.getContext().getResources(), R.drawable.logo);
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Null comes from a failed download, a non-200 status or bytes that do not decode, and in
        // that case the dialog is cancelled without ever being shown.
        if(result != null) {
            imageView.setImageBitmap(result);
            loader.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            dialog.show();
            if(revoked == 0) (new Thread(this)).start();
        }else dialog.cancel();

    }

    /**
     * Performs a blocking GET whose connect and read timeouts are both Utils.TIMEOUT_REQUESTS_MS,
     * and returns null on any non-200 status or I/O error because both catch blocks leave image as
     * null.
     */
    private Bitmap downloadBitmap(String url) {
        HttpGet request = new HttpGet(url);
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, Utils.TIMEOUT_REQUESTS_MS);
        HttpConnectionParams.setSoTimeout(httpParameters, Utils.TIMEOUT_REQUESTS_MS);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        
        Bitmap image = null;
        
        try {
            HttpResponse response = httpclient.execute(request);
            
            // first check to see if a 200 OK was received
            boolean ok = (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
            
            if (ok) {
                byte[] data;
                HttpEntity entity = response.getEntity();
                data = EntityUtils.toByteArray(entity);
                
                if (data != null) {
                    // decodeByteArray returns null when the bytes are not a decodable image.
                    image = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // A positive revoked value stores the new download under Home.fileSplashName
                    // for later runs.
                    if (revoked > 0)
                        ImageStorage.saveToSdCard(image, Home.fileSplashName, dialog.getContext());
                }
            }
            
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        
        return image;
    }

    @Override
    public void run() {
        try{
            // A zero or negative delay falls back to Utils.MAX_SPLASH_DELAY. The value is in
            // seconds, so a delay of 3 sleeps 3000 ms.
            delay = delay > 0 ? delay : Utils.MAX_SPLASH_DELAY;
            Thread.sleep(delay*1000);
            dialog.cancel();
        }catch (InterruptedException e){
            // An interrupted sleep still closes the dialog, only earlier.
            dialog.cancel();
        }
    }
}
