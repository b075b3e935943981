/*
 * Puts a remote picture into an ImageView. A cached copy in the app cache directory is used when
 * present; otherwise the picture is downloaded on a pool of three threads shared by all loaders. A
 * cached file is decoded on the calling thread, while downloads run in the background and their
 * result is posted to the main looper, because views may only be touched there. The progress bar,
 * if given, shows during a download and is hidden when it ends, whether or not an image arrived.
 */
package rem_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.Utils;

/**
 * Shows remote icons. Each one is downloaded once into the app cache dir (file named by the
 * url's hash) and read from there afterwards, unless force asks for a new download.
 */
public class ImageLoader {

	/**
	 * The pool is static, so every loader shares these three threads and at most three downloads
	 * run at once.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String url, final ImageView imageView, final ProgressBar progress, final boolean force) {
		// The cache file is named by the url's hashCode as decimal text, and since String.hashCode
		// is fixed, the same url always maps to the same file.
		final File file = new File(cacheDir, String.valueOf(url.hashCode()));
		// A cached file that no longer decodes falls through to a fresh download.
		if (!force && file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				show(bitmap, imageView, progress);
				return;
			}
		}
		if (progress != null) progress.setVisibility(View.VISIBLE);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url, file);
				handler.post(new Runnable() {
					public void run() {
						show(bitmap, imageView, progress);
					}
				});
			}
		});
	}

	private void show(Bitmap bitmap, ImageView imageView, ProgressBar progress) {
		if (progress != null) progress.setVisibility(View.GONE);
		// On failure the view keeps whatever it showed before.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	// null when the icon can't be fetched or decoded; only a good answer is cached
	private Bitmap download(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Utils.TIMEOUT_REQUESTS_MS);
			conn.setReadTimeout(Utils.TIMEOUT_REQUESTS_MS);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			// The download goes to a ".tmp" file that replaces the cache entry only by renaming,
			// so a cut-off or non-image answer never overwrites a good copy.
			File tmp = new File(cacheDir, file.getName() + ".tmp");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			Utils.CopyStream(in, out);
			out.close();
			in.close();
			conn.disconnect();
			Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
			// If the rename fails, the decoded bitmap is still returned and shown, but it is not
			// cached.
			if (bitmap == null || !tmp.renameTo(file)) {
				tmp.delete();
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
