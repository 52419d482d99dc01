/*
 * Renders a WebView's drawn content into a multi-page PDF file. printToPdf measures the content,
 * draws the whole view once per page onto a canvas shifted up by that page's top, writes the file,
 * then calls back exactly once.
 */
package pdf.print;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Must be called on the main thread, after the WebView has laid out its page. The page width is
 * the WebView's width; the content is cut into pages of A4 height for that width.
 */
public class PdfPrinter {

    /** Result of printToPdf; called on the caller's thread. */
    public interface Callback {
        void onSuccess(String path);

        void onFailure();
    }

    private PdfPrinter() {
    }

    /**
     * Renders the WebView's content into directory/fileName and reports the file's path, or
     * onFailure when the view has no size or the file cannot be written.
     */
    public static void printToPdf(WebView webView, File directory, String fileName, Callback callback) {
        int width = webView.getWidth();
        // Content height is scaled by density into the view's pixel units, e.g. 1000 at density
        // 2.75 gives 2750.
        int contentHeight = Math.round(webView.getContentHeight() * webView.getResources().getDisplayMetrics().density);
        int height = Math.max(webView.getHeight(), contentHeight);
        if (width <= 0 || height <= 0) {
            callback.onFailure();
            return;
        }
        // Keeps the A4 ratio for the view width: width 1080 gives round(1080 * 297 / 210) = 1527.
        int pageHeight = Math.round(width * 297f / 210f);
        File out = new File(directory, fileName);
        PdfDocument document = new PdfDocument();
        try {
            int pageNumber = 1;
            // With pageHeight 1527 and height 2750 the loop makes two pages, tops 0 and 1527; the
            // second is partly empty.
            for (int top = 0; top < height; top += pageHeight) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, pageHeight, pageNumber++).create();
                PdfDocument.Page page = document.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.translate(0, -top);
                webView.draw(canvas);
                document.finishPage(page);
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                document.writeTo(stream);
            }
        } catch (IOException | RuntimeException e) {
            // Deletes any partial file so a failure leaves nothing at the path.
            out.delete();
            callback.onFailure();
            return;
        } finally {
            // On the error path this runs after onFailure; on success the document is closed
            // before onSuccess.
            document.close();
        }
        callback.onSuccess(out.getPath());
    }
}
