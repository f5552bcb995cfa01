/*
 * Stand-in for the Alicom fusion-auth SDK's AlicomFusionBusiness, which no registry here serves
 * and whose sign-in service can't be reached. Like the real SDK it answers on the main looper:
 * initWithToken accepts a non-blank token; a scene asks the callback for the number to verify, and
 * an 11-digit number verifies with a token computed from the scheme code, the template and the
 * number. Any other number fails, and continuing the scene without retry ends it with a message.
 */
package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class AlicomFusionBusiness {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlicomFusionAuthCallBack callBack;
    private String schemeCode;
    private boolean active;

    public static void useSDKSupplyUMSDK(boolean supply, String channel) {
        // The stand-in has no analytics SDK to supply.
    }

    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken token) {
        this.schemeCode = schemeCode;
        active = true;
        main.post(() -> {
            if (!active || callBack == null) return;
            if (token != null && token.getAuthToken() != null && !token.getAuthToken().trim().isEmpty()) {
                callBack.onSDKTokenAuthSuccess();
            } else {
                callBack.onSDKTokenAuthFailure(token, new AlicomFusionEvent("Token is empty"));
            }
        });
    }

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callBack) {
        this.callBack = callBack;
    }

    public void startSceneWithTemplateId(Activity activity, String templateId) {
        main.post(() -> {
            AlicomFusionAuthCallBack callBack = this.callBack;
            if (!active || callBack == null) return;
            AlicomFusionEvent event = new AlicomFusionEvent("");
            String number = callBack.onGetPhoneNumberForVerification(templateId, event);
            if (number != null && number.matches("[0-9]{11}")) {
                callBack.onVerifySuccess(sha256(schemeCode + "|" + templateId + "|" + number), "NumberVerify", event);
                // The scene closes unless the app has already ended the session.
                if (active) callBack.onTemplateFinish(new AlicomFusionEvent(""));
            } else {
                callBack.onVerifyFailed(new AlicomFusionEvent("Phone number verification failed"), sha256(templateId));
            }
        });
    }

    public void continueSceneWithTemplateId(String templateId, boolean retry) {
        main.post(() -> {
            if (!active || callBack == null || retry) return;
            callBack.onTemplateFinish(new AlicomFusionEvent("Phone number could not be verified"));
        });
    }

    public void stopSceneWithTemplateId(String templateId) {
        active = false;
    }

    public void destory() {
        active = false;
        callBack = null;
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
