/*
 * Checks a base64 image export in three stages. validateInput checks the filename, the MIME and
 * extension pair, the encoded length and the alphabet before any decoding. validateBytes checks
 * the decoded size and the format markers, and validateDimensions checks the decoder's type and
 * the pixel bounds. Every failure throws InvalidImage carrying a code string.
 */
package app.rallavel.mobile;

import java.util.Locale;

final class NoorImageExportPolicy {
    /**
     * Padded base64 length for 8 MiB: 8388608 bytes gives (8388610/3)=2796203 groups, times 4 =
     * 11184812 chars.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024, MAX_BASE64_CHARS = ((MAX_BYTES + 2) / 3) * 4;
    static final int MAX_EDGE = 8192;
    static final long MAX_PIXELS = 16_000_000L;
    static final class InvalidImage extends Exception { final String code; InvalidImage(String code, String message) { super(message); this.code = code; } }
    static void validateInput(String name, String mime, String base64) throws InvalidImage {
        // The first character must be a letter or digit, so names cannot start with a dot or a
        // dash. Length must be 1 to 120.
        if (name == null || mime == null || base64 == null || name.length() == 0 || name.length() > 120 || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || name.contains("..")) throw new InvalidImage("INVALID_IMAGE_INPUT", "Invalid image filename");
        String lower = name.toLowerCase(Locale.ROOT); boolean expected = ("image/png".equals(mime) && lower.endsWith(".png")) || ("image/jpeg".equals(mime) && (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) || ("image/webp".equals(mime) && lower.endsWith(".webp"));
        if (!expected) throw new InvalidImage("INVALID_IMAGE_INPUT", "Image type and filename do not match");
        // Length is bounded before the character scan, so the loop never runs over an oversized
        // string.
        if (base64.length() == 0 || base64.length() > MAX_BASE64_CHARS) throw new InvalidImage("INVALID_IMAGE_SIZE", "Image must be at most 8 MiB");
        // Padded base64 always comes in groups of four; for example, 5 bytes encode to 8 chars
        // ending in one '='.
        if (base64.length() % 4 != 0) throw new InvalidImage("INVALID_BASE64", "Invalid base64 length");
        // Padding may only appear in the last two positions, and nothing may follow it.
        int padding = 0; for (int i = 0; i < base64.length(); i++) { char c = base64.charAt(i); if (c == '=') { if (i < base64.length() - 2 || ++padding > 2) throw new InvalidImage("INVALID_BASE64", "Invalid base64 padding"); continue; } if (padding != 0 || !((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')) throw new InvalidImage("INVALID_BASE64", "Invalid base64 character"); }
    }
    static void validateBytes(byte[] data, String mime) throws InvalidImage {
        boolean ok = false;
        // Each format below has a minimum length that keeps every indexed read inside the array.
        if (data == null || data.length == 0 || data.length > MAX_BYTES) throw new InvalidImage("INVALID_IMAGE_SIZE", "Image must be at most 8 MiB");
        // PNG: signature at the start and IEND chunk at the end.
        if ("image/png".equals(mime) && data.length >= 45) ok = matches(data,0,new int[]{137,80,78,71,13,10,26,10}) && matches(data,data.length-12,new int[]{0,0,0,0,73,69,78,68,174,66,96,130});
        // JPEG: SOI and EOI markers.
        else if ("image/jpeg".equals(mime) && data.length >= 4) ok = (data[0] & 0xff) == 255 && (data[1] & 0xff) == 216 && (data[data.length-2] & 0xff) == 255 && (data[data.length-1] & 0xff) == 217;
        // WebP: RIFF/WEBP header whose little-endian size covers the whole buffer.
        else if ("image/webp".equals(mime) && data.length >= 20) { long size=(data[4]&0xffL)|((data[5]&0xffL)<<8)|((data[6]&0xffL)<<16)|((data[7]&0xffL)<<24); ok = matches(data,0,new int[]{82,73,70,70}) && matches(data,8,new int[]{87,69,66,80}) && size + 8 == data.length; }
        // Any other MIME type, or a buffer shorter than its format's minimum, leaves ok false. For
        // WebP, a header size of 1000 passes only with exactly 1008 bytes.
        if (!ok) throw new InvalidImage("INVALID_IMAGE_DATA", "Image bytes do not match the declared type");
    }
    static void validateDimensions(int width,int height,String decodedMime,String declaredMime) throws InvalidImage {
        // declaredMime must be non-null, since equals is called on it.
        if (!declaredMime.equals(decodedMime)) throw new InvalidImage("INVALID_IMAGE_DATA", "Image decoder type does not match");
        // The product is computed as a long so it cannot overflow int. 8192×8192 passes the edge
        // limit but is 67108864 pixels and is rejected, while 4000×4000 = 16000000 is allowed.
        if (width <= 0 || height <= 0 || width > MAX_EDGE || height > MAX_EDGE || (long)width*height > MAX_PIXELS) throw new InvalidImage("INVALID_IMAGE_SIZE", "Image dimensions exceed the supported range");
    }
    /**
     * Callers must ensure offset plus the table length fits in data. Bytes are masked to 0–255 so
     * they can be compared with the unsigned table values.
     */
    private static boolean matches(byte[] data, int offset, int[] expected) { for (int i=0;i<expected.length;i++) if ((data[offset+i]&0xff)!=expected[i]) return false; return true; }
}
