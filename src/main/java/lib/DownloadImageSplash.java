/*
 * Downloads a splash image off the UI thread from the URL stored as the ImageView's tag, shows it
 * in place of a progress bar, and then closes the dialog after a delay. doInBackground fetches the
 * bytes with a timed HTTP client and, while reading the response headers, may replace the default
 * delay. onPostExecute then either displays the bitmap and starts this object on a new thread that
 * sleeps for the delay before cancelling the dialog, or cancels the dialog at once when no bitmap
 * was obtained.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

//Asynchronous image loader
public class DownloadImageSplash extends AsyncTask<ImageView, Void, Bitmap>
		implements Runnable {
	ImageView imageView = null;
	ProgressBar loader = null;
	Dialog dialog = null;
	/**
	 * Seconds to keep the splash visible after the image shows; starts at Utils.MAX_SPLASH_DELAY
	 * and may be replaced from a response header.
	 */
	int delay = Utils.MAX_SPLASH_DELAY;

	public DownloadImageSplash(ProgressBar loader, Dialog dialog) {
		this.loader = loader;
		this.dialog = dialog;
	}

	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		// Only the first ImageView is used; its tag must hold the image URL as a String.
		this.imageView = imageViews[0];
		return downloadBitmap((String) imageView.getTag());
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(result);
			loader.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// Runs this object's run() on a separate thread so the delay does not block the UI
			// thread.
			new Thread(this).start();

		} else {
			// With no bitmap the dialog is closed at once without waiting for any delay.
			dialog.cancel();
		}
	}

	private Bitmap downloadBitmap(String url) {
		HttpGet getRequest = new HttpGet(url);
		BasicHttpParams httpParam = new BasicHttpParams();
		// Both the connect and read timeouts use Utils.TIMEOUT_REQUESTS_MS.
		HttpConnectionParams.setConnectionTimeout(httpParam,
				Utils.TIMEOUT_REQUESTS_MS);
		HttpConnectionParams.setSoTimeout(httpParam, Utils.TIMEOUT_REQUESTS_MS);
		HttpClient client = new DefaultHttpClient(httpParam);
		try {
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// The splash duration in seconds is sent in this header
				Header[] headers = response.getAllHeaders();
				for (Header h : headers) {
					if (h.getName().equalsIgnoreCase("X-Powered-By")) {
						try {
							// A value that is not an integer leaves the earlier delay unchanged;
							// only the first matching header is read.
							this.delay = Integer.parseInt(h.getValue());
						} catch (NumberFormatException e) {
							;
						}
						break;
					}
				}
				HttpEntity entity = response.getEntity();
				byte[] bytes;
				try {
					bytes = EntityUtils.toByteArray(entity);
				} catch (IOException e) {
					return null;
				}
				return BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// A non-200 status and protocol or I/O errors all end here with null, which onPostExecute
		// treats as failure.
		return null;
	}

	@Override
	public void run() {
		try {
			// A zero or negative header value falls back to the default; a header of 3, for
			// example, sleeps 3000 ms.
			if (this.delay <= 0)
				this.delay = Utils.MAX_SPLASH_DELAY;
			Thread.sleep(this.delay * 1000);
			this.dialog.cancel();

		} catch (InterruptedException e) {
			// An interrupted sleep still closes the dialog, only earlier.
			this.dialog.cancel();
		}
	}
}
