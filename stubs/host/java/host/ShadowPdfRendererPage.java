/*
 * Stand-in for the pages of the device's PDF renderer (android.graphics.pdf.PdfRenderer.Page,
 * native on a phone): a page opened by ShadowPdfRenderer reports the size it read from the file
 * and renders blank (white). Listed under shadows= in robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

	private ShadowPdfRenderer renderer;
	private int index;
	private boolean closed;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		this.renderer = Shadow.extract(renderer);
		this.index = index;
	}

	@Implementation
	protected int getWidth() {
		return renderer.pageSize(index)[0];
	}

	@Implementation
	protected int getHeight() {
		return renderer.pageSize(index)[1];
	}

	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		throwIfClosed();
		destination.eraseColor(Color.WHITE);
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		closed = true;
	}

	@Implementation
	protected void finalize() {
	}

	private void throwIfClosed() {
		renderer.throwIfClosed();
		if (closed)
			throw new IllegalStateException("Page already closed");
	}
}
