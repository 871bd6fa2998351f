/*
 * Declares biometric authentication: both overloads take a CancellationSignal and a
 * BiometricPromptManager callback, and the longer one adds allowDeviceCredential and
 * setConformation flags.
 */
package io.dcloud.component.common.finger;

import android.os.CancellationSignal;

public interface IBiometricPrompt {
    void authenticate(final CancellationSignal cancel, BiometricPromptManager.OnBiometricIdentifyCallback callback);

    void authenticate(boolean allowDeviceCredential, boolean setConformation, final CancellationSignal cancel, final BiometricPromptManager.OnBiometricIdentifyCallback callback);
}
