/*
 * Binds each control once in onCreate to a preference key and writes that key at once on every
 * change. The text rows are redrawn from stored values in onResume, after folder picks or resets,
 * and when the sync target dialog reports back. Lock and integration live in the file shared with
 * EnterPinActivity; sync and folder settings use a plain file whose flags are the strings "1" and
 * "0". Turning the lock on is a round trip through EnterPinActivity.
 */
package com.ixroren.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixroren.android.AccountInfo;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.R;
import com.ixroren.android.fragment.MediaSyncStatusDialog;
import com.ixroren.android.fragment.MediaSyncTargetDialog;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.OfflineSyncUtils;

/**
 * The app's settings: PIN lock, document integration while locked, media sync (on/off, Wi-Fi only,
 * target server, camera folder, status), automatic offline sync and the downloads folder. It needs
 * no session: everything is read from and written to the preference files.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final int REQUEST_SET_PIN = 1;

    private SharedPreferences prefs;
    private PreferenceStore lockPrefs;
    private Switch pinLockSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences("Wexfgearq", MODE_PRIVATE);
        lockPrefs = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));

        findViewById(R.id.settings_close).setOnClickListener(v -> finish());

        pinLockSwitch = findViewById(R.id.settings_pin_lock);
        pinLockSwitch.setChecked(lockPrefs.getBoolean("IS_LOCKED", false));
        pinLockSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Calling setChecked from code fires this listener too. When the new state already
            // matches the stored flag, as after the reset below or on return from the PIN screen,
            // nothing is written or started.
            if (checked == lockPrefs.getBoolean("IS_LOCKED", false)) {
                return;
            }
            if (checked) {
                // The lock turns on only once a PIN has been chosen.
                pinLockSwitch.setChecked(false);
                // EnterPinActivity stores IS_LOCKED only after two matching entries, and
                // onActivityResult then sets the switch from that flag.
                startActivityForResult(EnterPinActivity.createIntent(this, true), REQUEST_SET_PIN);
            } else {
                // The hash is cleared along with the flag, so turning the lock back on always
                // means choosing a new PIN.
                lockPrefs.edit().putBoolean("IS_LOCKED", false).remove("PIN_HASH").apply();
            }
        });

        Switch integrationSwitch = findViewById(R.id.settings_integration);
        // Defaults to true, so integration is allowed until it is switched off.
        integrationSwitch.setChecked(lockPrefs.getBoolean("INTEGRATION_ALLOWED", true));
        integrationSwitch.setOnCheckedChangeListener((button, checked) ->
                lockPrefs.edit().putBoolean("INTEGRATION_ALLOWED", checked).apply());

        Switch mediaSyncSwitch = findViewById(R.id.settings_media_sync_enabled);
        // Initial states are read through FileCloudUtils and OfflineSyncUtils, but changes are
        // written here directly as "1" or "0".
        mediaSyncSwitch.setChecked(FileCloudUtils.isMediaSyncEnabled(this));
        mediaSyncSwitch.setOnCheckedChangeListener((button, checked) -> {
            // apply() updates the in-memory values at once, so sync starts or stops with the new
            // flag already readable.
            prefs.edit().putString("MEDIA_SYNC_ENABLED", checked ? "1" : "0").apply();
            if (checked) {
                FileCloudUtils.startMediaSync();
            } else {
                FileCloudUtils.stopMediaSync();
            }
        });

        Switch wifiOnlySwitch = findViewById(R.id.settings_media_sync_wifi_only);
        wifiOnlySwitch.setChecked(FileCloudUtils.isMediaSyncWifiOnly(this));
        wifiOnlySwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putString("MEDIA_SYNC_WIFI_ONLY", checked ? "1" : "0").apply());

        findViewById(R.id.settings_media_sync_target_row).setOnClickListener(v ->
                new MediaSyncTargetDialog().show(getFragmentManager(), "MediaSyncTargetDialog"));
        findViewById(R.id.settings_media_sync_status_row).setOnClickListener(v ->
                new MediaSyncStatusDialog().show(getFragmentManager(), "MediaSyncStatusDialog"));
        bindFolderRow(R.id.settings_camera_folder_row, R.id.settings_camera_folder_reset, "MEDIA_SYNC_CAMERA_FOLDER");

        Switch offlineAutoSyncSwitch = findViewById(R.id.settings_offline_auto_sync);
        offlineAutoSyncSwitch.setChecked(OfflineSyncUtils.isAutoSyncEnabled(this));
        offlineAutoSyncSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putString("OFFLINE_SYNC_AUTO", checked ? "1" : "0").apply());

        bindFolderRow(R.id.settings_downloads_folder_row, R.id.settings_downloads_folder_reset, "GLOBAL_DOWNLOADS_FOLDER");
    }

    /** A folder row: picks the folder stored under key; its reset button removes it. */
    private void bindFolderRow(int rowId, int resetId, String key) {
        // Both the pick and the reset redraw the rows at once instead of waiting for onResume.
        findViewById(rowId).setOnClickListener(v ->
                FileCloudUtils.showFolderPicker(this, path -> {
                    prefs.edit().putString(key, path).apply();
                    showValues();
                }));
        findViewById(resetId).setOnClickListener(v -> {
            // The key is removed rather than set to an empty string. showValues treats both the
            // same way and shows the default label.
            prefs.edit().remove(key).apply();
            showValues();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showValues();
    }

    /**
     * Called by MediaSyncTargetDialog once the user picked the server that receives media uploads.
     */
    public void onMediaSyncTargetSelected() {
        showValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PIN) {
            // Runs for any result, including a cancelled PIN setup, and leaves the switch checked
            // only if EnterPinActivity stored the flag.
            pinLockSwitch.setChecked(lockPrefs.getBoolean("IS_LOCKED", false));
        }
    }

    private void showValues() {
        // A null target shows the none label. Otherwise an AccountInfo built from the stored value
        // supplies the text shown as "account @ server".
        String target = FileCloudUtils.getMediaSyncTarget(this);
        if (target == null) {
            ((TextView) findViewById(R.id.settings_media_sync_target)).setText(R.string.settings_screen_none);
        } else {
            AccountInfo account = new AccountInfo(target);
            ((TextView) findViewById(R.id.settings_media_sync_target)).setText(account.getAccount() + " @ " + account.getServer());
        }
        ((TextView) findViewById(R.id.settings_media_sync_last_upload)).setText(
                getString(R.string.settings_screen_last_upload, FileCloudUtils.getMediaSyncLastUpload(this)));

        // An unset folder and a stored empty string read the same way: both show the default
        // camera folder label.
        String cameraFolder = prefs.getString("MEDIA_SYNC_CAMERA_FOLDER", "");
        ((TextView) findViewById(R.id.settings_camera_folder)).setText(FileUtils.isNullOrEmpty(cameraFolder)
                ? getString(R.string.settings_screen_camera_folder_default) : cameraFolder);

        // With no downloads folder stored, the row says the user is asked on every download.
        String downloadsFolder = prefs.getString("GLOBAL_DOWNLOADS_FOLDER", "");
        ((TextView) findViewById(R.id.settings_downloads_folder)).setText(FileUtils.isNullOrEmpty(downloadsFolder)
                ? getString(R.string.settings_screen_ask_every_time) : downloadsFolder);
    }
}
