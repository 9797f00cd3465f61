/*
 * Receives the results that FingerprintAuthenticator forwards, one method per callback.
 */
package com.ixroren.android.fingerprint;

public interface FingerprintListener {

    void onError(CharSequence errString);

    void onFailed();

    void onHelp(CharSequence helpString);

    void onSuccess();
}
