/*
 * Stand-in for the part of the device's image decoder that Robolectric's default (LEGACY)
 * graphics leaves out: a bounds decode there gives the size but no outMimeType, where a device
 * names the type. This shadow keeps Robolectric's decoding and fills outMimeType from the image's
 * signature (PNG, JPEG, WebP, HEIF).
 */
package app.rallavel.mobile.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BitmapFactory.class)
public class DecoderMimeType extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, options);
        if (options != null) options.outMimeType = mimeType(data, offset, length);
        return bitmap;
    }

    @Implementation
    protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(path, options);
        if (options != null) {
            byte[] head = new byte[12];
            try (InputStream input = new FileInputStream(path)) {
                options.outMimeType = mimeType(head, 0, input.readNBytes(head, 0, head.length));
            } catch (IOException error) {
                options.outMimeType = null;
            }
        }
        return bitmap;
    }

    static String mimeType(byte[] data, int offset, int length) {
        if (starts(data, offset, length, 0, 0x89, 'P', 'N', 'G')) return "image/png";
        if (starts(data, offset, length, 0, 0xff, 0xd8, 0xff)) return "image/jpeg";
        if (starts(data, offset, length, 0, 'R', 'I', 'F', 'F') && starts(data, offset, length, 8, 'W', 'E', 'B', 'P')) return "image/webp";
        if (starts(data, offset, length, 4, 'f', 't', 'y', 'p')) return "image/heif";
        return null;
    }

    private static boolean starts(byte[] data, int offset, int length, int at, int... signature) {
        if (length < at + signature.length) return false;
        for (int i = 0; i < signature.length; i++) {
            if ((data[offset + at + i] & 0xff) != signature[i]) return false;
        }
        return true;
    }
}
