/*
 * Starts a FingerprintManager authentication and forwards each of its four callback results to a
 * FingerprintListener. setListener must be called before authenticate, because every callback
 * calls the listener directly.
 */
package com.ixroren.android.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

@TargetApi(23)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;
    private FingerprintListener listener;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();
        // Without USE_FINGERPRINT permission the method returns and no callback ever fires; the
        // signal exists anyway, so cancel stays harmless.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    /** Stops listening for a finger; authenticate listens again. */
    public void cancel() {
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // An error ends the session, while onFailed means an unrecognized finger and the sensor
        // keeps listening.
        listener.onError(errString);
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        listener.onHelp(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }
}
