package app.rallavel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class FileExportTest extends StartedApp {
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String DOCUMENT = "content://com.android.externalstorage.documents/document/primary%3APictures%2Freceipt.png";

    private static String call(String method, String filename, String mimeType, byte[] data) {
        return "call NoorFileExport " + method + " {\"filename\":\"" + filename + "\",\"mimeType\":\"" + mimeType
            + "\",\"data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}";
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void shareHandsTheCachedImageToTheShareSheet() throws Exception {
        byte[] png = image(Bitmap.CompressFormat.PNG, 40, 30);
        String out = run(call("shareBase64Image", "receipt.png", "image/png", png));
        assertTrue(out, out.contains("shareBase64Image resolved {\"status\":\"handoff\"}"));
        assertTrue(out, out.contains("opened share sheet android.intent.action.SEND image/png content://app.rallavel.mobile.receiptshare/"));
        String uri = out.substring(out.indexOf("content://"), out.indexOf('\n', out.indexOf("content://")));
        assertArrayEquals(png, read(Uri.parse(uri)));
        assertTrue(run(call("shareBase64Image", "receipt.png", "image/png", png)).contains("rejected IMAGE_SHARE_BUSY"));
        run("answer cancel");
        out = run(call("shareBase64Image", "receipt.png", "image/png", png));
        assertTrue(out, out.contains(uri));
        assertEquals(1, new File(app.activity().getCacheDir(), "receipt-shares").list().length);
    }

    @Test
    public void saveWritesThePickedDocument() throws Exception {
        byte[] png = image(Bitmap.CompressFormat.PNG, 40, 30);
        assertTrue(run(call("saveBase64Image", "receipt.png", "image/png", png))
            .contains("opened android.intent.action.CREATE_DOCUMENT image/png title=receipt.png"));
        JSONObject saved = resolved("answer ok " + DOCUMENT);
        assertTrue(saved.getBoolean("saved"));
        assertEquals(false, saved.getBoolean("cancelled"));
        assertEquals("Pictures/receipt.png", saved.getString("displayPath"));
        assertArrayEquals(png, Files.readAllBytes(new File(documents.getRoot(), "Pictures/receipt.png").toPath()));

        run(call("saveBase64Image", "receipt.png", "image/png", png));
        JSONObject cancelled = resolved("answer cancel");
        assertEquals(false, cancelled.getBoolean("saved"));
        assertTrue(cancelled.getBoolean("cancelled"));
    }

    @Test
    public void saveRejectsMismatchedNamesAndBytes() throws Exception {
        byte[] png = image(Bitmap.CompressFormat.PNG, 40, 30);
        assertTrue(run(call("saveBase64Image", "receipt.jpg", "image/png", png)).contains("rejected INVALID_IMAGE_INPUT"));
        assertTrue(run(call("saveBase64Image", "receipt.jpg", "image/jpeg", png)).contains("rejected INVALID_IMAGE_DATA"));
        assertTrue(run(call("shareBase64Image", "receipt.jpg", "image/jpeg", png)).contains("rejected INVALID_IMAGE_DATA"));
        // The picker stays free after every rejection.
        assertTrue(run(call("saveBase64Image", "receipt.png", "image/png", png)).contains("CREATE_DOCUMENT"));
    }

    @Test
    public void workbooksGoToDownloadsNumberingNameClashes() throws Exception {
        byte[] workbook = "PK\u0003\u0004 workbook".getBytes("UTF-8");
        JSONObject first = resolved(call("saveBase64File", "report.xlsx", XLSX, workbook));
        assertEquals("Downloads/RallaVel/report.xlsx", first.getString("displayPath"));
        JSONObject second = resolved(call("saveBase64File", "report.xlsx", XLSX, workbook));
        assertEquals("Downloads/RallaVel/report (2).xlsx", second.getString("displayPath"));
        assertArrayEquals(workbook, read(Uri.parse(first.getString("uri"))));
        assertArrayEquals(workbook, read(Uri.parse(second.getString("uri"))));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (android.database.Cursor rows = resolver.query(Uri.parse(second.getString("uri")),
                new String[] { "_display_name", "relative_path", "is_pending" }, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("report (2).xlsx", rows.getString(0));
            assertEquals("Download/RallaVel/", rows.getString(1));
            assertEquals(0, rows.getInt(2));
        }
        assertTrue(run(call("saveBase64File", "report.xlsx", "text/plain", workbook)).contains("rejected INVALID_INPUT"));
        assertTrue(run(call("saveBase64File", "report.csv", XLSX, workbook)).contains("rejected INVALID_INPUT"));
        assertTrue(run(call("saveBase64File", "report.xlsx", XLSX, new byte[0])).contains("rejected INVALID_INPUT"));
    }
}
