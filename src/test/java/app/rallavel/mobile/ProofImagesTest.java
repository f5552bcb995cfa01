/*
 * Exercises the proof image picker end to end. Images are written into the temporary documents
 * folder, picked as content URIs through the picker's document intent, read back one by one as
 * JPEG data URLs, and then released. Each read is checked by decoding only the JPEG bounds, which
 * shows how orientation, downsizing and sampling bound the output. Too-long, too-large and
 * animated sources are refused. Picking works only on the proof page, so every pick opens that
 * page first.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ProofImagesTest extends StartedApp {
    private static final String DOCUMENTS = "content://com.android.externalstorage.documents/document/primary%3Aproof%2F";

    /** A grey PNG, written row by row, with an optional chunk after the header. */
    private File png(String name, int width, int height, String extraChunk) throws Exception {
        // All rows are deflated into one stream that becomes the single IDAT chunk; each row is
        // one leading byte followed by three bytes per pixel.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (OutputStream deflated = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            java.util.Arrays.fill(row, 1, row.length, (byte) 0x80);
            for (int y = 0; y < height; y++) deflated.write(row);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeInt(width);
        new DataOutputStream(header).writeInt(height);
        header.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        // The extra chunk, when given, is eight zero bytes placed right after the header, so a
        // test can add a chunk such as acTL to an otherwise plain image.
        if (extraChunk != null) chunk(out, extraChunk, new byte[8]);
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return save(name, file.toByteArray());
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        // Each chunk is written as length, four-letter type, data, and then a CRC-32 over the type
        // and data, as PNG lays chunks out; the int cast writes the low 32 bits of the CRC.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private File save(String name, byte[] bytes) throws Exception {
        // Files go under proof/ so that their names line up with the DOCUMENTS prefix, whose %3A
        // and %2F encode primary:proof/.
        File file = new File(documents.getRoot(), "proof/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String pick(String... names) throws Exception {
        run("open https://proof-app.example/");
        // The picker must report a multiple-selection OPEN_DOCUMENT intent for images before the
        // answer line is sent.
        assertTrue(run("call NoorProofImagePicker pickImages").contains("opened android.intent.action.OPEN_DOCUMENT image/* multiple"));
        StringBuilder answer = new StringBuilder("answer ok");
        // The answer lists one document URI per name in the given order, so readImage indexes
        // follow that order.
        for (String name : names) answer.append(' ').append(DOCUMENTS).append(name);
        JSONObject selection = resolved(answer.toString());
        assertEquals(names.length, selection.getInt("count"));
        return selection.getString("selectionId");
    }

    private String read(String selectionId, int index) throws Exception {
        return run("call NoorProofImagePicker readImage {\"selectionId\":\"" + selectionId + "\",\"index\":" + index + "}");
    }

    private static int[] size(String out) throws Exception {
        // The 9 skips "resolved ", and the 23 is the length of the "data:image/jpeg;base64,"
        // prefix.
        String dataUrl = new JSONObject(out.substring(out.indexOf("resolved ") + 9).trim()).getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, so no bitmap is built, and the size and MIME type come from
        // the JPEG itself.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        return new int[] { bounds.outWidth, bounds.outHeight };
    }

    @Test
    public void pickedImagesComeBackAsBoundedJpegsUntilReleased() throws Exception {
        File rotated = save("rotated.jpg", image(Bitmap.CompressFormat.JPEG, 2400, 1600));
        ExifInterface exif = new ExifInterface(rotated.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        png("small.png", 40, 30, null);

        String selection = pick("rotated.jpg", "small.png");
        String out = read(selection, 0);
        assertTrue(out, out.contains("\"name\":\"proof-1.jpg\""));
        // The 2400×1600 source turned by the EXIF rotation is 1600×2400; scaled by 0.8, its long
        // side becomes 1920, giving 1280×1920.
        assertEquals(1280, size(out)[0]);
        assertEquals(1920, size(out)[1]);
        out = read(selection, 1);
        assertTrue(out, out.contains("\"name\":\"proof-2.jpg\""));
        // The 40×30 source comes back at its own size and is not enlarged.
        assertEquals(40, size(out)[0]);
        assertEquals(30, size(out)[1]);
        // Index 2 is past the two picked images.
        assertTrue(read(selection, 2).contains("rejected PROOF_IMAGE_READ_FAILED"));
        resolved("call NoorProofImagePicker releaseImages {\"selectionId\":\"" + selection + "\"}");
        // After release, the same selection id is refused with the expiry reason.
        assertTrue(read(selection, 0).contains("rejected PROOF_IMAGE_READ_FAILED Image selection expired"));
    }

    @Test
    public void cancelledPickAndOtherPages() throws Exception {
        // Before the proof page opens, the picker is unavailable; while a pick is open, a second
        // pick is busy; a cancel resolves with an empty id and a count of 0.
        assertTrue(run("call NoorProofImagePicker pickImages").contains("rejected PROOF_PICKER_UNAVAILABLE"));
        run("open https://proof-app.example/");
        run("call NoorProofImagePicker pickImages");
        assertTrue(run("call NoorProofImagePicker pickImages").contains("rejected PROOF_PICKER_BUSY"));
        JSONObject cancelled = resolved("answer cancel");
        assertEquals("", cancelled.getString("selectionId"));
        assertEquals(0, cancelled.getInt("count"));
        run("open https://portal.example/");
        assertTrue(run("call NoorProofImagePicker releaseImages {}").contains("rejected PROOF_PICKER_UNAVAILABLE"));
    }

    @Test
    public void sizeSampleAndContainerRules() throws Exception {
        png("long.png", 9000, 1000, null);
        png("large.png", 6000, 4000, null);
        png("animated.png", 40, 30, "acTL");
        png("huge.png", 16385, 3300, null);
        String selection = pick("long.png", "large.png", "animated.png", "huge.png");
        assertTrue(read(selection, 0).contains("rejected PROOF_IMAGE_TOO_LONG"));
        String out = read(selection, 1);
        // The 6000×4000 source comes back at a quarter per side, 1500×1000, below the 1920 long
        // side seen above, so this size follows the sampling step rather than a fit to that bound.
        assertEquals(1500, size(out)[0]);
        assertEquals(1000, size(out)[1]);
        // The acTL chunk makes this otherwise small, plain image unreadable for the picker.
        assertTrue(read(selection, 2).contains("rejected PROOF_IMAGE_READ_FAILED"));
        // The 16385×3300 source is refused as too large, not too long, although its shape is less
        // elongated than the 9:1 of long.png.
        assertTrue(read(selection, 3).contains("rejected PROOF_IMAGE_SOURCE_TOO_LARGE"));
    }
}
