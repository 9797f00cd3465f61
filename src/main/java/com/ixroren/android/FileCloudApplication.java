/*
 * Sets up process-wide services when the app process starts. It plants the LogTree into Timber and
 * copies the content resolver, the files and cache directory paths and the version code into
 * AppState. On API 26 and newer it also registers a high-importance notification channel. Android
 * calls onCreate before any activity, service or receiver is created, so these AppState fields are
 * filled before those components run.
 */
package com.ixroren.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.ixroren.android.logging.LogTree;
import timber.log.Timber;

public class FileCloudApplication extends Application {

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelDescription = getString(R.string.app_name);
        // Notifications must name the id fc_default_channel to be posted to this channel; the app
        // name becomes the channel's user-visible name.
        NotificationChannel channel = new NotificationChannel("fc_default_channel", channelDescription, NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        channel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel.setLightColor(Color.BLUE);

        channel.enableVibration(true);
        // The pattern waits 100 ms and then vibrates for 100 ms.
        channel.setVibrationPattern(new long[]{100, 100});
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();


        // Planted first so that Timber calls made later in onCreate are logged.
        Timber.plant(new LogTree(this));


        AppState.getInstance().contentResolver = getContentResolver();
        AppState.getInstance().filesDirPath = getFilesDir().getPath();
        AppState.getInstance().cacheDirPath = getCacheDir().getPath();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, appVersion is left unset.
            AppState.getInstance().appVersion = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Create the notification channel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }


    }

}
