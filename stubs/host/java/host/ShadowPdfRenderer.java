/*
 * Stand-in for the device's PDF renderer: android.graphics.pdf.PdfRenderer renders through the
 * phone's native PDF library, which the Robolectric host lacks. This shadow (listed under
 * shadows= in robolectric.properties) reads the file behind the ParcelFileDescriptor, counts its
 * page objects (/Type /Page), takes each page's size in points from its /MediaBox (else the
 * first /MediaBox of the file, as pages inherit it, else 612x792 like the native library) and
 * renders every page blank (white). See ShadowPdfRendererPage for the pages.
 */
package host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final String NUM = "\\s*([-+]?[0-9.]+)";
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUM + NUM + NUM + NUM + "\\s*\\]");

	@RealObject
	private PdfRenderer realRenderer;
	private ParcelFileDescriptor input;
	private final List<int[]> pageSizes = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// Positional reads leave the descriptor's offset alone; the descriptor stays open.
		FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
		ByteBuffer data = ByteBuffer.allocate((int) channel.size());
		while (data.hasRemaining() && channel.read(data, data.position()) > 0) { }
		String text = new String(data.array(), 0, data.position(), StandardCharsets.ISO_8859_1);
		int header = text.indexOf("%PDF-");
		if (header < 0 || header > 1024) {
			input.close(); // as the device's renderer does when it fails to open a file
			throw new IOException("file not in PDF format or corrupted");
		}

		Matcher firstBox = MEDIA_BOX.matcher(text);
		int[] inherited = firstBox.find() ? size(firstBox) : new int[] {612, 792};
		Matcher page = PAGE.matcher(text);
		while (page.find()) {
			int start = Math.max(text.lastIndexOf(" obj", page.start()), 0);
			int end = text.indexOf("endobj", page.end());
			Matcher box = MEDIA_BOX.matcher(text.substring(start, end < 0 ? text.length() : end));
			pageSizes.add(box.find() ? size(box) : inherited);
		}
		this.input = input;
	}

	private static int[] size(Matcher box) {
		float x1 = Float.parseFloat(box.group(1)), y1 = Float.parseFloat(box.group(2));
		float x2 = Float.parseFloat(box.group(3)), y2 = Float.parseFloat(box.group(4));
		return new int[] {Math.round(Math.abs(x2 - x1)), Math.round(Math.abs(y2 - y1))};
	}

	@Implementation
	protected int getPageCount() {
		throwIfClosed();
		return pageSizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		throwIfClosed();
		if (index < 0 || index >= pageSizes.size())
			throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	/** Like the device's renderer, closing it also closes the descriptor it was given. */
	@Implementation
	protected void close() {
		throwIfClosed();
		try {
			input.close();
		} catch (IOException ignored) {
		}
		input = null;
	}

	@Implementation
	protected void finalize() {
	}

	int[] pageSize(int index) {
		return pageSizes.get(index);
	}

	void throwIfClosed() {
		if (input == null)
			throw new IllegalStateException("Document already closed");
	}
}
