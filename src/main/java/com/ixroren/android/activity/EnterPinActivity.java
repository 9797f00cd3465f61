/*
 * Drives one PIN field through two flows chosen by the SET_PIN extra. Set mode asks twice,
 * compares the entries and stores the hash with the lock flag. Unlock mode hashes each entry and
 * compares it with the stored hash. Both flows end only through RESULT_OK and finish. In unlock
 * mode a fingerprint check runs alongside the field between onResume and onPause, and its
 * callbacks either report on the message line or unlock the same way a correct PIN does.
 */
package com.ixroren.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixroren.android.PreferenceStore;
import com.ixroren.android.R;
import com.ixroren.android.fingerprint.FingerprintAuthenticator;
import com.ixroren.android.fingerprint.FingerprintListener;
import com.ixroren.android.util.FileCloudUtils;

import java.security.NoSuchAlgorithmException;

/**
 * The app lock. With setPin the user chooses a PIN (typed twice), which turns the lock on; without
 * it the stored PIN (or a fingerprint) unlocks the app, and Back leaves the app instead of getting
 * past this screen.
 */
public class EnterPinActivity extends AppCompatActivity implements FingerprintListener {

    /**
     * Fixed at creation from the intent. It decides the title, whether fingerprint is used, what
     * Back does and what onPinEntered does.
     */
    private boolean setPin;
    /**
     * In set mode, the PIN typed the first time; null until then.
     */
    private String firstPin;
    private PreferenceStore prefs;
    private TextView titleView;
    private TextView messageView;
    private EditText pinInput;
    private FingerprintAuthenticator authenticator;

    /**
     * Callers get the intent from here, so the extra key always matches the one onCreate reads.
     */
    public static Intent createIntent(Context context, boolean setPin) {
        Intent intent = new Intent(context, EnterPinActivity.class);
        intent.putExtra("SET_PIN", setPin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pin);
        // This is the same preference file that SettingsActivity reads for IS_LOCKED and clears
        // PIN_HASH from.
        prefs = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        setPin = getIntent().getBooleanExtra("SET_PIN", false);

        titleView = findViewById(R.id.enter_pin_title);
        messageView = findViewById(R.id.enter_pin_message);
        pinInput = findViewById(R.id.enter_pin_input);
        Button okButton = findViewById(R.id.enter_pin_ok);

        titleView.setText(setPin ? R.string.pin_screen_set_title : R.string.pin_screen_enter_title);
        okButton.setOnClickListener(v -> onPinEntered());
        // The keyboard's Done action submits like the OK button. Other actions return false and
        // keep their default handling.
        pinInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPinEntered();
                return true;
            }
            return false;
        });
    }

    /** The sensor listens only while this screen is in front. */
    @Override
    protected void onResume() {
        super.onResume();
        if (!setPin) {
            startFingerprint();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when fingerprint was never started, as in set mode or when hardware, enrolment or
        // permission is missing.
        if (authenticator != null) {
            authenticator.cancel();
        }
    }

    private void onPinEntered() {
        String pin = pinInput.getText().toString();
        // The field is cleared before checking, so every attempt, right or wrong, starts empty.
        pinInput.setText("");
        // Length is the only format rule. For example, "123" is refused in both modes without
        // touching the stored hash or firstPin.
        if (pin.length() < 4) {
            messageView.setText(R.string.pin_screen_too_short);
            return;
        }

        if (!setPin) {
            // With no stored hash the default is null, and String.equals(null) is false, so every
            // PIN is refused.
            if (hash(pin).equals(prefs.getString("PIN_HASH", null))) {
                unlock();
            } else {
                messageView.setText(R.string.pin_screen_wrong);
            }
            return;
        }

        if (firstPin == null) {
            firstPin = pin;
            titleView.setText(R.string.pin_screen_confirm_title);
            messageView.setText("");
        } else if (!firstPin.equals(pin)) {
            firstPin = null;
            titleView.setText(R.string.pin_screen_set_title);
            messageView.setText(R.string.pin_screen_mismatch);
        } else {
            // Only a hash of the PIN is kept.
            prefs.edit().putString("PIN_HASH", hash(pin)).putBoolean("IS_LOCKED", true).apply();
            // RESULT_OK follows the single edit that stored hash and lock flag together, so the
            // caller can read IS_LOCKED as soon as it regains control.
            setResult(RESULT_OK);
            finish();
        }
    }

    private String hash(String pin) {
        try {
            return FileCloudUtils.sha1Hex(pin);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so a missing algorithm stops the screen
            // instead of comparing anything.
            throw new IllegalStateException(e);
        }
    }

    private void unlock() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Offered only where the device has an enrolled fingerprint and the permission is granted.
     */
    private void startFingerprint() {
        // FingerprintManager and USE_FINGERPRINT need API 23. On older devices, or without the
        // permission, only the PIN works.
        if (Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        authenticator = new FingerprintAuthenticator(this);
        authenticator.setListener(this);
        authenticator.authenticate(fingerprintManager, null);
        // The hint replaces any earlier message, such as a wrong-PIN note left from before the
        // screen was paused.
        messageView.setText(R.string.pin_screen_fingerprint_hint);
    }

    @Override
    public void onBackPressed() {
        // Back in set mode returns no RESULT_OK, so no lock is stored. In unlock mode the whole
        // task goes to the background and this screen stays on top of it.
        if (setPin) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onError(CharSequence errString) {
        messageView.setText(errString);
    }

    @Override
    public void onFailed() {
        messageView.setText(R.string.pin_screen_fingerprint_failed);
    }

    @Override
    public void onHelp(CharSequence helpString) {
        messageView.setText(helpString);
    }

    @Override
    public void onSuccess() {
        unlock();
    }
}
