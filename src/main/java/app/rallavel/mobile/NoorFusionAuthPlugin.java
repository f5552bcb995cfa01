/*
 * Exposes native authentication calls to the web layer of a Capacitor app in four groups: an ES256
 * admin signing key held in the Android keystore, a device token kept in private preferences,
 * plain device-unlock checks, and a phone-number check driven by the fusion authentication SDK.
 * Admin calls run on the UI thread, accept only pages whose current URL passes adminOrigin, and
 * share adminSignCall and adminCancellation so that only one signing prompt is active at a time.
 * For phone-number checks, beginAuthentication fills pendingCall and its companion fields, the SDK
 * callback sends every outcome to resolvePending or rejectPending, and cleanup ends the SDK
 * session. When the plugin is destroyed, whatever is still pending in either flow is rejected.
 */
package app.rallavel.mobile;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.webkit.WebViewFeature;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.AlicomFusionLog;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

/**
 * The "phoneState" alias declared here is the one authenticate checks and requests before any
 * phone-number check can start.
 */
@CapacitorPlugin(
    name = "NoorFusionAuth",
    permissions = {
        @Permission(
            alias = "phoneState",
            strings = { Manifest.permission.READ_PHONE_STATE }
        )
    }
)
public class NoorFusionAuthPlugin extends Plugin {
    private static final String TAG = "NoorFusionAuth";
    // Every admin method uses this one alias, so there is at most one admin key pair; after
    // clearAdminAuthKey, the next getAdminAuthKey creates a fresh pair with a different keyId.
    private static final String ADMIN_KEY_ALIAS = "app.rallavel.mobile.admin-auth.p256.v1";
    private static final String DEVICE_PREFS = "rallavel_secure_device";
    private static final String DEVICE_TOKEN_KEY = "device_token";

    // Holds the SDK session between beginAuthentication and cleanup; it is null whenever no
    // phone-number check is running.
    private AlicomFusionBusiness fusionBusiness;
    // Set to a non-null value by beginAuthentication and taken back to null by resolvePending or
    // rejectPending, so a second authenticate call is refused while one is open.
    private PluginCall pendingCall;
    // Non-null only while a signing prompt is on screen; prompt callbacks compare it by identity
    // with their own call so that late callbacks from an earlier prompt do nothing.
    private PluginCall adminSignCall;
    private CancellationSignal adminCancellation;
    private String currentAuthToken = "";
    // Default scene id, used again when the caller passes a blank sceneId.
    private String currentSceneId = "100001";
    private String suppliedPhoneNumber = "";
    // Lets rejectPending run at most once per check, so a closing template event after a success
    // or an earlier rejection adds no second answer.
    private boolean resultDelivered = false;
    // Remains false until load has run on the UI thread and removed the "androidBridge" interface;
    // until then adminOrigin returns null and every admin call is refused.
    private boolean adminOriginGuardReady = false;

    @Override
    public void load() {
        // WebView calls must run on the UI thread, so the bridge check and removal are posted
        // there rather than done inside load.
        getActivity().runOnUiThread(() -> {
            // The guard is armed only when the WebView supports web message listeners and the
            // bridge is not in legacy mode; otherwise admin features stay disabled.
            if (!WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER
            ) || getBridge().getConfig().isUsingLegacyBridge()) {
                return;
            }
            getBridge().getWebView().removeJavascriptInterface("androidBridge");
            adminOriginGuardReady = true;
        });
    }

    private String adminOrigin() {
        String current = getBridge().getWebView().getUrl();
        if (
            !adminOriginGuardReady ||
            current == null
        ) {
            return null;
        }
        // Every rule below must pass: an https scheme, no user info, the default port or an
        // explicit 443, and a host present; for example, the same host on port 8443 is refused.
        Uri uri = Uri.parse(current);
        String host = uri.getHost();
        if (
            !"https".equals(uri.getScheme()) ||
            uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443) ||
            host == null
        ) {
            return null;
        }
        // Lowercasing with the ROOT locale makes host comparison independent of the device
        // language, so an upper-case host in the URL still matches.
        host = host.toLowerCase(Locale.ROOT);
        if (
            !host.equals("www.portal.example") &&
            !host.equals("portal.example")
        ) {
            return null;
        }
        return "https://" + host;
    }

    // Shared gate for the key and signing calls; it rejects the call itself with a specific code
    // and returns false, so callers only need to return.
    private boolean adminAvailable(PluginCall call) {
        if (adminOrigin() == null) {
            call.reject(
                "仅可在 RallaVel 官方页面验证后台身份",
                "ADMIN_AUTH_ORIGIN"
            );
            return false;
        }
        // setAllowedAuthenticators and the KeyGenParameterSpec call that allows a biometric or
        // device credential are both Android 11 APIs, so older systems are refused here and sent
        // to the password route.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject(
                "本机验证需要 Android 11 或更新系统，请使用后台密码",
                "ADMIN_AUTH_UNAVAILABLE"
            );
            return false;
        }
        BiometricManager manager =
            getContext().getSystemService(BiometricManager.class);
        // Checks the same authenticator mix that the key and the prompt use, so a device with
        // neither a strong biometric nor a lock screen fails here rather than at the prompt.
        if (
            manager == null ||
            manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            ) != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            call.reject(
                "请启用系统生物识别或锁屏密码，也可使用后台密码",
                "ADMIN_AUTH_UNAVAILABLE"
            );
            return false;
        }
        return true;
    }

    // Opens the Android keystore and returns it once the admin key passes every protection check;
    // with create false a missing key throws, so signing never creates a key the server has not
    // registered.
    private KeyStore adminKeyStore(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ADMIN_KEY_ALIAS)) {
            if (!create) throw new KeyStoreException("Admin key missing");
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            );
            // A timeout of 0 requires user authentication for every single use of the key, which
            // is why signAdminChallenge must route the Signature object through BiometricPrompt.
            generator.initialize(
                new KeyGenParameterSpec.Builder(
                    ADMIN_KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(
                        new ECGenParameterSpec("secp256r1")
                    )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                            | KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                .build()
            );
            generator.generateKeyPair();
        }
        // The checks below run on every call, including for a key that already existed under this
        // alias, so a key made with weaker settings is refused rather than used.
        PrivateKey key = (PrivateKey) ks.getKey(ADMIN_KEY_ALIAS, null);
        KeyFactory factory = KeyFactory.getInstance(
            key.getAlgorithm(),
            "AndroidKeyStore"
        );
        KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
        // The validity duration must be 0 or -1 (per-use authentication); a positive time window,
        // a different authenticator mix, or a key outside secure hardware all cause an exception.
        if (
            !info.isUserAuthenticationRequired()
            || info.getUserAuthenticationValidityDurationSeconds() > 0
            || info.getUserAuthenticationValidityDurationSeconds() < -1
            || info.getUserAuthenticationType()
                != (KeyProperties.AUTH_BIOMETRIC_STRONG
                    | KeyProperties.AUTH_DEVICE_CREDENTIAL)
            || !info.isInsideSecureHardware()
            || !info.isUserAuthenticationRequirementEnforcedBySecureHardware()
        ) {
            throw new KeyStoreException(
                "Protected admin signing key unavailable"
            );
        }
        return ks;
    }

    // URL-safe base64 without padding or line breaks; the same form is used for the public key,
    // the signature and the canonical check in adminDecodeChallenge.
    private String adminEncode(byte[] bytes) {
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    // Returns the challenge bytes, or null for any input outside the rules; null covers a missing
    // value, characters outside the URL-safe alphabet, a length that base64 cannot decode, and
    // sizes out of range.
    private byte[] adminDecodeChallenge(String value) {
        if (
            value == null ||
            value.length() > 4096 ||
            !value.matches("^[A-Za-z0-9_-]+$")
        ) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(
                value,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
            );
            // The minimum of 32 bytes encodes to 43 characters; re-encoding and comparing refuses
            // non-canonical strings whose unused trailing bits are not zero, so every byte string
            // has exactly one accepted spelling.
            if (
                bytes.length < 32 ||
                bytes.length > 3072 ||
                !adminEncode(bytes).equals(value)
            ) {
                return null;
            }
            return bytes;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // The key id is the lowercase hex SHA-256 of the DER SubjectPublicKeyInfo; 32 digest bytes
    // give 64 characters, hence the builder capacity.
    private String adminKeyId(byte[] spki) throws Exception {
        byte[] digest = MessageDigest
            .getInstance("SHA-256")
            .digest(spki);
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest) {
            // Masking with 0xff stops sign extension, so a byte of -1 is written as "ff" rather
            // than a longer negative form.
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
    }

    @PluginMethod
    public void getAdminAuthKey(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!adminAvailable(call)) return;
            // Refused while a signing prompt is open, so the key is never created or read in the
            // middle of a signature.
            if (adminSignCall != null) {
                call.reject(
                    "已有后台身份验证正在进行",
                    "ADMIN_AUTH_BUSY"
                );
                return;
            }
            try {
                KeyStore ks = adminKeyStore(true);
                // The public key is read from the certificate the keystore keeps for the alias,
                // because the private key object cannot be exported.
                PublicKey publicKey = ks
                    .getCertificate(ADMIN_KEY_ALIAS)
                    .getPublicKey();
                byte[] spki = publicKey.getEncoded();
                JSObject result = new JSObject();
                result.put("keyId", adminKeyId(spki));
                result.put("publicKey", adminEncode(spki));
                result.put("algorithm", "ES256");
                result.put("signatureFormat", "der");
                result.put("userVerification", "required");
                call.resolve(result);
            } catch (Exception ex) {
                call.reject(
                    "本机安全签名不可用，请使用后台密码",
                    "ADMIN_AUTH_UNAVAILABLE"
                );
            }
        });
    }

    @PluginMethod
    public void signAdminChallenge(PluginCall call) {
        // The challenge is validated before moving to the UI thread, so a malformed challenge is
        // rejected without opening the keystore or any prompt.
        byte[] challenge = adminDecodeChallenge(call.getString("challenge", ""));
        if (challenge == null) {
            call.reject(
                "后台验证请求无效",
                "ADMIN_AUTH_INVALID_CHALLENGE"
            );
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!adminAvailable(call)) return;
            if (adminSignCall != null) {
                call.reject(
                    "已有后台身份验证正在进行",
                    "ADMIN_AUTH_BUSY"
                );
                return;
            }
            // The origin is captured before the prompt and compared again on success, so a
            // signature is returned only if the same allowed page is still loaded.
            String origin = adminOrigin();
            try {
                KeyStore ks = adminKeyStore(false);
                PublicKey publicKey = ks
                    .getCertificate(ADMIN_KEY_ALIAS)
                    .getPublicKey();
                String kid = adminKeyId(publicKey.getEncoded());
                // The Signature is initialized before the prompt; because the key needs per-use
                // authentication, update and sign only work after this exact object has come back
                // through the CryptoObject.
                Signature operation = Signature.getInstance("SHA256withECDSA");
                operation.initSign(
                    (PrivateKey) ks.getKey(ADMIN_KEY_ALIAS, null)
                );
                // The call is registered only just before the prompt, so failures before this
                // point leave adminSignCall null and are rejected directly in the outer catch.
                adminSignCall = call;
                adminCancellation = new CancellationSignal();
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(
                    getActivity()
                )
                    .setTitle("验证后台登录身份")
                    .setSubtitle("使用面容、指纹或设备密码")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                    .setConfirmationRequired(true);
                BiometricPrompt prompt = builder.build();
                prompt.authenticate(
                    new BiometricPrompt.CryptoObject(operation),
                    adminCancellation,
                    getActivity().getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result
                        ) {
                            if (adminSignCall != call) return;
                            if (!origin.equals(adminOrigin())) {
                                rejectAdminSign(
                                    "验证页面已改变，请重新登录",
                                    "ADMIN_AUTH_CANCELLED"
                                );
                                return;
                            }
                            try {
                                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                                // Signs only if the object returned by the prompt is the one
                                // created above, since only that instance was unlocked by this
                                // authentication.
                                if (
                                    cryptoObject == null ||
                                    cryptoObject.getSignature() != operation
                                ) {
                                    throw new SignatureException(
                                        "Signing operation missing"
                                    );
                                }
                                operation.update(challenge);
                                byte[] signature = operation.sign();
                                // State is cleared before resolving, so a later shouldOverrideLoad
                                // or destroy finds nothing pending and does not reject an answered
                                // call.
                                adminSignCall = null;
                                adminCancellation = null;
                                JSObject output = new JSObject();
                                output.put("keyId", kid);
                                output.put("signature", adminEncode(signature));
                                call.resolve(output);
                            } catch (Exception ex) {
                                rejectAdminSign(
                                    "后台本机验证失败，请使用后台密码",
                                    "ADMIN_AUTH_FAILED"
                                );
                            }
                        }

                        @Override
                        public void onAuthenticationError(
                            int error,
                            CharSequence message
                        ) {
                            // Both cancel codes map to ADMIN_AUTH_CANCELLED; every other error,
                            // such as lockout, maps to ADMIN_AUTH_FAILED.
                            if (adminSignCall != call) return;
                            boolean cancelled =
                                error
                                    == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                || error
                                    == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
                            rejectAdminSign(
                                cancelled
                                    ? "后台身份验证已取消"
                                    : "后台本机验证未完成，请使用后台密码",
                                cancelled
                                    ? "ADMIN_AUTH_CANCELLED"
                                    : "ADMIN_AUTH_FAILED"
                            );
                        }
                    }
                );
            } catch (Exception ex) {
                // If the failure came after registration, rejectAdminSign also cancels the prompt
                // and clears state; otherwise nothing was registered and only the call is
                // rejected.
                if (adminSignCall == call) {
                    rejectAdminSign(
                        "后台本机验证不可用，请使用后台密码",
                        "ADMIN_AUTH_FAILED"
                    );
                } else {
                    call.reject(
                        "后台本机验证不可用，请重新验证验证码或使用后台密码",
                        "ADMIN_AUTH_FAILED"
                    );
                }
            }
        });
    }

    @PluginMethod
    public void clearAdminAuthKey(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (adminOrigin() == null) {
                call.reject("仅可在 RallaVel 官方页面管理后台身份", "ADMIN_AUTH_ORIGIN");
                return;
            }
            if (adminSignCall != null) {
                call.reject("请先结束后台身份验证", "ADMIN_AUTH_BUSY");
                return;
            }
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(ADMIN_KEY_ALIAS);
                call.resolve();
            } catch (Exception ex) {
                call.reject("无法清除后台本机验证密钥", "ADMIN_AUTH_FAILED");
            }
        });
    }

    // Reads and clears both fields before acting, so a callback triggered by cancel finds
    // adminSignCall null and returns early; with nothing pending it does nothing.
    private void rejectAdminSign(String message, String code) {
        PluginCall call = adminSignCall;
        CancellationSignal cancellation = adminCancellation;
        adminSignCall = null;
        adminCancellation = null;
        if (cancellation != null) cancellation.cancel();
        if (call != null) call.reject(message, code);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri requestUrl) {
        rejectAdminSign(
            "验证页面已改变，请重新登录",
            "ADMIN_AUTH_CANCELLED"
        );
        return null;
    }

    @PluginMethod
    public synchronized void authenticate(PluginCall call) {
        // Without the phone-state permission the call is parked, and phoneStatePermissionCallback
        // resumes it once the user answers.
        if (getPermissionState("phoneState") != PermissionState.GRANTED) {
            requestPermissionForAlias(
                "phoneState",
                call,
                "phoneStatePermissionCallback"
            );
            return;
        }
        beginAuthentication(call);
    }

    @PluginMethod
    public void storeDeviceToken(PluginCall call) {
        String token = call.getString("token", "").trim();
        if (token.length() < 40) {
            call.reject("设备令牌无效", "INVALID_DEVICE_TOKEN");
            return;
        }
        getContext()
            .getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(DEVICE_TOKEN_KEY, token)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void loadDeviceToken(PluginCall call) {
        // Resolves with an empty string when no token is stored, so the caller never has to handle
        // a missing field.
        String token = getContext()
            .getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
            .getString(DEVICE_TOKEN_KEY, "");
        JSObject result = new JSObject();
        result.put("token", token == null ? "" : token);
        call.resolve(result);
    }

    @PluginMethod
    public void clearDeviceToken(PluginCall call) {
        getContext()
            .getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(DEVICE_TOKEN_KEY)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void authenticateDevice(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(
                    getActivity()
                )
                    .setTitle("验证本机身份")
                    .setSubtitle("使用指纹、面容或设备解锁方式进入 RallaVel");
                // On Android 10 only setDeviceCredentialAllowed is available; from Android 11 the
                // allowed authenticators are set the same way as in the admin flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    );
                } else {
                    builder.setDeviceCredentialAllowed(true);
                }
                BiometricPrompt prompt = builder.build();
                // The CancellationSignal is not kept, so this prompt can only end through the user
                // or the system, never from this plugin.
                prompt.authenticate(
                    new CancellationSignal(),
                    getActivity().getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result
                        ) {
                            call.resolve();
                        }

                        @Override
                        public void onAuthenticationError(
                            int errorCode,
                            CharSequence errString
                        ) {
                            call.reject(
                                errString == null
                                    ? "本机身份验证未完成"
                                    : errString.toString(),
                                "DEVICE_AUTH_FAILED"
                            );
                        }
                    }
                );
                return;
            }

            // Before Android 10 the system confirm-credential screen is used instead, and its
            // result arrives in deviceCredentialResult.
            KeyguardManager keyguardManager = (KeyguardManager) getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguardManager == null
                ? null
                : keyguardManager.createConfirmDeviceCredentialIntent(
                    "验证本机身份",
                    "使用设备图案、PIN 或密码进入 RallaVel"
                );
            // The keyguard returns no intent when no secure lock screen is set up, so the user is
            // asked to set one up first.
            if (intent == null) {
                call.reject("请先在系统设置中启用屏幕锁定", "DEVICE_AUTH_UNAVAILABLE");
                return;
            }
            startActivityForResult(call, intent, "deviceCredentialResult");
        });
    }

    @ActivityCallback
    private void deviceCredentialResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call could not be found, and there is nothing to answer.
        if (call == null) return;
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            call.resolve();
            return;
        }
        call.reject("本机身份验证已取消", "DEVICE_AUTH_CANCELLED");
    }

    @PermissionCallback
    private void phoneStatePermissionCallback(PluginCall call) {
        if (getPermissionState("phoneState") != PermissionState.GRANTED) {
            call.reject(
                "需要电话权限以识别当前移动网络并完成本机号码认证",
                "PHONE_PERMISSION_REQUIRED"
            );
            return;
        }
        beginAuthentication(call);
    }

    // Validates input, claims the single pending slot, then starts the SDK on the UI thread; from
    // here on every outcome arrives through the callback from buildCallback.
    private synchronized void beginAuthentication(PluginCall call) {
        String authToken = call.getString("authToken", "").trim();
        String schemeCode = call.getString("schemeCode", "").trim();
        String sceneId = call.getString("sceneId", "100001").trim();
        // Every non-digit is dropped, so "(555) 010-2030" becomes "5550102030"; the result is
        // handed to the SDK through onGetPhoneNumberForVerification.
        String phoneNumber = call
            .getString("phoneNumber", "")
            .replaceAll("[^0-9]", "");
        if (authToken.isEmpty() || schemeCode.isEmpty()) {
            call.reject("认证参数不完整", "INVALID_INPUT");
            return;
        }
        // The input check runs before this busy check, so a malformed call is refused even while
        // another check is in progress.
        if (pendingCall != null) {
            call.reject("已有手机号认证正在进行", "AUTH_IN_PROGRESS");
            return;
        }
        pendingCall = call;
        currentAuthToken = authToken;
        currentSceneId = sceneId.isEmpty() ? "100001" : sceneId;
        suppliedPhoneNumber = phoneNumber;
        // The flag is reset for each new check, since the previous check's resolve or reject left
        // it true.
        resultDelivered = false;

        getActivity().runOnUiThread(() -> {
            try {
                AlicomFusionBusiness.useSDKSupplyUMSDK(
                    true,
                    "fusionauth"
                );
                AlicomFusionLog.setLogEnable(false);
                fusionBusiness = new AlicomFusionBusiness();
                AlicomFusionAuthToken token = new AlicomFusionAuthToken();
                token.setAuthToken(currentAuthToken);
                fusionBusiness.initWithToken(
                    getContext().getApplicationContext(),
                    schemeCode,
                    token
                );
                // The callback is attached right after initialization; init failures land in the
                // catch and free the pending slot through rejectPending.
                fusionBusiness.setAlicomFusionAuthCallBack(buildCallback());
            } catch (Throwable throwable) {
                Log.e(TAG, "Fusion authentication SDK initialization failed", throwable);
                rejectPending("认证组件初始化失败", "SDK_INIT_FAILED");
            }
        });
    }

    private AlicomFusionAuthCallBack buildCallback() {
        return new AlicomFusionAuthCallBack() {
            @Override
            public AlicomFusionAuthToken onSDKTokenUpdate() {
                AlicomFusionAuthToken token = new AlicomFusionAuthToken();
                token.setAuthToken(currentAuthToken);
                return token;
            }

            @Override
            public void onSDKTokenAuthSuccess() {
                getActivity().runOnUiThread(() -> {
                    try {
                        // Both checks skip starting the scene if the check was already settled or
                        // cleaned up before this posted task ran.
                        if (fusionBusiness != null && pendingCall != null) {
                            fusionBusiness.startSceneWithTemplateId(
                                getActivity(),
                                currentSceneId
                            );
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Fusion authentication scene failed to open", throwable);
                        rejectPending("无法打开手机号认证页面", "SCENE_START_FAILED");
                    }
                });
            }

            @Override
            public void onSDKTokenAuthFailure(
                AlicomFusionAuthToken token,
                AlicomFusionEvent event
            ) {
                rejectPending(message(event, "认证凭证校验失败"), "TOKEN_AUTH_FAILED");
            }

            @Override
            public void onVerifySuccess(
                String featureToken,
                String nodeName,
                AlicomFusionEvent event
            ) {
                JSObject result = new JSObject();
                result.put("verifyToken", featureToken);
                result.put("nodeName", nodeName == null ? "" : nodeName);
                resolvePending(result);
            }

            @Override
            public void onVerifyFailed(
                AlicomFusionEvent event,
                String requestToken
            ) {
                getActivity().runOnUiThread(() -> {
                    if (fusionBusiness != null && pendingCall != null) {
                        fusionBusiness.continueSceneWithTemplateId(
                            currentSceneId,
                            false
                        );
                    }
                });
            }

            @Override
            public void onTemplateFinish(AlicomFusionEvent event) {
                // Acts only if no success or rejection has been delivered yet, turning a silent
                // close of the template into AUTH_NOT_COMPLETED.
                if (!resultDelivered && pendingCall != null) {
                    rejectPending(
                        message(event, "手机号认证未完成"),
                        "AUTH_NOT_COMPLETED"
                    );
                }
            }

            @Override
            public String onGetPhoneNumberForVerification(
                String scene,
                AlicomFusionEvent event
            ) {
                return suppliedPhoneNumber;
            }

            @Override
            public void onAuthEvent(AlicomFusionEvent event) {
            }

            @Override
            public void onVerifyInterrupt(AlicomFusionEvent event) {
                rejectPending(
                    message(event, "手机号认证已取消"),
                    "AUTH_INTERRUPTED"
                );
            }

            @Override
            public void onHalfWayVerifySuccess(
                String featureToken,
                String nodeName,
                AlicomFusionEvent event,
                HalfWayVerifyResult result
            ) {
                // Half-way nodes are always refused: the SDK is told the node failed and the
                // caller gets UNSUPPORTED_AUTH_NODE.
                result.verifyResult(false);
                rejectPending(
                    "当前认证方案包含未启用的风控节点",
                    "UNSUPPORTED_AUTH_NODE"
                );
            }
        };
    }

    // Uses the SDK's error text only when it has visible characters; a null event, a null message
    // or whitespace all fall back to the fixed text.
    private String message(AlicomFusionEvent event, String fallback) {
        return event != null && event.getErrorMsg() != null && !event.getErrorMsg().trim().isEmpty()
            ? event.getErrorMsg()
            : fallback;
    }

    // Does not check resultDelivered; once pendingCall has been taken, a second success has no
    // call left to resolve.
    private synchronized void resolvePending(JSObject result) {
        resultDelivered = true;
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) call.resolve(result);
        cleanup();
    }

    // After the first rejection or resolution, later calls return at once and do not run cleanup
    // again.
    private synchronized void rejectPending(String message, String code) {
        if (resultDelivered) return;
        resultDelivered = true;
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) call.reject(message, code);
        cleanup();
    }

    // Runs after the result has been sent. The finished check's SDK session and secrets are taken
    // at once, so a check that starts before the UI thread gets to the posted task keeps its own;
    // there the scene is stopped and the session ended, and failures are ignored.
    private void cleanup() {
        AlicomFusionBusiness business = fusionBusiness;
        String sceneId = currentSceneId;
        fusionBusiness = null;
        currentAuthToken = "";
        suppliedPhoneNumber = "";
        getActivity().runOnUiThread(() -> {
            if (business != null) {
                try {
                    business.stopSceneWithTemplateId(sceneId);
                } catch (Exception ignored) {}
                try {
                    business.destory();
                } catch (Exception ignored) {}
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Both flows are settled before the base class tears down, so no web caller is left
        // waiting for an answer.
        rejectAdminSign("验证页面已关闭", "ADMIN_AUTH_CANCELLED");
        rejectPending("认证页面已关闭", "AUTH_CLOSED");
        super.handleOnDestroy();
    }
}
