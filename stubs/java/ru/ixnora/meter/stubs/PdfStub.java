// Stands in for PdfDocument's native PDF writer, which Robolectric lacks: the natives hand out
// handles, each finished page keeps the text drawn on its canvas, and writeTo writes a minimal PDF
// of that text (Courier, Cyrillic by glyph names). Registered in robolectric.properties.
package ru.ixnora.meter.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class PdfStub {
    static final AtomicLong handles = new AtomicLong();
    @RealObject PdfDocument real;
    /** Per finished page: its MediaBox and its content stream. */
    final List<String[]> pages = new ArrayList<>();

    @Implementation protected long nativeCreateDocument() { return handles.incrementAndGet(); }

    /** The page's canvas handle: a raster canvas of the host's graphics, without a bitmap. */
    @Implementation protected static long nativeStartPage(long document, int width, int height,
            int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    /**
     * Does nothing; the page's content is captured in finishPage below.
     */
    @Implementation protected void nativeFinishPage(long document) { }

    @Implementation protected void nativeClose(long document) { }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        Canvas drawn = page == null ? null : page.getCanvas();
        reflector(Real.class, real).finishPage(page);
        ShadowCanvas canvas = Shadow.extract(drawn);
        int height = page.getInfo().getPageHeight();
        StringBuilder text = new StringBuilder();
        // Only text drawn on the canvas reaches the output, set in Courier at the paint's size;
        // shapes, images, colors and typefaces are dropped, while Android's PdfDocument records
        // all drawing on the page.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent line = canvas.getDrawnTextEvent(i);
            text.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td <", line.paint.getTextSize(),
                    line.x, height - line.y));
            // getBytes turns characters that have no windows-1251 byte into '?'.
            for (byte b : line.text.getBytes(Charset.forName("windows-1251")))
                text.append(String.format("%02x", b & 255));
            text.append("> Tj ET\n");
        }
        pages.add(new String[]{"0 0 " + page.getInfo().getPageWidth() + " " + height, text.toString()});
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder kids = new StringBuilder(), names = new StringBuilder("168/afii10023 184/afii10071 185/afii61352 192");
        for (int i = 0; i < 64; i++) names.append("/afii").append(10017 + i % 32 + (i % 32 > 5 ? 1 : 0) + i / 32 * 48);
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        List<String> objects = new ArrayList<>(List.of("<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>",
                "<</Type/Font/Subtype/Type1/BaseFont/Courier/FirstChar 32/LastChar 255/Widths[" + "600 ".repeat(224)
                        + "]/Encoding<</Type/Encoding/BaseEncoding/WinAnsiEncoding/Differences[" + names + "]>>>>"));
        for (String[] page : pages) {
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[" + page[0] + "]/Resources<</Font<</F1 3 0 R>>>>"
                    + "/Contents " + (objects.size() + 2) + " 0 R>>");
            objects.add("<</Length " + page[1].length() + ">>stream\n" + page[1] + "endstream");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        pdf.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.size()));
            pdf.writeBytes(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int start = pdf.size();
        pdf.writeBytes((xref + "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + start
                + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        pdf.writeTo(out);
    }

    @ForType(PdfDocument.class)
    interface Real {
        @Direct void finishPage(PdfDocument.Page page);
    }
}
