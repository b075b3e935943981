package lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.beldelix.bbs.R;

public class PDFViewerHelper {
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    private int currentPageIndex = 0;
    Context context;
    ZoomImageView pdfImage;
    Button nextButton, prevButton;
    TextView pageNumber;


    public PDFViewerHelper(ZoomImageView pdfImage, TextView pageNumber, Button nextButton, Button prevButton, Context context) {
        this.context = context;
        this.pageNumber = pageNumber;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.pdfImage = pdfImage;

        // Rendering needs a non-zero view width for the scale. The listener removes itself after
        // the first render.
        pdfImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pdfImage.getWidth() > 0) {
                    showPage(currentPageIndex);
                    pdfImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public void openRenderer(File file) throws IOException {
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(fileDescriptor);
        // The buttons are wired here because their bounds depend on the page count.
        nextButton.setOnClickListener(view -> {
            if (currentPageIndex < pdfRenderer.getPageCount() - 1) {
                showPage(++currentPageIndex);
            }
        });

        prevButton.setOnClickListener(view -> {
            if (currentPageIndex > 0) {
                showPage(--currentPageIndex);
            }
        });

    }

    public void showPage(int index) {
        // Does nothing until openRenderer has run, or when index is past the last page. Before the
        // view has a width the layout listener renders the page instead.
        if (pdfRenderer != null && pdfRenderer.getPageCount() > index && pdfImage.getWidth() > 0) {
            // PdfRenderer allows only one open page, so the previous one must be closed first.
            if (currentPage != null) {
                currentPage.close();
            }

            currentPage = pdfRenderer.openPage(index);
            int viewWidth = pdfImage.getWidth();
            int pageWidth = currentPage.getWidth();
            // A 1080 px view and a 612×792 page give a scale of about 1.765 and a height of 1397
            // px. The ARGB_8888 bitmap then takes about 6 MB.
            float scaleFactor = (float) viewWidth / pageWidth; // Calcula el factor de escala
            int scaledHeight = (int) (currentPage.getHeight() * scaleFactor); // Calcula la nueva altura

            Bitmap bitmap = Bitmap.createBitmap(viewWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            pageNumber.setText(context.getText(R.string.page) + " " + (index + 1) + " / " + pdfRenderer.getPageCount());
            // This reads currentPageIndex, not index, so callers must update currentPageIndex
            // before calling showPage.
            updateButtonVisibility();

            pdfImage.setImageBitmap(bitmap); // Mostrar el bitmap escalado

            // Posted so the fit and reset run after the new bitmap has been laid out.
            pdfImage.post(() -> {
                pdfImage.fitImageToView();  // Ajusta la imagen a las dimensiones de la vista
                pdfImage.resetZoomAndPosition();    // Resetea el zoom y la posición
            });
        }

    }

    private void updateButtonVisibility() {
        int pageCount = pdfRenderer.getPageCount();

        // Botón "Anterior": habilitado si no estamos en la primera página
        if (currentPageIndex <= 0) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.5f); // Opacidad reducida
        } else {
            prevButton.setEnabled(true);
            prevButton.setAlpha(1.0f); // Opacidad completa
        }

        // Botón "Siguiente": habilitado si no estamos en la última página
        if (currentPageIndex >= pageCount - 1) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f); // Opacidad reducida
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f); // Opacidad completa
        }
    }

    // Clean up resources
    public void destroy() {
        try {
            // The page is closed before its renderer, and the renderer before the descriptor it
            // reads.
            if (currentPage != null) {
                currentPage.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
