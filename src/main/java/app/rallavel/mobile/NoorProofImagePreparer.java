/*
 * Turns one picked content URI into a JPEG data URL under fixed byte and pixel limits. prepare
 * copies the stream into a cache file, capped at MAX_SOURCE_BYTES, and downsample then reads only
 * the bounds, checks the type, dimensions and container structure, and picks a power-of-two sample
 * size. It then decodes, applies orientation while scaling to at most MAX_OUTPUT_EDGE on a white
 * background, and encodes JPEG at falling quality until the bytes fit. assertCurrent runs between
 * the costly steps, so thread interruption or a false supplier aborts the work. Failures surface
 * as PreparationException codes that the plugin forwards.
 */
package app.rallavel.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/**
 * Reads one selected image and returns a bounded JPEG data URL.
 *
 * <p>Limits are enforced before Bitmap allocation and the temporary work file
 * is deleted after every preparation.
 */
final class NoorProofImagePreparer {
    /**
     * Source limits are checked against header bounds before any pixels are allocated; decode
     * limits cap the bitmap actually decoded.
     */
    private static final long MAX_SOURCE_PIXELS = 64_000_000L;
    private static final long MAX_DECODE_PIXELS = 4_000_000L;
    private static final int MAX_SOURCE_EDGE = 16_384;
    private static final int MAX_DECODE_EDGE = 3_840;
    private static final int MAX_OUTPUT_EDGE = 1_920;
    /**
     * 18 MiB, or 18,874,368 bytes, of raw selected file.
     */
    private static final int MAX_SOURCE_BYTES = 18 * 1024 * 1024;
    /**
     * Caps the JPEG bytes before Base64, which grows them by 4/3, so the largest payload is
     * 1,293,336 characters plus the prefix.
     */
    private static final int MAX_OUTPUT_BYTES = 970_000;
    private static final String TOO_LONG = "PROOF_IMAGE_TOO_LONG";
    private static final String TOO_LARGE = "PROOF_IMAGE_SOURCE_TOO_LARGE";
    private static final String READ_FAILED = "PROOF_IMAGE_READ_FAILED";

    /**
     * Extends IOException so it passes through prepare's signature while carrying the code that is
     * reported to JavaScript.
     */
    static final class PreparationException extends IOException {
        final String code;

        PreparationException(final String code) {
            super(code);
            this.code = code;
        }
    }

    static String prepare(
            final Context context, final Uri uri, final BooleanSupplier stillCurrent
    ) throws IOException {
        // The temporary file is created in the app cache directory and deleted in the finally
        // block whatever the outcome.
        final File sourceFile = File.createTempFile(
                "noor-proof-selected-", ".image", context.getCacheDir()
        );
        try {
            copySelectedImage(context, uri, sourceFile, stillCurrent);
            return downsample(sourceFile, stillCurrent);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            sourceFile.delete();
        }
    }

    private static void copySelectedImage(
            final Context context, final Uri uri, final File destination,
            final BooleanSupplier stillCurrent
    ) throws IOException {
        assertCurrent(stillCurrent);
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new PreparationException(READ_FAILED);

            final byte[] data = new byte[64 * 1024];
            int total = 0;
            while (true) {
                assertCurrent(stillCurrent);
                // The read window is capped at one byte past the limit, so an oversized file is
                // caught without reading further. At a total of exactly 18 MiB, remaining is 1,
                // one more byte is read, and TOO_LARGE is thrown.
                final int remaining = MAX_SOURCE_BYTES + 1 - total;
                final int read = input.read(data, 0, Math.min(data.length, remaining));
                if (read < 0) {
                    // An empty stream is treated as a failure rather than as an empty image.
                    if (total == 0) throw new PreparationException(READ_FAILED);
                    return;
                }
                // The requested length is always at least 1 here, so a 0 return is treated as a
                // failure instead of looping forever.
                if (read == 0) throw new PreparationException(READ_FAILED);
                total += read;
                if (total > MAX_SOURCE_BYTES) throw new PreparationException(TOO_LARGE);
                output.write(data, 0, read);
            }
        }
    }

    private static String downsample(
            final File sourceFile, final BooleanSupplier stillCurrent
    ) throws IOException {
        assertCurrent(stillCurrent);
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels; an undecodable file leaves the sizes below 1 and is rejected.
        BitmapFactory.decodeFile(sourceFile.getPath(), bounds);
        final String mimeType = bounds.outMimeType;
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || !("image/jpeg".equals(mimeType)
                        || "image/png".equals(mimeType)
                        || "image/webp".equals(mimeType)
                        || "image/heif".equals(mimeType)
                        || "image/heic".equals(mimeType))) {
            throw new PreparationException(READ_FAILED);
        }
        validateSourceDimensions(bounds.outWidth, bounds.outHeight);
        // Animated or multi-image containers are rejected by inspecting the
        // file structure, since the bounds alone do not reveal them.
        validateStaticImage(sourceFile, mimeType);
        // Chosen from the header size, so the decoder never allocates more than the decode limits.
        final int sample = decodeSample(bounds.outWidth, bounds.outHeight);
        assertCurrent(stillCurrent);
        Bitmap decoded = null;
        Bitmap output = null;
        try {
            final boolean isHeif = "image/heif".equals(mimeType)
                    || "image/heic".equals(mimeType);
            // Below API 28, a HEIF file is not decoded at all, and the null check below rejects it
            // with READ_FAILED.
            if (isHeif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // ImageDecoder honours HEIF orientation and partial-input policy.
                decoded = decodeHeif(
                        sourceFile, bounds.outWidth, bounds.outHeight, sample
                );
            } else if (!isHeif) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                // Disables density scaling so the decoded size depends only on inSampleSize.
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decoded = BitmapFactory.decodeFile(sourceFile.getPath(), options);
            }
            assertCurrent(stillCurrent);
            // Rechecked after decoding so that any output outside the decode limits is rejected,
            // whatever size the decoder actually produced.
            if (decoded == null
                    || Math.max(decoded.getWidth(), decoded.getHeight()) > MAX_DECODE_EDGE
                    || (long) decoded.getWidth() * decoded.getHeight() > MAX_DECODE_PIXELS) {
                throw new PreparationException(READ_FAILED);
            }
            // HEIF gets an identity matrix; other formats use the EXIF orientation tag.
            output = drawWithOrientation(decoded, isHeif
                    ? new Matrix() : readExifOrientation(sourceFile));
            // Freed before encoding so only the output bitmap stays allocated during compression.
            decoded.recycle();
            // Check for cancellation again before JPEG encoding.
            assertCurrent(stillCurrent);
            return encodeJpeg(output, stillCurrent);
        } finally {
            // Temporary native bitmaps hold the largest allowed image buffers.
            // Release them deterministically before the next one may allocate.
            if (decoded != null) decoded.recycle();
            if (output != null) output.recycle();
        }
    }

    private static void validateSourceDimensions(
            final int width, final int height
    ) throws PreparationException {
        // Large and elongated images are rejected as TOO_LONG before the plain size limits. For
        // 9000×1000, the long edge is over 8192 and 9000 > 5000, so TOO_LONG. For 16000×4000
        // (64,000,000 pixels), 16000 is not above 20000, and both limits are just met, so it
        // passes.
        final int longEdge = Math.max(width, height);
        final int shortEdge = Math.min(width, height);
        final long pixels = (long) width * height;
        if ((longEdge > 8_192 || pixels > 8_000_000L)
                && longEdge > shortEdge * 5L) {
            throw new PreparationException(TOO_LONG);
        }
        if (longEdge > MAX_SOURCE_EDGE || pixels > MAX_SOURCE_PIXELS) {
            throw new PreparationException(TOO_LARGE);
        }
    }

    /**
     * Finds the smallest power of two whose rounded-up sampled size fits the decode limits. For
     * 6000×4000, sample 2 gives 3000×2000, which is 6M pixels and too many; sample 4 gives
     * 1500×1000, which is accepted. The source limits bound how many times the loop runs.
     */
    private static int decodeSample(final int width, final int height) {
        int sample = 1;
        while (true) {
            final int sampledWidth = (width + sample - 1) / sample;
            final int sampledHeight = (height + sample - 1) / sample;
            if (Math.max(sampledWidth, sampledHeight) <= MAX_DECODE_EDGE
                    && (long) sampledWidth * sampledHeight <= MAX_DECODE_PIXELS) {
                return sample;
            }
            sample *= 2;
        }
    }

    /**
     * Walks the container structure of PNG, WebP and HEIF files to reject animation or
     * image-sequence markers. JPEG files pass without inspection. Any truncated or inconsistent
     * structure is treated as READ_FAILED.
     */
    private static void validateStaticImage(
            final File file, final String mimeType
    ) throws IOException {
        // The length, type and trailing checksum fields that every PNG chunk carries, even when it
        // has no data.
        final long MIN_STRUCTURAL_BYTES = 12;
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            if ("image/png".equals(mimeType)) {
                if (source.readLong() != 0x89504e470d0a1a0aL) {
                    throw new PreparationException(READ_FAILED);
                }
                while (source.getFilePointer() + MIN_STRUCTURAL_BYTES <= source.length()) {
                    // The length is read as unsigned so huge values cannot go negative; next then
                    // covers the type, the data and the 4-byte checksum.
                    final long length = Integer.toUnsignedLong(source.readInt());
                    final int type = source.readInt();
                    final long next = source.getFilePointer() + length + 4;
                    if (next > source.length() || type == 0x6163544c) {
                        throw new PreparationException(READ_FAILED);
                    }
                    // Stops at the zero-length terminating chunk type; a file that ends before
                    // reaching it falls through and is rejected.
                    if (type == 0x49454e44 && length == 0) return;
                    source.seek(next);
                }
                throw new PreparationException(READ_FAILED);
            }

            if ("image/webp".equals(mimeType)) {
                // The header's size field is little-endian, hence reverseBytes, and must equal the
                // file length minus the 8 header bytes.
                if (source.readInt() != 0x52494646
                        || Integer.toUnsignedLong(
                                Integer.reverseBytes(source.readInt())
                        ) + 8 != source.length()
                        || source.readInt() != 0x57454250) {
                    throw new PreparationException(READ_FAILED);
                }
                while (source.getFilePointer() + 8 <= source.length()) {
                    final int type = source.readInt();
                    final long length =
                            Integer.toUnsignedLong(Integer.reverseBytes(source.readInt()));
                    // Chunk payloads are padded to an even length, so an odd length of 5 advances
                    // 6 bytes.
                    final long next = source.getFilePointer() + length + (length & 1);
                    // Rejects two chunk types outright, and a third when bit 1 of its first
                    // payload byte is set.
                    if (next > source.length() || type == 0x414e494d || type == 0x414e4d46
                            || (type == 0x56503858 && length > 0
                                    && (source.readUnsignedByte() & 2) != 0)) {
                        throw new PreparationException(READ_FAILED);
                    }
                    source.seek(next);
                }
                // The walk must end exactly at the file's end; 1 to 7 leftover bytes fail.
                if (source.getFilePointer() != source.length()) {
                    throw new PreparationException(READ_FAILED);
                }
                return;
            }

            if ("image/heif".equals(mimeType) || "image/heic".equals(mimeType)) {
                // The first box must have the expected type and a size from 16 to 4096 that fits
                // in the file and is a multiple of 4, so the brand loop reads whole 4-byte entries
                // and stops exactly at the box end.
                final long ftypLength = Integer.toUnsignedLong(source.readInt());
                if (source.readInt() != 0x66747970 || ftypLength < 16
                        || ftypLength > 4096 || ftypLength > source.length()
                        || (ftypLength & 3) != 0) {
                    throw new PreparationException(READ_FAILED);
                }
                // The major brand and every compatible brand are checked for
                // image sequence brands; the minor version is skipped.
                rejectSequenceBrand(source.readInt());
                source.readInt();
                while (source.getFilePointer() < ftypLength) {
                    rejectSequenceBrand(source.readInt());
                }
            }
        }
    }

    // Rejects the msf1, hevc, hevx, hevm and hevs image sequence brands.
    private static void rejectSequenceBrand(
            final int brand
    ) throws PreparationException {
        if (brand == 0x6d736631 || brand == 0x68657663 || brand == 0x68657678
                || brand == 0x6865766d || brand == 0x68657673) {
            throw new PreparationException(READ_FAILED);
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private static Bitmap decodeHeif(
            final File sourceFile, final int expectedWidth,
            final int expectedHeight, final int targetSampleSize
    ) throws IOException {
        // The header listener accepts only a still image whose reported size matches the bounds in
        // either width and height order. Otherwise it throws IllegalArgumentException, which
        // prepareImage reports as READ_FAILED. Software allocation keeps the pixels in ordinary
        // memory for Canvas drawing, and returning false from the partial-image listener makes
        // truncated input fail instead of producing a partial bitmap.
        return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(sourceFile),
                (decoder, info, source) -> {
                    final int sourceWidth = info.getSize().getWidth();
                    final int sourceHeight = info.getSize().getHeight();
                    if (!info.isAnimated() && (expectedWidth == sourceWidth
                            && expectedHeight == sourceHeight
                            || expectedWidth == sourceHeight
                            && expectedHeight == sourceWidth)) {
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        decoder.setTargetSampleSize(targetSampleSize);
                        decoder.setOnPartialImageListener(ignored -> false);
                    } else {
                        throw new IllegalArgumentException("Unexpected HEIF dimensions");
                    }
                }
        );
    }

    private static Matrix readExifOrientation(
            final File file
    ) throws IOException {
        // A missing tag defaults to normal, so the matrix stays identity.
        final int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        );
        final Matrix orientationMatrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                orientationMatrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientationMatrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                orientationMatrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                orientationMatrix.setRotate(90); orientationMatrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientationMatrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                orientationMatrix.setRotate(-90); orientationMatrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientationMatrix.setRotate(-90); break;
            default:
        }
        return orientationMatrix;
    }

    private static Bitmap drawWithOrientation(
            final Bitmap decoded, final Matrix orientation
    ) {
        // The mapped rectangle gives the oriented size. For a 3000×2000 bitmap rotated 90, the
        // bounds become 2000 wide and 3000 tall. fitScale is min(1, 1920/3000) = 0.64, giving
        // 1280×1920, and images are never upscaled. The translation moves the negative left edge
        // back to 0 before the final scale.
        final RectF bounds = new RectF(0, 0, decoded.getWidth(), decoded.getHeight());
        orientation.mapRect(bounds);
        final float fitScale = Math.min(1, (float) MAX_OUTPUT_EDGE
                / Math.max(bounds.width(), bounds.height()));
        final int width = Math.max(1, Math.round(bounds.width() * fitScale));
        final int height = Math.max(1, Math.round(bounds.height() * fitScale));
        orientation.postTranslate(-bounds.left, -bounds.top);
        orientation.postScale(width / bounds.width(), height / bounds.height());
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            final Canvas canvas = new Canvas(output);
            // The white fill makes transparent source pixels white, since JPEG has no alpha.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decoded, orientation, new Paint(Paint.FILTER_BITMAP_FLAG));
            return output;
        } catch (final RuntimeException | OutOfMemoryError failure) {
            // Only failures recycle here; on success, ownership of the bitmap passes to the
            // caller.
            output.recycle();
            throw failure;
        }
    }

    private static String encodeJpeg(
            final Bitmap bitmap, final BooleanSupplier stillCurrent
    ) throws IOException {
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // Tries descending qualities and returns the first encoding at or under MAX_OUTPUT_BYTES;
        // if even quality 56 is too big, TOO_LARGE is thrown.
        for (final int quality : new int[] { 90, 82, 74, 66, 56 }) {
            assertCurrent(stillCurrent);
            encoded.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
                throw new PreparationException(READ_FAILED);
            }
            if (encoded.size() <= MAX_OUTPUT_BYTES) {
                return "data:image/jpeg;base64," + Base64.encodeToString(
                        encoded.toByteArray(), Base64.NO_WRAP
                );
            }
        }
        throw new PreparationException(TOO_LARGE);
    }

    private static void assertCurrent(
            final BooleanSupplier stillCurrent
    ) throws PreparationException {
        // Interruption comes from the plugin's shutdownNow; a false supplier means the plugin was
        // destroyed or the selection changed.
        if (Thread.currentThread().isInterrupted() || !stillCurrent.getAsBoolean()) {
            throw new PreparationException(READ_FAILED);
        }
    }

    private NoorProofImagePreparer() {}
}
