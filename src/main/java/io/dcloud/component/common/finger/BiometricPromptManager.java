/*
 * Chooses one IBiometricPrompt at construction by SDK level: Api28 builds the system
 * BiometricPrompt, Api23 drives FingerprintManager directly, and below Android 6 there is none.
 * Callers check isBiometricPromptEnable first, which is false when there is no prompt, and then
 * call authenticate. Each authenticate call stores a fresh CancellationSignal, which
 * dismissAuthenticate cancels. Both implementations map their framework callbacks onto
 * OnBiometricIdentifyCallback and turn cancel errors into onCancel.
 */
package io.dcloud.component.common.finger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * Unlock by fingerprint or other biometrics: the system prompt on Android 9 and up, whose negative
 * button means "use the PIN instead"; the fingerprint sensor alone, with no dialog, on Android 6-8.
 */
public class BiometricPromptManager {
    private final Activity activity;
    private final IBiometricPrompt prompt;
    /**
     * Replaced on every authenticate call, because a CancellationSignal stays cancelled once
     * cancelled.
     */
    private CancellationSignal cancelSignal;

    /**
     * Results from either path; one onSucceeded overload exists per path, since the two framework
     * result types differ.
     */
    public interface OnBiometricIdentifyCallback {
        /**
         * Only the Api28 negative button calls this.
         */
        void onUsePassword();

        void onSucceeded(BiometricPrompt.AuthenticationResult result);

        void onSucceeded(FingerprintManager.AuthenticationResult result);

        /**
         * A read that did not match; the framework keeps listening, so more results can follow.
         */
        void onFailed();

        /**
         * Any error other than a cancel, with the framework's code and text.
         */
        void onError(int code, String reason);

        /**
         * A cancel by the system, by dismissAuthenticate, or on Api28 by the user.
         */
        void onCancel();
    }

    public static BiometricPromptManager from(Activity activity, String title, String negativeText) {
        return new BiometricPromptManager(activity, title, negativeText);
    }

    private BiometricPromptManager(Activity activity, String title, String negativeText) {
        this.activity = activity;
        // P is API 28 and M is API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            prompt = new Api28(activity, title, negativeText);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            prompt = new Api23(activity.getSystemService(FingerprintManager.class));
        } else {
            prompt = null;
        }
    }

    /**
     * True when the phone has a secure lock screen and biometrics (a fingerprint before Android 10)
     * enrolled.
     */
    @SuppressWarnings("deprecation")
    public boolean isBiometricPromptEnable() {
        // Android 5 and below have no prompt.
        if (prompt == null) return false;
        KeyguardManager km = activity.getSystemService(KeyguardManager.class);
        // Without a secure lock screen, false is returned even when fingerprints are enrolled.
        if (km == null || !km.isKeyguardSecure()) return false;
        // BiometricManager exists only from API 29; below it only fingerprints are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager bm = activity.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    public void authenticate(OnBiometricIdentifyCallback callback) {
        // A fresh signal, so a prompt dismissed earlier does not cancel this one at once.
        cancelSignal = new CancellationSignal();
        prompt.authenticate(cancelSignal, callback);
    }

    /**
     * Stops a running authentication, closing the prompt.
     */
    public void dismissAuthenticate() {
        // Does nothing when authentication never started or is already cancelled.
        if (cancelSignal != null && !cancelSignal.isCanceled()) cancelSignal.cancel();
    }

    private static class Api28 implements IBiometricPrompt {
        private final Activity activity;
        private final String title;
        private final String negativeText;

        Api28(Activity activity, String title, String negativeText) {
            this.activity = activity;
            this.title = title;
            this.negativeText = negativeText;
        }

        @Override
        public void authenticate(CancellationSignal cancel, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
            // Without the device credential the negative button is set, which leads to
            // onUsePassword.
            authenticate(false, false, cancel, callback);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void authenticate(boolean allowDeviceCredential, boolean setConformation, CancellationSignal cancel,
                                 BiometricPromptManager.OnBiometricIdentifyCallback callback) {
            // The main executor delivers every callback on the UI thread.
            Executor executor = activity.getMainExecutor();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // These setters exist only from API 29, so on API 28 both flags leave the builder
                // unchanged.
                builder.setConfirmationRequired(setConformation).setDeviceCredentialAllowed(allowDeviceCredential);
            }
            // The system rejects a negative button together with the device-credential option.
            if (!allowDeviceCredential) {
                builder.setNegativeButton(negativeText, executor, (dialog, which) -> callback.onUsePassword());
            }
            builder.build().authenticate(cancel, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    callback.onSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onFailed();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence reason) {
                    // CANCELED comes from the signal or the system, and USER_CANCELED from the
                    // user closing the prompt; both report onCancel.
                    if (code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                        callback.onCancel();
                    } else {
                        // String.valueOf turns a null reason into the text "null".
                        callback.onError(code, String.valueOf(reason));
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private static class Api23 implements IBiometricPrompt {
        private final FingerprintManager manager;

        Api23(FingerprintManager manager) {
            this.manager = manager;
        }

        @Override
        public void authenticate(CancellationSignal cancel, BiometricPromptManager.OnBiometricIdentifyCallback callback) {
            // The null CryptoObject means no key is tied to the result, flags are 0, and the null
            // handler makes callbacks arrive on the main looper.
            manager.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    callback.onSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onFailed();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence reason) {
                    // Only this code counts as a cancel; other codes, such as a lockout, go to
                    // onError.
                    if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        callback.onCancel();
                    } else {
                        callback.onError(code, String.valueOf(reason));
                    }
                }
            }, null);
        }

        /**
         * No dialog here, so the two prompt options have nothing to change.
         */
        @Override
        public void authenticate(boolean allowDeviceCredential, boolean setConformation, CancellationSignal cancel,
                                 BiometricPromptManager.OnBiometricIdentifyCallback callback) {
            authenticate(cancel, callback);
        }
    }
}
