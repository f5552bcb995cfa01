/*
 * Pins the three validation stages for exported images by the error code each refusal carries. The
 * first stage checks the name, MIME type and Base64 text, the second the decoded bytes, and the
 * third the decoded dimensions. Every refusal is expected as an InvalidImage whose code field must
 * match exactly.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NoorImageExportPolicyTest {
    private interface Check { void run() throws NoorImageExportPolicy.InvalidImage; }

    /**
     * Fails the test if the check returns normally, and also if it throws with a different code.
     */
    private static void refused(String code, Check check) {
        try {
            check.run();
            fail("accepted, expected " + code);
        } catch (NoorImageExportPolicy.InvalidImage invalid) {
            assertEquals(code, invalid.code);
        }
    }

    /**
     * Only a fixed eight-byte head and a twelve-byte tail are filled, and everything between stays
     * zero, so length is the only variable; under 20 the tail overwrites the head, and under 12 it
     * throws.
     */
    private static byte[] png(int length) {
        byte[] data = new byte[length];
        int[] head = { 137, 80, 78, 71, 13, 10, 26, 10 }, tail = { 0, 0, 0, 0, 73, 69, 78, 68, 174, 66, 96, 130 };
        for (int i = 0; i < head.length; i++) data[i] = (byte) head[i];
        for (int i = 0; i < tail.length; i++) data[length - 12 + i] = (byte) tail[i];
        return data;
    }

    @Test
    public void inputRules() throws Exception {
        NoorImageExportPolicy.validateInput("receipt-1_a.JPEG", "image/jpeg", "QUJD");
        NoorImageExportPolicy.validateInput("r.webp", "image/webp", "QQ==");
        // The refused names are empty, a leading dot or hyphen, two dots in a row, a space, a
        // slash, and 121 characters; the accepted 116 letters plus ".png" make 120, the longest
        // that passes.
        for (String name : new String[] { "", ".receipt.png", "-r.png", "re..ceipt.png", "re ceipt.png", "r/x.png", "a".repeat(117) + ".png" }) {
            refused("INVALID_IMAGE_INPUT", () -> NoorImageExportPolicy.validateInput(name, "image/png", "QUJD"));
        }
        NoorImageExportPolicy.validateInput("a".repeat(116) + ".png", "image/png", "QUJD");
        // An unlisted MIME type is refused, and so is an extension that disagrees with the type,
        // while the upper-case ".JPEG" above is accepted for image/jpeg.
        refused("INVALID_IMAGE_INPUT", () -> NoorImageExportPolicy.validateInput("r.png", "image/gif", "QUJD"));
        refused("INVALID_IMAGE_INPUT", () -> NoorImageExportPolicy.validateInput("r.jpg", "image/png", "QUJD"));
        // Empty text is a size error rather than a Base64 error, as is text longer than
        // MAX_BASE64_CHARS.
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", ""));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", "A".repeat(NoorImageExportPolicy.MAX_BASE64_CHARS + 4)));
        // The Base64 refusals are a length that is not a multiple of four, three padding
        // characters, padding before data, and a character outside the standard alphabet.
        refused("INVALID_BASE64", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", "QUJ"));
        refused("INVALID_BASE64", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", "Q==="));
        refused("INVALID_BASE64", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", "Q=JD"));
        refused("INVALID_BASE64", () -> NoorImageExportPolicy.validateInput("r.png", "image/png", "QU-D"));
    }

    @Test
    public void byteRules() throws Exception {
        // Forty-five bytes is the shortest built array that is accepted; at 44 the same head and
        // tail are refused.
        NoorImageExportPolicy.validateBytes(png(45), "image/png");
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateBytes(png(44), "image/png"));
        byte[] noEnd = png(60);
        noEnd[59] = 0;
        // Zeroing the final byte breaks the tail, and the array is refused.
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateBytes(noEnd, "image/png"));
        NoorImageExportPolicy.validateBytes(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 }, "image/jpeg");
        // Setting the third byte of the four-byte JPEG sample to 0 gets it refused, so the check
        // looks at more than the first two bytes.
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateBytes(new byte[] { (byte) 0xff, (byte) 0xd8, 0, (byte) 0xd9 }, "image/jpeg"));
        byte[] webp = new byte[1008];
        System.arraycopy("RIFF".getBytes(), 0, webp, 0, 4);
        System.arraycopy("WEBP".getBytes(), 0, webp, 8, 4);
        // Bytes 4 and 5, read little-endian, give 1000, which is the array length of 1008 minus
        // eight; a copy one byte longer no longer matches that count and is refused.
        webp[4] = (byte) 0xe8;
        webp[5] = 3;
        NoorImageExportPolicy.validateBytes(webp, "image/webp");
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateBytes(java.util.Arrays.copyOf(webp, 1009), "image/webp"));
        // Bytes that pass as PNG are refused when declared as image/jpeg, so the content must
        // match the declared type.
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateBytes(png(45), "image/jpeg"));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateBytes(new byte[0], "image/png"));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateBytes(png(NoorImageExportPolicy.MAX_BYTES + 1), "image/png"));
    }

    @Test
    public void dimensionRules() throws Exception {
        NoorImageExportPolicy.validateDimensions(4000, 4000, "image/png", "image/png");
        NoorImageExportPolicy.validateDimensions(8192, 1, "image/png", "image/png");
        // The two MIME arguments must agree, and null in the first is refused. One side may reach
        // 8192 but not 8193. 4000 by 4000 passes while 4001 by 4000 fails, so an area cap lies
        // between 16,000,000 and 16,004,000 pixels. A zero side is refused.
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateDimensions(10, 10, "image/jpeg", "image/png"));
        refused("INVALID_IMAGE_DATA", () -> NoorImageExportPolicy.validateDimensions(10, 10, null, "image/png"));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateDimensions(8193, 1, "image/png", "image/png"));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateDimensions(4001, 4000, "image/png", "image/png"));
        refused("INVALID_IMAGE_SIZE", () -> NoorImageExportPolicy.validateDimensions(0, 10, "image/png", "image/png"));
    }
}
