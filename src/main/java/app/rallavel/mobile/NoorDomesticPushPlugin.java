/*
 * Connects the push SDK to the web layer as a Capacitor plugin. initialize first requires a
 * privacyConsent flag and a configured app ID, then starts the SDK and resolves with its client
 * ID, or with the one saved in shared preferences if the SDK has none yet. Later IDs come in
 * through publishClientId from the intent service. That method saves the ID and, when a plugin
 * instance has loaded, emits a "clientId" event. A static weak reference links that static path to
 * the live instance.
 */
package app.rallavel.mobile;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.igexin.sdk.PushManager;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "NoorDomesticPush")
public class NoorDomesticPushPlugin extends Plugin {
    private static final String PREFS = "rallavel_domestic_push";
    private static final String CID_KEY = "getui_cid";
    /**
     * Stays empty until load runs, so IDs that arrive earlier are only saved, not emitted. Being
     * weak, it does not keep a discarded plugin alive.
     */
    private static WeakReference<NoorDomesticPushPlugin> activePlugin = new WeakReference<>(null);

    @Override
    public void load() {
        activePlugin = new WeakReference<>(this);
    }

    private boolean configured() {
        String value = BuildConfig.GETUI_APP_ID.trim();
        return !value.isEmpty() && !value.startsWith("GETUI_APPID_NOT_CONFIGURED");
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null flag as no consent.
        if (!Boolean.TRUE.equals(call.getBoolean("privacyConsent", false))) {
            call.reject("需要先取得隐私授权", "PRIVACY_CONSENT_REQUIRED");
            return;
        }
        if (!configured()) {
            call.reject("国内推送通道尚未配置", "GETUI_NOT_CONFIGURED");
            return;
        }
        try {
            PushManager.getInstance().preInit(getContext());
            PushManager.getInstance().initialize(getContext());
            String clientId = PushManager.getInstance().getClientid(getContext());
            // The result may still be "" when no ID has been assigned or saved yet.
            if (clientId == null || clientId.trim().isEmpty()) clientId = storedClientId(getContext());
            JSObject result = new JSObject();
            result.put("clientId", clientId == null ? "" : clientId.trim());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("国内推送初始化失败", "GETUI_INITIALIZATION_FAILED", error);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("configured", configured());
        result.put("clientId", storedClientId(getContext()));
        call.resolve(result);
    }

    static String storedClientId(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CID_KEY, "");
        return stored == null ? "" : stored;
    }

    static void publishClientId(Context context, String clientId) {
        String cleaned = clientId == null ? "" : clientId.trim();
        // Blank IDs are dropped, so a saved ID is never overwritten with an empty one.
        if (cleaned.isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CID_KEY, cleaned).apply();
        NoorDomesticPushPlugin plugin = activePlugin.get();
        if (plugin != null) {
            JSObject data = new JSObject();
            data.put("clientId", cleaned);
            // Passing true retains the event, so listeners that attach later still receive it.
            plugin.notifyListeners("clientId", data, true);
        }
    }
}
