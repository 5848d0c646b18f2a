/*
 * Stand-in for the device's biometric prompt: a Robolectric shadow of
 * android.hardware.biometrics.BiometricPrompt that replaces Robolectric's own, which drops the
 * CryptoObject. Registered for every Robolectric run in robolectric.properties. A test, acting as
 * the user, makes the prompt that is showing succeed (handing back the CryptoObject it was given,
 * as the sensor unlocks it) or end with an error; cancelling the prompt's signal withdraws it.
 */
package com.ralnolin.flowline.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class BiometricSensor {
    private static Session session;

    private record Session(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {}

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        Session shown = new Session(crypto, executor, callback);
        session = shown;
        signal.setOnCancelListener(() -> {
            if (session == shown) session = null;
        });
    }

    public static boolean showing() {
        return session != null;
    }

    /** The user's biometric matches: the prompt answers with its CryptoObject. */
    public static void succeed() {
        Session shown = take();
        shown.executor.execute(() -> shown.callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(shown.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The prompt ends with a BiometricPrompt error code, such as BIOMETRIC_ERROR_USER_CANCELED. */
    public static void fail(int errorCode) {
        Session shown = take();
        shown.executor.execute(() -> shown.callback.onAuthenticationError(errorCode, "error " + errorCode));
    }

    private static Session take() {
        Session shown = session;
        if (shown == null) throw new IllegalStateException("no biometric prompt is showing");
        session = null;
        return shown;
    }
}
