/*
 * Stand-in for the system's biometric prompt (Robolectric's own prompt shadow hands back no
 * CryptoObject). authenticate keeps the session; a driver answers it: a success hands back the
 * CryptoObject that was passed in, a cancel or an error reaches onAuthenticationError. Cancelling
 * the CancellationSignal closes the session.
 */
package app.rallavel.mobile.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
    private static Session current;

    private static final class Session {
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;

        Session(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
        }
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        Session session = new Session(crypto, executor, callback);
        current = session;
        cancel.setOnCancelListener(() -> { if (current == session) current = null; });
    }

    public static boolean isShowing() {
        return current != null;
    }

    /** Answers the open prompt: "ok", "cancel" or "error"; false when none is open. */
    public static boolean answer(String answer) {
        Session session = current;
        if (session == null) return false;
        current = null;
        if ("ok".equals(answer)) {
            BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                session.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
            session.executor.execute(() -> session.callback.onAuthenticationSucceeded(result));
        } else if ("cancel".equals(answer)) {
            session.executor.execute(() -> session.callback.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
        } else {
            session.executor.execute(() -> session.callback.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts"));
        }
        return true;
    }
}
