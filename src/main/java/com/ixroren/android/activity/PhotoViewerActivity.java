/*
 * Shows photos in a swipeable pager, starting at the index passed in the intent, with the current
 * item's name from AppState.fileItems in the title bar. Each resume either opens the PIN screen,
 * when a lock is set and the last pause was not in-app, or builds the pager at the current
 * position. The class also receives network results: a success opens the downloaded file with the
 * photo's parameters, and a failure shows a snackbar.
 */
package com.ixroren.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.AppState;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.adapter.PhotoPagerAdapter;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.network.HttpRequest;
import com.google.android.material.snackbar.Snackbar;

import java.net.CookieHandler;
import java.util.HashMap;

public class PhotoViewerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, HttpRequest.NetworkCallback {
    private int startIndex;
    /**
     * Read from the intent only on first creation; the saved-state branch of onCreate does not
     * restore it.
     */
    private byte[] photosBytes;
    private ViewPager pager;
    private ProgressDialog progressDialog;
    private PropertyMap photoParams;
    /**
     * Position shown in the title and used to build the pager; it is saved across recreation in
     * onSaveInstanceState.
     */
    private int currentPhotoNo;
    private PhotoPagerAdapter pagerAdapter;

    @BindView(R.id.photo_preview_close_button)
    ImageView closeButton;

    @BindView(R.id.photo_preview_title)
    TextView toolbarTitle;

    private void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Same rule as the main screen: the PIN is asked for only when isInitialized is true and the
     * lock preference is set.
     */
    private void checkLockAndShow() {
        if (AppState.getInstance().isInitialized) {
            PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
            boolean locked = prefs.getBoolean("IS_LOCKED", false);
            if (locked) {
                AppState.getInstance().isPaused = true;
                Intent intent = EnterPinActivity.createIntent(this, false);
                startActivityForResult(intent, 0);
            } else {
                setupPager();
            }
        } else {
            setupPager();
        }
    }

    private void showPhotoTitle(int position) {
        currentPhotoNo = position;
        // The pager position is used directly as an index into AppState.fileItems, so the two must
        // have the same order and length.
        HashMap<String, String> currentInfo = AppState.getInstance().fileItems.get(position);
        toolbarTitle.setText(currentInfo.get("name"));
    }

    /**
     * Builds a fresh adapter each time it runs and moves to currentPhotoNo, so a resume returns to
     * the photo that was showing.
     */
    private void setupPager() {
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), currentPhotoNo, photosBytes);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(currentPhotoNo);
    }

    @Override
    public void onNetworkCallComplete(boolean isSuccess, HttpRequest task) {
        if (isSuccess) {
            // The dialog is dismissed only while it is showing and the activity is not finishing.
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            // The photo's parameters are cloned, so the "path" set next does not change
            // photoParams itself.
            PropertyMap extras = (PropertyMap) photoParams.clone();
            extras.put("path", task.destinationPath);
            FileCloudUtils.openFile(extras, this);
        } else {
            progressDialog.dismiss();
            Snackbar error = Snackbar.make(findViewById(android.R.id.content), getString(R.string.failed_open_with), Snackbar.LENGTH_LONG);
            error.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            error.setActionTextColor(Color.RED);
            error.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Marks this pause as in-app, so the screen behind does not ask for the PIN.
        AppState.getInstance().isPaused = true;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.photo_viewer_activity_pager);
        ButterKnife.bind(PhotoViewerActivity.this);
        postponeEnterTransition();
        CookieHandler.setDefault(CookieHolder.getInstance().cookieManager);

        // After recreation, the saved position is used both as the start index and as the current
        // photo.
        if (savedInstanceState != null) {
            currentPhotoNo = savedInstanceState.getInt("CURRENT_PHOTO_NO");
            startIndex = currentPhotoNo;
        } else {
            Bundle bundle = getIntent().getExtras();
            startIndex = bundle.getInt("startindex");
            photosBytes = bundle.getByteArray("photosbytes");
            currentPhotoNo = startIndex;
        }
        // Cleared so that the first onResume here builds the pager without a PIN check.
        AppState.getInstance().isInitialized = false;
        closeButton.setOnClickListener(PhotoViewerActivity.this::onCloseClicked);
        showPhotoTitle(startIndex);
    }

    @Override
    public void onPageSelected(int position) {
        showPhotoTitle(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPause() {
        // Same pause rule as the main screen: an in-app pause skips the next PIN check, and any
        // other pause requires it.
        if (AppState.getInstance().isPaused) {
            AppState.getInstance().isInitialized = false;
            AppState.getInstance().isPaused = false;
        } else {
            AppState.getInstance().isInitialized = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLockAndShow();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_PHOTO_NO", currentPhotoNo);
    }

}
