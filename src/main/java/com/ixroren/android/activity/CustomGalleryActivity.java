/*
 * Shows a checkable list of file names backed by a parallel list of absolute paths. The list is
 * filled once read permission is granted, either at once in onCreate or from the permission
 * callback. A checked position in the list view is an index into the path list, so both must come
 * from the same query. Upload turns the checked positions into paths and ends the screen, while
 * close or Back end it without a result or a change to AppState.
 */
package com.ixroren.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixroren.android.AppState;
import com.ixroren.android.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's photos (SELECT_MODE 1) or videos (SELECT_MODE 2) from the MediaStore for
 * picking. The absolute paths of the picked items go back as the RESULT_DATA string list when
 * started for a result (IS_STARTED_FOR_RESULT), otherwise into AppState.uploadPaths, which the
 * caller uploads when it resumes.
 */
public class CustomGalleryActivity extends AppCompatActivity {

    private int selectMode;
    private boolean startedForResult;
    private final ArrayList<String> mediaPaths = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        // Any value other than 2 counts as photos, because every selectMode check below tests only
        // for 2.
        selectMode = getIntent().getIntExtra("SELECT_MODE", 1);
        startedForResult = getIntent().getBooleanExtra("IS_STARTED_FOR_RESULT", false);

        ((TextView) findViewById(R.id.custom_gallery_title)).setText(selectMode == 2
                ? R.string.gallery_screen_videos_title : R.string.gallery_screen_photos_title);
        listView = findViewById(R.id.custom_gallery_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        emptyView = findViewById(R.id.custom_gallery_empty);
        findViewById(R.id.custom_gallery_close).setOnClickListener(v -> finish());
        findViewById(R.id.custom_gallery_upload).setOnClickListener(v -> onUploadClicked());

        // The callback does not check the request code 1, so this must stay the only permission
        // request the screen makes.
        if (ContextCompat.checkSelfPermission(this, readPermission()) == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{readPermission()}, 1);
        }
    }

    /**
     * From API 33 storage reading is split by media type, so only the permission for the shown
     * kind is asked. Older versions use the single storage permission.
     */
    private String readPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            return selectMode == 2 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            emptyView.setText(R.string.gallery_screen_no_permission);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Newest items first.
     */
    private void loadMedia() {
        // Cleared first so a repeated grant does not append the same paths twice.
        mediaPaths.clear();
        Uri uri = selectMode == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the DATA column is queried, so column index 0 below is the file path.
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor ends the loop at once, leaving an empty list and the empty message. Rows
        // with a null path are dropped and never appear in the list.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    mediaPaths.add(cursor.getString(0));
                }
            }
        }

        ArrayList<String> names = new ArrayList<>();
        for (String path : mediaPaths) {
            // Only the file name is shown: a path ending in /Camera/a.jpg is listed as a.jpg.
            names.add(new File(path).getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        emptyView.setText(R.string.gallery_screen_empty);
        emptyView.setVisibility(mediaPaths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onUploadClicked() {
        ArrayList<String> selected = new ArrayList<>();
        // checked.get(i) is false for positions never checked. The result keeps list order, not
        // the order of tapping.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < mediaPaths.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(mediaPaths.get(i));
            }
        }
        // An empty selection keeps the screen open and leaves both the caller's result and
        // AppState untouched.
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.gallery_screen_nothing_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The list goes either to the caller's result intent or to the shared AppState, never
        // both.
        if (startedForResult) {
            Intent data = new Intent();
            data.putStringArrayListExtra("RESULT_DATA", selected);
            setResult(RESULT_OK, data);
        } else {
            // Replaces, rather than adds to, any paths still waiting there.
            AppState.getInstance().uploadPaths = selected;
        }
        finish();
    }
}
