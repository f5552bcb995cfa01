/*
 * Exposes three Capacitor plugin methods that turn base64 payloads from the web layer into files
 * on the device: sharing a receipt image through the system share sheet, saving an image to a
 * destination the user picks, and writing an .xlsx workbook into Downloads/RallaVel. Both image
 * paths decode and validate on the single-thread imageExecutor, then move to the UI thread to
 * launch a system activity whose result comes back through an @ActivityCallback method. The busy
 * flags stop image operations from overlapping, and imagePickerBusy is shared, so a share and a
 * save are never open together. The one pending save lives in pendingImage and its lifecycle
 * object, and handleOnDestroy settles whatever is still open before it shuts down the executors.
 * Workbook saves run on a separate fileExecutor and, on Android 9 and lower, first request the
 * legacy storage permission.
 */
package app.rallavel.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only saveBase64File requests the legacyStorage alias, and only on SDK levels up to P; the image
 * paths never use it.
 */
@CapacitorPlugin(
    name = "NoorFileExport",
    permissions = {
        @Permission(alias = "legacyStorage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class NoorFileExportPlugin extends Plugin {
    // This is the only MIME type exportWorkbook accepts. It is also written into the MediaStore
    // row and passed to the media scanner.
    private static final String XLSX_MIME =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    // This folder is created under the public Downloads directory, and its name is used in the
    // displayPath returned to JavaScript.
    private static final String DOWNLOAD_SUBDIRECTORY = "RallaVel";
    // Upper bound on the decoded workbook size: 24 × 1024 × 1024 = 25,165,824 bytes. An empty
    // decode is also rejected.
    private static final int MAX_FILE_BYTES = 24 * 1024 * 1024;
    // Runs workbook writes. handleOnDestroy stops it with shutdownNow, which also tries to
    // interrupt a running task.
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    // Serializes all image decoding, writing and cleanup work. handleOnDestroy uses shutdown on
    // it, so tasks already queued still run and reach their destroyed checks.
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    // Held from the save request until clearPendingImage or an early rejection resets it.
    private final AtomicBoolean imageExportBusy = new AtomicBoolean(false);
    // Both saveBase64Image and shareBase64Image take this guard, so only one picker or share sheet
    // is open at a time.
    private final AtomicBoolean imagePickerBusy = new AtomicBoolean(false);
    // Held from the share request until failImageShare or imageShareReturned clears it. That can
    // be well after the call has already resolved with handoff.
    private final AtomicBoolean imageShareBusy = new AtomicBoolean(false);
    // Settles the share call at most once: the handoff resolve and every rejection compete through
    // compareAndSet on this flag.
    private final AtomicBoolean shareSettled = new AtomicBoolean(false);
    // The share call whose sheet is still pending, kept so handleOnDestroy can reject it.
    private volatile PluginCall shareCall;
    // Set only by handleOnDestroy. Each thread checks it before work that would touch the activity
    // or settle a call.
    private volatile boolean imageExportDestroyed;
    // The save waiting for its document picker result. Tasks and callbacks compare it by identity,
    // which lets a stale one detect that it has expired.
    private volatile PendingImage pendingImage;

    @PluginMethod
    public void shareBase64Image(PluginCall call) {
        String filename = call.getString("filename", "");
        String mimeType = call.getString("mimeType", "");
        String encoded = call.getString("data", "");
        try {
            // These checks on the raw strings run on the calling thread, so a malformed request is
            // rejected before it takes any busy flag.
            NoorImageExportPolicy.validateInput(filename, mimeType, encoded);
        } catch (NoorImageExportPolicy.InvalidImage invalid) {
            call.reject(invalid.getMessage(), invalid.code);
            return;
        }
        // The share flag is taken first and the shared picker flag second. If the second one
        // fails, the first is released so a later share is not locked out.
        if (!imageShareBusy.compareAndSet(false, true)) {
            call.reject("An image share is already open", "IMAGE_SHARE_BUSY");
            return;
        }
        if (!imagePickerBusy.compareAndSet(false, true)) {
            imageShareBusy.set(false);
            call.reject("An image save or share is already open", "IMAGE_SHARE_BUSY");
            return;
        }
        // The call is recorded and its settled flag reset before any work is queued, so destroy or
        // a failure can settle it from then on.
        shareCall = call;
        shareSettled.set(false);
        try {
            imageExecutor.execute(() -> {
                byte[] bytes = null;
                Bitmap bitmap = null;
                try {
                    // Checked before decoding, so a task queued just before destroy does no work.
                    if (imageExportDestroyed) throw new IllegalStateException("destroyed");
                    bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    // Re-encoding the decoded bytes and comparing the result means only the exact
                    // canonical encoding of those bytes is accepted.
                    if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded)) {
                        throw new NoorImageExportPolicy.InvalidImage("INVALID_BASE64", "Non-canonical base64");
                    }
                    NoorImageExportPolicy.validateBytes(bytes, mimeType);
                    // A bounds-only decode reads the width, height and detected MIME type without
                    // allocating pixels. This lets validateDimensions refuse an oversized image
                    // before the full decode.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    NoorImageExportPolicy.validateDimensions(
                        bounds.outWidth,
                        bounds.outHeight,
                        bounds.outMimeType,
                        mimeType
                    );
                    // The full decode only proves that the bytes form a decodable image. The
                    // bitmap is recycled at once because only the raw bytes are shared.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) throw new IllegalArgumentException("invalid image");
                    bitmap.recycle();
                    bitmap = null;
                    // Share files live in a private cache subdirectory, which the FileProvider
                    // authority below exposes.
                    File cacheRoot = new File(
                        getContext().getCacheDir(),
                        "receipt-shares"
                    );
                    if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
                        throw new IOException("cache unavailable");
                    }
                    // The cache name is the SHA-256 of the bytes in lowercase hex plus the
                    // requested filename, so the same image under the same name reuses one file.
                    // Each byte gives two hex digits, 64 characters in all, and masking with 0xff
                    // keeps negative bytes from printing sign-extended.
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                    StringBuilder key = new StringBuilder();
                    for (byte value : hash) {
                        key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    File cacheFile = new File(cacheRoot, key + "-" + filename);
                    // On a cache hit the timestamp is refreshed, so the one-day sweep below cannot
                    // delete the file about to be shared. If the timestamp cannot be touched, the
                    // share aborts.
                    boolean cacheHit = NoorReceiptShareCache.matches(cacheFile, bytes);
                    if (cacheHit && !cacheFile.setLastModified(System.currentTimeMillis())) {
                        throw new IOException("cache timestamp unavailable");
                    }
                    // The sweep deletes stale files and tallies what remains. Only entries that
                    // still exist after the deletion attempt count toward the limits.
                    int cacheEntries = 0;
                    long cacheBytes = 0;
                    File[] cachedFiles = cacheRoot.listFiles();
                    if (cachedFiles != null) {
                        for (File cachedFile : cachedFiles) {
                            // Entries older than one day are dropped.
                            if (
                                cachedFile.isFile()
                                    && System.currentTimeMillis() - cachedFile.lastModified()
                                        > DateUtils.DAY_IN_MILLIS
                            ) {
                                cachedFile.delete();
                            }
                            if (cachedFile.exists()) {
                                cacheEntries++;
                                cacheBytes += cachedFile.length();
                            }
                        }
                    }
                    // Any existing size at the target name counts as reclaimed. Example: 200 MiB
                    // cached, no file at the target name and a 60 MiB image give 200 − 0 + 60 =
                    // 260 MiB > 256 MiB, so the share is refused. A cache hit is never refused.
                    long replacementBytes = cacheFile.isFile() ? cacheFile.length() : 0;
                    // The cache holds at most 256 files and 256 MiB.
                    if (
                        !cacheHit
                            && ((!cacheFile.exists()
                                    && cacheEntries >= 256)
                                || cacheBytes - replacementBytes
                                    + bytes.length
                                    > 268435456L)
                    ) {
                        // Returning from inside the try still runs finally, which zeroes the
                        // decoded bytes.
                        failImageShare(
                            call,
                            "Share cache is full; retry later",
                            "IMAGE_SHARE_CACHE_FULL"
                        );
                        return;
                    }
                    // prepare must finish before the UI hop, because the FileProvider URI built
                    // there points at cacheFile.
                    NoorReceiptShareCache.prepare(cacheFile, bytes);
                    // The base64 payload is removed from the call's data, so the retained call no
                    // longer carries the large string.
                    call.getData().remove("data");
                    Activity activity = getActivity();
                    if (activity == null || imageExportDestroyed) {
                        throw new IllegalStateException("destroyed");
                    }
                    // The intent is built on the UI thread. Destroy and finishing are checked
                    // again there, because the activity may have gone away while the background
                    // task ran.
                    activity.runOnUiThread(() -> {
                        try {
                            if (
                                imageExportDestroyed
                                    || activity.isFinishing()
                                    || activity.isDestroyed()
                            ) {
                                throw new IllegalStateException("destroyed");
                            }
                            // The authority is the package name plus .receiptshare. getUriForFile
                            // throws if no FileProvider under that authority covers the cache
                            // directory, and the share then fails as IMAGE_SHARE_UNAVAILABLE.
                            Uri sharedUri = FileProvider.getUriForFile(
                                getContext(),
                                getContext().getPackageName() + ".receiptshare",
                                cacheFile
                            );
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType(mimeType);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
                            // Putting the URI in ClipData as well as EXTRA_STREAM lets the
                            // read-grant flag apply to it when the receiving app opens it.
                            sendIntent.setClipData(
                                ClipData.newUri(
                                    getContext().getContentResolver(),
                                    "Receipt image",
                                    sharedUri
                                )
                            );
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(sendIntent, null);
                            // The grant flag is also set on the chooser intent, so the permission
                            // carries through the chooser to the chosen app.
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The callback name routes the chooser's close to imageShareReturned,
                            // which frees the flags.
                            startActivityForResult(call, chooser, "imageShareReturned");
                            // The call resolves right after the chooser launches. The
                            // compareAndSet skips the resolve if a failure path has already
                            // rejected the call.
                            if (shareSettled.compareAndSet(false, true)) {
                                JSObject payload = new JSObject();
                                payload.put("status", "handoff");
                                call.resolve(payload);
                            }
                        } catch (Exception systemShareFailure) {
                            failImageShare(
                                call,
                                "The system share sheet could not open",
                                "IMAGE_SHARE_UNAVAILABLE"
                            );
                        }
                    });
                } catch (NoorImageExportPolicy.InvalidImage invalid) {
                    // Policy failures keep their own code and message so JavaScript can tell what
                    // was wrong with the input.
                    failImageShare(call, invalid.getMessage(), invalid.code);
                } catch (Exception | OutOfMemoryError failure) {
                    // OutOfMemoryError is caught together with exceptions. A huge decode therefore
                    // rejects the call and releases the flags instead of escaping the worker.
                    failImageShare(call, "Image sharing could not be prepared", "IMAGE_SHARE_FAILED");
                } finally {
                    // The decoded bytes are zeroed on every exit, including success, because the
                    // cache file by then holds the data.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                    if (bitmap != null) bitmap.recycle();
                }
            });
        } catch (Exception executorFailure) {
            // execute throws once imageExecutor has been shut down by handleOnDestroy, so this
            // reports the share as lost.
            failImageShare(
                call,
                "Image sharing is unavailable",
                "IMAGE_SHARE_STATE_LOST"
            );
        }
    }

    // Rejects only if nothing has settled the call yet, but always releases the share state and
    // both flags. Repeated calls reject at most once.
    private void failImageShare(PluginCall call, String message, String code) {
        boolean reject = shareSettled.compareAndSet(false, true);
        if (reject) {
            call.reject(message, code);
        }
        shareCall = null;
        imageShareBusy.set(false);
        imagePickerBusy.set(false);
    }

    @ActivityCallback
    private void imageShareReturned(PluginCall call, ActivityResult result) {
        shareCall = null;
        imageShareBusy.set(false);
        imagePickerBusy.set(false);
    }

    @PluginMethod
    public void saveBase64Image(PluginCall call) {
        String filename = call.getString("filename", "");
        String mimeType = call.getString("mimeType", "");
        String encoded = call.getString("data", "");
        try {
            NoorImageExportPolicy.validateInput(filename, mimeType, encoded);
        } catch (NoorImageExportPolicy.InvalidImage invalid) {
            call.reject(invalid.getMessage(), invalid.code);
            return;
        }
        // Same flag order as sharing: the save flag first, then the shared picker flag, releasing
        // the first if the second is taken.
        if (!imageExportBusy.compareAndSet(false, true)) {
            call.reject("An image save is already in progress", "IMAGE_EXPORT_BUSY");
            return;
        }
        if (!imagePickerBusy.compareAndSet(false, true)) {
            imageExportBusy.set(false);
            call.reject("An image save or share is already open", "IMAGE_EXPORT_BUSY");
            return;
        }
        // Checked before queuing, so a request made after destroy fails at once with both flags
        // released.
        if (imageExportDestroyed || getActivity() == null) {
            imageExportBusy.set(false);
            imagePickerBusy.set(false);
            call.reject("Image export is no longer available", "IMAGE_EXPORT_STATE_LOST");
            return;
        }
        try {
            imageExecutor.execute(() -> {
                byte[] bytes = null;
                Bitmap bitmap = null;
                try {
                    bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    // Same canonical round-trip check as sharing: only the exact encoding of the
                    // decoded bytes passes.
                    if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded)) {
                        throw new NoorImageExportPolicy.InvalidImage(
                            "INVALID_BASE64",
                            "Non-canonical base64"
                        );
                    }
                    NoorImageExportPolicy.validateBytes(bytes, mimeType);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    NoorImageExportPolicy.validateDimensions(
                        bounds.outWidth,
                        bounds.outHeight,
                        bounds.outMimeType,
                        mimeType
                    );
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // The full decode must also match the bounds decode in width and height. A
                    // mismatch is reported as undecodable data.
                    if (
                        bitmap == null
                            || bitmap.getWidth() != bounds.outWidth
                            || bitmap.getHeight() != bounds.outHeight
                    ) {
                        throw new NoorImageExportPolicy.InvalidImage(
                            "INVALID_IMAGE_DATA",
                            "Image cannot be decoded"
                        );
                    }
                    bitmap.recycle();
                    bitmap = null;
                    // Checked again before publishing, so no pending save is created once destroy
                    // has started.
                    if (imageExportDestroyed) {
                        throw new IllegalStateException("image_export_destroyed");
                    }
                    // Publishing pendingImage lets the picker callback and destroy find these
                    // bytes. The captured local lets the UI task detect that a newer or cleared
                    // entry has replaced it.
                    final PendingImage pending =
                        pendingImage = new PendingImage(call, filename, bytes);
                    // The pending image owns the bytes from here on.
                    bytes = null;
                    call.getData().remove("data");
                    getActivity().runOnUiThread(() -> {
                        try {
                            // If pendingImage no longer points at this entry, it was cleared or
                            // replaced while the task waited, so the picker is not opened.
                            if (imageExportDestroyed || pendingImage != pending) {
                                throw new IllegalStateException("image_export_expired");
                            }
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_TITLE, filename);
                            // The callback name routes the picker result to imageDocumentCreated.
                            startActivityForResult(call, intent, "imageDocumentCreated");
                        } catch (Exception pickerFailure) {
                            // Clearing first releases the flags. The rejection goes through the
                            // lifecycle's failOrCancel, the same gate every other failure of a
                            // pending save uses.
                            clearPendingImage(pending);
                            pending.lifecycle.failOrCancel(() ->
                                call.reject("The system save picker could not open", "IMAGE_PICKER_UNAVAILABLE", pickerFailure)
                            );
                        }
                    });
                } catch (NoorImageExportPolicy.InvalidImage invalid) {
                    // Validation fails before pendingImage is published, so the flags are reset
                    // directly here.
                    imageExportBusy.set(false);
                    imagePickerBusy.set(false);
                    call.reject(invalid.getMessage(), invalid.code);
                } catch (IllegalArgumentException invalid) {
                    imageExportBusy.set(false);
                    imagePickerBusy.set(false);
                    // Base64.decode reports malformed input with IllegalArgumentException, which
                    // is surfaced as INVALID_BASE64.
                    call.reject("Invalid image base64", "INVALID_BASE64", invalid);
                } catch (OutOfMemoryError memory) {
                    // These failures may come after pendingImage was published, so
                    // clearPendingImage releases the entry together with the flags.
                    clearPendingImage(pendingImage);
                    call.reject("Image is too large to decode safely", "INVALID_IMAGE_SIZE");
                } catch (Exception failure) {
                    clearPendingImage(pendingImage);
                    call.reject("Image validation failed", "INVALID_IMAGE_DATA", failure);
                } finally {
                    if (bitmap != null) bitmap.recycle();
                    // bytes is null here when ownership passed to the pending image, so only bytes
                    // that were never handed over are zeroed.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
            });
        } catch (Exception executorFailure) {
            imageExportBusy.set(false);
            imagePickerBusy.set(false);
            call.reject(
                "Image export is no longer available",
                "IMAGE_EXPORT_STATE_LOST",
                executorFailure
            );
        }
    }

    @ActivityCallback
    private void imageDocumentCreated(PluginCall call, ActivityResult result) {
        final PendingImage pending = pendingImage;
        // After destroy, the pending call has already been given to the lifecycle's destroy, so
        // nothing more is settled here.
        if (imageExportDestroyed) return;
        // A null call means the saved call was not restored. Any pending save is failed as state
        // lost and cleared.
        if (call == null) {
            if (pending != null) {
                pending.lifecycle.failOrCancel(() ->
                    pending.call.reject("Image export state was lost", "IMAGE_EXPORT_STATE_LOST")
                );
            }
            clearPendingImage(pending);
            return;
        }
        // A result whose callback id differs from the pending save's is stale. The document its
        // picker created is never written, so it is deleted in the background before the call is
        // rejected.
        if (pending == null || !pending.call.getCallbackId().equals(call.getCallbackId())) {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Uri uri = result.getData().getData();
                if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    imageExecutor.execute(() -> {
                        try {
                            DocumentsContract.deleteDocument(
                                getContext().getContentResolver(),
                                uri
                            );
                        } catch (Exception ignored) {
                            // Best-effort cleanup.
                        }
                    });
                }
            }
            call.reject("Image export state was lost; please save again", "IMAGE_EXPORT_STATE_LOST");
            return;
        }
        // Cancelling clears the state and resolves instead of rejecting, so JavaScript can tell a
        // user cancel apart from an error.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            clearPendingImage(pending);
            JSObject cancelled = new JSObject();
            cancelled.put("saved", false);
            cancelled.put("cancelled", true);
            cancelled.put("displayPath", "");
            pending.lifecycle.failOrCancel(() -> call.resolve(cancelled));
            return;
        }
        // Anything other than RESULT_OK with a content URI counts as a failed destination.
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (
            result.getResultCode() != Activity.RESULT_OK
                || uri == null
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        ) {
            clearPendingImage(pending);
            pending.lifecycle.failOrCancel(() ->
                call.reject("No valid image destination was returned", "IMAGE_EXPORT_FAILED")
            );
            return;
        }
        // The lifecycle must accept beginWrite before any bytes are written. If it refuses, or
        // destroy has happened, the save fails as state lost.
        if (imageExportDestroyed || !pending.lifecycle.beginWrite()) {
            clearPendingImage(pending);
            pending.lifecycle.failOrCancel(() ->
                call.reject("Image export state was lost", "IMAGE_EXPORT_STATE_LOST")
            );
            return;
        }
        try {
            imageExecutor.execute(() -> {
                try {
                    // Checked again on the worker, because destroy may have run between queuing
                    // and execution.
                    if (imageExportDestroyed || pending.lifecycle.isDestroyed()) {
                        throw new IllegalStateException("image_export_destroyed");
                    }
                    ContentResolver resolver = getContext().getContentResolver();
                    // Mode wt truncates the destination, so a document that already had content
                    // ends up holding only these bytes.
                    try (OutputStream outputStream = resolver.openOutputStream(uri, "wt")) {
                        if (outputStream == null) {
                            throw new IllegalStateException("image_destination_unavailable");
                        }
                        outputStream.write(pending.bytes);
                        outputStream.flush();
                    }
                    JSObject saved = new JSObject();
                    saved.put("saved", true);
                    saved.put("cancelled", false);
                    // The display path is looked up only after a successful write, and its lookup
                    // never throws.
                    saved.put(
                        "displayPath",
                        imageDisplayPath(resolver, uri, pending.filename)
                    );
                    // If destroy or another path settled the call first, this throw sends the save
                    // into the failure branch, which deletes the written document.
                    if (!resolveSavedImage(pending, saved)) {
                        throw new IllegalStateException("image_export_destroyed_or_already_settled");
                    }
                } catch (Exception writeFailure) {
                    // Any failure deletes the destination document, so the picked location is not
                    // left with an unfinished save. Errors during the delete are ignored.
                    try {
                        DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
                    } catch (Exception ignored) {
                        // Best-effort cleanup.
                    }
                    pending.lifecycle.failOrCancel(() ->
                        call.reject(
                            "The selected destination could not save the image",
                            "IMAGE_EXPORT_FAILED",
                            writeFailure
                        )
                    );
                } finally {
                    // finishWrite always pairs with the beginWrite above. Afterwards the pending
                    // entry and the flags are released whatever the outcome.
                    pending.lifecycle.finishWrite();
                    clearPendingImage(pending);
                }
            });
        } catch (Exception executorFailure) {
            // The executor rejected the task after beginWrite had succeeded, so finishWrite is
            // still called to keep the pair balanced.
            pending.lifecycle.finishWrite();
            clearPendingImage(pending);
            pending.lifecycle.failOrCancel(() ->
                call.reject(
                    "Image export is no longer available",
                    "IMAGE_EXPORT_STATE_LOST",
                    executorFailure
                )
            );
        }
    }

    // For the external-storage provider a readable path is derived, e.g. document id
    // primary:Pictures/receipt.png becomes Pictures/receipt.png. Otherwise the provider's display
    // name is used, falling back to the requested filename on null, empty or any query error.
    private String imageDisplayPath(ContentResolver resolver, Uri uri, String fallbackName) {
        try {
            if (
                DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY
                    .equals(uri.getAuthority())
            ) {
                String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId.startsWith("primary:")) {
                    return documentId.substring("primary:".length());
                }
            }
            try (
                Cursor cursor = resolver.query(
                    uri,
                    new String[] { OpenableColumns.DISPLAY_NAME },
                    null,
                    null,
                    null
                )
            ) {
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(0);
                    if (displayName != null && !displayName.isEmpty()) {
                        return displayName;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall back to the requested filename.
        }
        return fallbackName;
    }

    // Synchronized with resolveSavedImage and handleOnDestroy. Any entry's lifecycle gets
    // clearIfUnowned, but the field and both flags are reset only while the entry is still
    // current, so a stale task cannot free a newer save's flags.
    private synchronized void clearPendingImage(PendingImage pending) {
        if (pending != null) pending.lifecycle.clearIfUnowned();
        if (pendingImage == pending) {
            pendingImage = null;
            imageExportBusy.set(false);
            imagePickerBusy.set(false);
        }
    }

    // Returns false when destroyed or when the lifecycle refuses success. Holding the monitor
    // stops handleOnDestroy from setting the destroyed flag between the check and the resolve.
    private synchronized boolean resolveSavedImage(PendingImage pending, JSObject payload) {
        return !imageExportDestroyed
            && pending.lifecycle.succeed(() -> pending.call.resolve(payload));
    }

    @Override
    protected synchronized void handleOnDestroy() {
        imageExportDestroyed = true;
        PluginCall share = shareCall;
        if (share != null) {
            failImageShare(share, "Image sharing was interrupted", "IMAGE_SHARE_STATE_LOST");
        }
        PendingImage pending = pendingImage;
        if (pending != null) {
            pending.lifecycle.destroy(() ->
                pending.call.reject("Image export was interrupted", "IMAGE_EXPORT_STATE_LOST")
            );
        }
        // Reads the field again, so the entry handled above is released together with both flags.
        clearPendingImage(pendingImage);
        imageExecutor.shutdown();
        fileExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    // Holds the call, the requested filename and the decoded bytes between the picker launch and
    // its result. The same byte array goes to the lifecycle, which gates every settle of the call.
    private static final class PendingImage {
        final PluginCall call;
        final String filename;
        final byte[] bytes;
        final NoorImageExportLifecycle lifecycle;

        PendingImage(PluginCall call, String filename, byte[] bytes) {
            this.call = call;
            this.filename = filename;
            this.bytes = bytes;
            this.lifecycle = new NoorImageExportLifecycle(bytes);
        }
    }

    @PluginMethod
    public void saveBase64File(PluginCall call) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && getPermissionState("legacyStorage") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyStorage", call, "legacyStoragePermissionCallback");
            return;
        }
        exportWorkbook(call);
    }

    @PermissionCallback
    private void legacyStoragePermissionCallback(PluginCall call) {
        if (getPermissionState("legacyStorage") != PermissionState.GRANTED) {
            call.reject("需要存储权限才能把 Excel 保存到下载目录", "STORAGE_PERMISSION_REQUIRED");
            return;
        }
        exportWorkbook(call);
    }

    // Checks the parameters on the calling thread. Then, on fileExecutor, it decodes the workbook
    // and writes it into Downloads/RallaVel, through MediaStore on Q and later or through direct
    // file I/O before that, and resolves with saved, displayPath and uri.
    private void exportWorkbook(PluginCall call) {
        // safeFilename returns an empty name for anything not ending in .xlsx, so a wrong
        // extension fails the same check as a missing name or missing data.
        String filename = safeFilename(call.getString("filename", ""));
        String mimeType = call.getString("mimeType", "").trim();
        String encoded = call.getString("data", "").trim();
        if (filename.isEmpty() || !XLSX_MIME.equals(mimeType) || encoded.isEmpty()) {
            call.reject("Excel 文件参数不完整", "INVALID_INPUT");
            return;
        }
        fileExecutor.execute(() -> {
            Uri insertedUri = null;
            File legacyFile = null;
            try {
                // Unlike the image paths, no canonical re-encode check is made here; only the
                // decoded size is bounded.
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                if (bytes.length == 0 || bytes.length > MAX_FILE_BYTES) {
                    call.reject("Excel 文件大小无效", "INVALID_FILE_SIZE");
                    return;
                }
                String displayName;
                String returnedUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContext().getContentResolver();
                    String relativePath =
                        Environment.DIRECTORY_DOWNLOADS + "/" + DOWNLOAD_SUBDIRECTORY + "/";
                    // The name is chosen by querying MediaStore first, so an existing download is
                    // never overwritten.
                    displayName = nextMediaStoreFilename(resolver, relativePath, filename);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Downloads.MIME_TYPE, XLSX_MIME);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
                    // IS_PENDING 1 hides the row from other apps while the bytes are written.
                    // Setting it back to 0 after the stream closes publishes the file.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    insertedUri = resolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        values
                    );
                    // A null insert means MediaStore refused the row, and the save fails as
                    // FILE_EXPORT_FAILED.
                    if (insertedUri == null) throw new IllegalStateException("download_destination_unavailable");
                    try (OutputStream stream = resolver.openOutputStream(insertedUri, "w")) {
                        if (stream == null) throw new IllegalStateException("download_stream_unavailable");
                        stream.write(bytes);
                        stream.flush();
                    }
                    ContentValues publish = new ContentValues();
                    publish.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver.update(insertedUri, publish, null, null);
                    returnedUri = insertedUri.toString();
                } else {
                    File directory = new File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        ),
                        DOWNLOAD_SUBDIRECTORY
                    );
                    // mkdirs is tried only when the folder is missing, and a failure to create it
                    // aborts the save.
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IllegalStateException("download_directory_unavailable");
                    }
                    File target = nextLegacyFile(directory, filename);
                    displayName = target.getName();
                    legacyFile = target;
                    try (FileOutputStream stream = new FileOutputStream(target, false)) {
                        stream.write(bytes);
                        stream.flush();
                    }
                    // The media scanner is notified so the file shows up in other apps. The null
                    // callback means completion is not awaited.
                    MediaScannerConnection.scanFile(
                        getContext(),
                        new String[] { target.getAbsolutePath() },
                        new String[] { XLSX_MIME },
                        null
                    );
                    returnedUri = Uri.fromFile(target).toString();
                }
                JSObject result = new JSObject();
                result.put("saved", true);
                result.put("displayPath", "Downloads/" + DOWNLOAD_SUBDIRECTORY + "/" + displayName);
                result.put("uri", returnedUri);
                call.resolve(result);
            } catch (IllegalArgumentException invalid) {
                // Malformed base64 reaches this branch from Base64.decode and is reported as
                // INVALID_BASE64 rather than as a write failure.
                call.reject("Excel 文件内容无效", "INVALID_BASE64", invalid);
            } catch (Exception failure) {
                // When a later step throws, the inserted MediaStore row, or on the direct path the
                // file being written, is deleted so no truncated workbook stays in Downloads.
                if (insertedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        getContext().getContentResolver().delete(insertedUri, null, null);
                    } catch (Exception ignored) {
                        // Best-effort cleanup.
                    }
                }
                if (legacyFile != null) legacyFile.delete();
                call.reject("无法把 Excel 保存到下载目录", "FILE_EXPORT_FAILED", failure);
            }
        });
    }

    // Every character other than letters, digits, dot, underscore and hyphen becomes an
    // underscore, and long names keep their last 120 characters so the extension survives.
    // Example: " Q3 report.XLSX" trims to "Q3 report.XLSX", becomes "Q3_report.XLSX", and passes
    // because the extension check ignores case.
    private String safeFilename(String filename) {
        String safe = filename == null ? "" : filename.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.length() > 120) safe = safe.substring(safe.length() - 120);
        return safe.toLowerCase(Locale.ROOT).endsWith(".xlsx") ? safe : "";
    }

    // Tries the name, then stem (2).xlsx through stem (999).xlsx, then a millisecond timestamp.
    // With report.xlsx and report (2).xlsx taken, report (3).xlsx is returned. Stripping five
    // characters relies on safeFilename having guaranteed the extension.
    private String nextMediaStoreFilename(ContentResolver resolver, String relativePath, String filename) {
        if (!mediaStoreNameExists(resolver, relativePath, filename)) return filename;
        String stem = filename.substring(0, filename.length() - ".xlsx".length());
        for (int index = 2; index < 1000; index += 1) {
            String candidate = stem + " (" + index + ").xlsx";
            if (!mediaStoreNameExists(resolver, relativePath, candidate)) return candidate;
        }
        return stem + "-" + System.currentTimeMillis() + ".xlsx";
    }

    // A query error is treated as the name being free, so the insert goes ahead with that name.
    private boolean mediaStoreNameExists(ContentResolver resolver, String relativePath, String filename) {
        String[] columns = { MediaStore.Downloads._ID };
        String where =
            MediaStore.Downloads.RELATIVE_PATH + "=? AND "
                + MediaStore.Downloads.DISPLAY_NAME + "=?";
        String[] args = { relativePath, filename };
        try (
            Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                columns,
                where,
                args,
                null
            )
        ) {
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ignored) {
            return false;
        }
    }

    // Same numbering scheme as nextMediaStoreFilename, checked against the file system instead of
    // MediaStore.
    private File nextLegacyFile(File directory, String filename) {
        File target = new File(directory, filename);
        if (!target.exists()) return target;
        String stem = filename.substring(0, filename.length() - ".xlsx".length());
        for (int index = 2; index < 1000; index += 1) {
            target = new File(directory, stem + " (" + index + ").xlsx");
            if (!target.exists()) return target;
        }
        return new File(directory, stem + "-" + System.currentTimeMillis() + ".xlsx");
    }
}
