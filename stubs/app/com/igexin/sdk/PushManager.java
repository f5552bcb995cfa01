/*
 * Stand-in for the Getui push SDK's PushManager, which no registry here serves and whose push
 * service can't be reached. Like the real SDK, initialize registers this install asynchronously:
 * the first call assigns a random client ID, kept across runs in this stand-in's own preferences,
 * and after initialize has returned, on the main looper, hands it to the app's GTIntentService
 * subclass that the manifest declares. getClientid returns the ID once it has arrived, else "".
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui_stand_in";
    private static final String ASSIGNED = "assigned_cid";
    private static final String ARRIVED = "arrived_cid";

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
        // Nothing to prepare before initialize in this stand-in.
    }

    public void initialize(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String clientId = prefs.getString(ASSIGNED, "");
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(ASSIGNED, clientId).apply();
        }
        String assigned = clientId;
        new Handler(Looper.getMainLooper()).post(() -> {
            prefs.edit().putString(ARRIVED, assigned).apply();
            GTIntentService service = intentService(app);
            if (service != null) service.onReceiveClientId(app, assigned);
        });
    }

    public String getClientid(Context context) {
        return prefs(context.getApplicationContext()).getString(ARRIVED, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // The app's receiver is the declared service that extends GTIntentService.
    private static GTIntentService intentService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) return null;
            for (ServiceInfo info : services) {
                Class<?> type = Class.forName(info.name, true, context.getClassLoader());
                if (GTIntentService.class.isAssignableFrom(type)) {
                    return (GTIntentService) type.getDeclaredConstructor().newInstance();
                }
            }
        } catch (Exception ignored) {
            // No declared receiver: the ID stays with getClientid.
        }
        return null;
    }
}
