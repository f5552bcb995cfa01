/*
 * Lets the page in the bridge WebView pick images with the system document picker, then fetch each
 * picked image, one at a time, as a prepared JPEG data URL. pickImages stores the waiting call and
 * onImagesSelected turns the granted content URIs into a Selection with a random id. readImage
 * hands one index of that Selection to a single worker thread running NoorProofImagePreparer, and
 * finishRead settles the call back on the main thread. releaseImages drops the Selection. Every
 * plugin method posts its work to the main thread, so pickerCall and readingCall are only touched
 * there, and each entry point first checks canUsePicker. Replacing or clearing the selection, or
 * destroying the plugin, makes any in-flight preparation stop and report the selection as expired.
 */
package app.rallavel.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

@CapacitorPlugin(name = "NoorProofImagePicker")
public final class NoorProofImagePickerPlugin extends Plugin {
    /**
     * Reject codes passed to the JavaScript caller next to the human-readable message.
     */
    private static final String BUSY = "PROOF_PICKER_BUSY";
    private static final String READ_FAILED = "PROOF_IMAGE_READ_FAILED";
    private static final String UNAVAILABLE = "PROOF_PICKER_UNAVAILABLE";

    /**
     * Posting through this handler runs each plugin method's checks and field updates on the main
     * thread, one after another.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, together with the readingCall guard, means at most one image is
     * prepared at any time.
     */
    private final ExecutorService imageWorker = Executors.newSingleThreadExecutor();
    /**
     * Non-null while the system picker is open; the busy checks treat it as a lock, and it must be
     * cleared on every exit path.
     */
    private PluginCall pickerCall;
    /**
     * Non-null while an image is being prepared; finishRead only settles a call that still matches
     * this field.
     */
    private PluginCall readingCall;
    /**
     * Volatile because the worker's cancellation check reads it off the main thread; replacing or
     * nulling it cancels a preparation already in progress.
     */
    private volatile Selection selection;
    private volatile boolean destroyed;

    @PluginMethod
    public void pickImages(final PluginCall call) {
        main.post(() -> {
            if (!canUsePicker()) {
                call.reject("Image picker is unavailable", UNAVAILABLE);
                return;
            }
            // A second request while a pick or a read is pending is rejected with BUSY rather than
            // queued.
            if (pickerCall != null || readingCall != null) {
                call.reject("Image picker is busy", BUSY);
                return;
            }
            // Dropping the old selection before the picker opens makes any preparation still
            // running for it fail its cancellation check.
            selection = null;
            pickerCall = call;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // The result is routed to onImagesSelected by this method name, so the string must
                // match that method.
                startActivityForResult(call, intent, "onImagesSelected");
            } catch (RuntimeException ignored) {
                // Clearing the lock here keeps a failed launch from blocking all later picks.
                pickerCall = null;
                call.reject("The system image picker could not open", UNAVAILABLE);
            }
        });
    }

    @ActivityCallback
    private void onImagesSelected(final PluginCall returnedCall, final ActivityResult result) {
        // The stored call is taken and cleared before any outcome, so it is settled once and the
        // picker becomes free again.
        final PluginCall call = pickerCall;
        if (call == null) return;
        pickerCall = null;
        // A result whose call id does not match the stored call, or that arrives after the picker
        // became unusable, is rejected as expired.
        if (returnedCall == null || !call.getCallbackId().equals(returnedCall.getCallbackId()) || !canUsePicker()) {
            call.reject("Image selection expired", UNAVAILABLE);
            return;
        }
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            // A cancelled picker resolves with an empty id and count 0 instead of rejecting.
            resolveSelection(call, "", 0);
            return;
        }
        final Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("The image selection could not be read", READ_FAILED);
            return;
        }
        final List<Uri> images = new ArrayList<>();
        // Multiple picks arrive as ClipData and a single pick as getData; one invalid item rejects
        // the whole selection.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                final Uri image = clipData.getItemAt(index).getUri();
                if (!isSelectedContentUri(image)) {
                    call.reject("The image selection could not be read", READ_FAILED);
                    return;
                }
                images.add(image);
            }
        } else if (isSelectedContentUri(data.getData())) {
            images.add(data.getData());
        }
        // Reached when the single URI fails isSelectedContentUri, or when ClipData holds no items.
        if (images.isEmpty()) {
            call.reject("The image selection could not be read", READ_FAILED);
            return;
        }
        // The new selection replaces any earlier one, and its random id is what readImage and
        // releaseImages must send back.
        selection = new Selection(images);
        resolveSelection(call, selection.id, images.size());
    }

    @PluginMethod
    public void readImage(final PluginCall call) {
        main.post(() -> {
            if (!canUsePicker()) {
                call.reject("Image picker is unavailable", UNAVAILABLE);
                return;
            }
            final Selection active = selection;
            final Integer index = call.getInt("index");
            // Both the id and the range must match the current selection; with 3 images, only
            // indexes 0, 1 and 2 are accepted.
            if (active == null || !active.id.equals(call.getString("selectionId"))
                    || index == null || index < 0 || index >= active.images.size()) {
                call.reject("Image selection expired", READ_FAILED);
                return;
            }
            // Only one read may run at a time, even for different indexes.
            if (readingCall != null) {
                call.reject("Image picker is busy", BUSY);
                return;
            }
            readingCall = call;
            try {
                imageWorker.execute(() -> prepareImage(call, active, index));
            } catch (RejectedExecutionException ignored) {
                readingCall = null;
                call.reject("Image picker is unavailable", UNAVAILABLE);
            }
        });
    }

    /**
     * Runs on the worker thread. The supplier lets the preparer stop as soon as the plugin is
     * destroyed or this selection is replaced or released. Every outcome, including
     * OutOfMemoryError, is posted back to finishRead, so the reading call is always settled.
     */
    private void prepareImage(final PluginCall call, final Selection active, final int index) {
        try {
            final String dataUrl = NoorProofImagePreparer.prepare(
                    getContext(),
                    active.images.get(index),
                    () -> !destroyed && selection == active
            );
            main.post(() -> finishRead(call, active, index, dataUrl, null));
        } catch (NoorProofImagePreparer.PreparationException error) {
            final String code = error.code;
            main.post(() -> finishRead(call, active, index, null, code));
        } catch (Exception | OutOfMemoryError ignored) {
            main.post(() -> finishRead(call, active, index, null, READ_FAILED));
        }
    }

    private void finishRead(
            final PluginCall call, final Selection active, final int index,
            final String dataUrl, final String errorCode
    ) {
        // Ignores a result whose call was already settled by handleOnDestroy, or that no longer
        // holds the read lock.
        if (readingCall != call) return;
        readingCall = null;
        // A selection that changed during preparation is reported as expired, even when an image
        // was produced.
        if (selection != active || !canUsePicker()) {
            call.reject("Image selection expired", READ_FAILED);
            return;
        }
        if (dataUrl == null) {
            call.reject("The image could not be prepared", errorCode);
            return;
        }
        final JSObject result = new JSObject();
        // Names are 1-based: index 0 becomes proof-1.jpg.
        result.put("name", "proof-" + (index + 1) + ".jpg");
        result.put("dataUrl", dataUrl);
        call.resolve(result);
    }

    @PluginMethod
    public void releaseImages(final PluginCall call) {
        main.post(() -> {
            if (!canUsePicker()) {
                call.reject("Image picker is unavailable", UNAVAILABLE);
                return;
            }
            final Selection active = selection;
            // Only a matching id clears the selection, yet the call always resolves, so repeated
            // or stale releases are harmless.
            if (active != null && active.id.equals(call.getString("selectionId"))) selection = null;
            call.resolve();
        });
    }

    // The picker is only offered to the trusted HTTPS origin loaded in the bridge WebView.
    private boolean canUsePicker() {
        // Refuses when the plugin is destroyed, the bridge or WebView is missing, the legacy
        // bridge is in use, or the WebView lacks WEB_MESSAGE_LISTENER. After that, the page URL
        // must be https with no user info, no port or port 443, and one of two fixed hosts; any
        // URL that cannot be parsed yields false.
        if (destroyed || getActivity() == null || getBridge() == null || getBridge().getWebView() == null
                || getBridge().getConfig().isUsingLegacyBridge()
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
        final String currentUrl = getBridge().getWebView().getUrl();
        if (currentUrl == null) return false;
        try {
            final URI current = new URI(currentUrl);
            if (!"https".equals(current.getScheme()) || current.getRawUserInfo() != null
                    || (current.getPort() != -1 && current.getPort() != 443)) return false;
            final String host = current.getHost();
            if ("www.proof-app.example".equals(host) || "proof-app.example".equals(host)) return true;
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isSelectedContentUri(@Nullable final Uri uri) {
        // Accepts only content URIs with an authority for which this process really holds read
        // permission, as granted by the picker result.
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && uri.getAuthority() != null && getContext().checkUriPermission(
                        uri, android.os.Process.myPid(), android.os.Process.myUid(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shared by the cancel path (empty id, 0) and the success path.
     */
    private static void resolveSelection(final PluginCall call, final String id, final int count) {
        final JSObject result = new JSObject();
        result.put("selectionId", id);
        result.put("count", count);
        call.resolve(result);
    }

    /**
     * Sets destroyed first so canUsePicker and the cancellation check both fail. shutdownNow
     * interrupts the worker, which assertCurrent detects. Pending calls are rejected, and because
     * readingCall is then null, a later finishRead for that call does nothing.
     */
    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        selection = null;
        imageWorker.shutdownNow();
        if (pickerCall != null) {
            pickerCall.reject("Image picker is unavailable", UNAVAILABLE);
        }
        if (readingCall != null) {
            readingCall.reject("Image picker is unavailable", UNAVAILABLE);
        }
        pickerCall = null;
        readingCall = null;
    }

    /**
     * A snapshot of picked URIs; readImage and releaseImages identify it by its random UUID.
     */
    private static final class Selection {
        final String id = UUID.randomUUID().toString();
        final List<Uri> images;

        Selection(final List<Uri> images) {
            this.images = images;
        }
    }
}
