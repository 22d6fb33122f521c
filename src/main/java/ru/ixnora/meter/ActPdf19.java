/*
 * Renders a JSON request into a multi-page PDF on a background thread, saves it to the shared
 * Downloads collection and opens a share chooser for it. Text is wrapped and paginated first, then
 * each base64 JPEG gets its own page under its label. The file is inserted as pending, written,
 * then published. Any exception deletes the inserted entry and reports an empty result instead of
 * "ok" through Community.send.
 */
package ru.ixnora.meter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActPdf19 {
    /**
     * Returns at once, because parsing, drawing and storage I/O all run on a new thread and only
     * the chooser launch is posted back to the UI thread.
     */
    static void send(Gate gate, String payload) {
        new Thread(() -> {
            ContentResolver cr = gate.activity.getContentResolver();
            Uri uri = null;
            PdfDocument doc = new PdfDocument();
            try {
                JSONObject request = new JSONObject(payload);
                boolean appeal = "case".equals(request.optString("kind"));
                String title = appeal ? "Обращение" : "Акт";
                String text = request.getString("text");
                JSONArray images = request.getJSONArray("images");
                // Oversized requests are refused before any page is started, and they take the
                // same failure path as malformed JSON.
                if (text.length() > 40000 || images.length() > 32) {
                    throw new IOException();
                }
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(13f);
                int pageNumber = 1;
                int y = 45;
                // Pages are 595 by 842 points (A4), and text and image pages share one page
                // counter starting at 1.
                PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
                // The -1 limit keeps trailing empty strings, so every blank line, including ones
                // at the end, still takes a row because the do-while draws an empty string once.
                for (String source : text.split("\n", -1)) {
                    String rest = source;
                    // Wrap each source line at word boundaries, starting a new page when the current one is full
                    do {
                        // This check runs before each row, so rows sit at baselines 45, 65 and so
                        // on up to 785, which gives 38 rows per text page before y reaches 805 and
                        // a new page starts.
                        if (y > 790) {
                            doc.finishPage(page);
                            page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                            y = 45;
                        }
                        // breakText gives how many characters fit in 505 points. A cut line is
                        // pulled back to its last space, and a line with no usable space is cut
                        // mid-word.
                        int count = paint.breakText(rest, true, 505f, null);
                        if (count < rest.length()) {
                            int space = rest.lastIndexOf(' ', count);
                            if (space > 0) {
                                count = space;
                            }
                        }
                        page.getCanvas().drawText(rest.substring(0, count), 42f, y, paint);
                        y += 20;
                        // Trimming drops the space left at the break, so the next row does not
                        // begin with it.
                        rest = rest.substring(count).trim();
                    } while (!rest.isEmpty());
                }
                doc.finishPage(page);
                for (int i = 0; i < images.length(); i++) {
                    JSONObject item = images.getJSONObject(i);
                    byte[] jpeg = Base64.decode(item.getString("jpeg"), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (image == null) {
                        throw new IOException();
                    }
                    page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                    page.getCanvas().drawText(item.getString("label"), 38f, 44f, paint);
                    // The image is scaled to fit a 515 by 725 box with its aspect kept, and small
                    // images are enlarged too: 2000x1000 gives min(0.2575, 0.725) and is drawn at
                    // 515 by 257.5, while 100x100 gives 5.15 and is drawn at 515 by 515.
                    float ratio = Math.min(515f / image.getWidth(), 725f / image.getHeight());
                    RectF target = new RectF(40f, 70f, 40f + image.getWidth() * ratio, 70f + image.getHeight() * ratio);
                    page.getCanvas().drawBitmap(image, null, target, paint);
                    doc.finishPage(page);
                    image.recycle();
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, (appeal ? "Обращение-" : "Акт-передачи-") + System.currentTimeMillis() + ".pdf");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                // IS_PENDING 1 keeps the entry hidden while the bytes are written. It is cleared
                // below, and that update must touch exactly one row.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException();
                }
                try (OutputStream output = cr.openOutputStream(uri)) {
                    doc.writeTo(output);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (cr.update(uri, values, null, null) != 1) {
                    throw new IOException();
                }
                Uri attachment = uri;
                gate.activity.runOnUiThread(() -> {
                    Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, attachment)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData plus the read-grant flag let the chosen app open the content URI.
                    // If no app handles the intent the error is ignored, and "ok" has already been
                    // sent without waiting for this task.
                    send.setClipData(ClipData.newUri(cr, title, attachment));
                    try {
                        gate.activity.startActivity(Intent.createChooser(send, appeal ? "Отправить обращение" : "Отправить акт"));
                    } catch (ActivityNotFoundException ignored) {}
                });
                Community.send(gate, "actpdf19", "ok");
            } catch (Exception pdfError) {
                if (uri != null) {
                    // Removes the pending or half-written entry, so no unpublished file is left in
                    // Downloads.
                    cr.delete(uri, null, null);
                }
                Community.send(gate, "actpdf19", "");
            } finally {
                try {
                    doc.close();
                } catch (RuntimeException ignored) {
                }
            }
        }).start();
    }
}
