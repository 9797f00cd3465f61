/*
 * The three arguments are unpacked in onCreate. The view reads the file into the editor, and the
 * save button writes it back and then either copies it into the offline folder or hands it to
 * TransferManager for upload. The saved flag, set only after a successful write, tells onDestroy
 * whether a new note's file must be removed.
 */
package com.ixroren.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.util.OfflineSyncUtils;
import com.ixroren.android.util.TransferManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import timber.log.Timber;

/**
 * Edits a local text file: a new note created in the cache, or a downloaded text file. Saving
 * writes the file and uploads it into the remote folder; when browsing the offline copy it is
 * copied into that local folder instead. A new note left without saving is deleted again.
 */
public class WriteNoteFragment extends Fragment {

    /**
     * In offline browsing this is used as a local directory path; otherwise it is the server
     * folder the upload targets.
     */
    private String remoteFolder;
    private File localFile;
    private boolean isNew;
    /**
     * Stays false until a write succeeds, so a failed save still lets onDestroy delete a new note.
     */
    private boolean saved;
    private EditText editor;

    public static WriteNoteFragment newInstance(String remoteFolder, String localPath, boolean isNew) {
        WriteNoteFragment fragment = new WriteNoteFragment();
        Bundle args = new Bundle();
        args.putString("REMOTE_FOLDER_PARAM", remoteFolder);
        args.putString("LOCAL_PATH_PARAM", localPath);
        args.putBoolean("IS_NEW_PARAM", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the values exist before any view is built and are not read again
        // when the view is re-created.
        remoteFolder = getArguments().getString("REMOTE_FOLDER_PARAM");
        localFile = new File(getArguments().getString("LOCAL_PATH_PARAM"));
        isNew = getArguments().getBoolean("IS_NEW_PARAM");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_note, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity) getActivity()).setToolbarTitle(localFile.getName());
        }
        editor = view.findViewById(R.id.write_note_text);
        // A read failure is only logged, leaving the editor empty; a later save then overwrites
        // the file with whatever is typed.
        try {
            editor.setText(new String(Files.readAllBytes(localFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.d("Failed to read note : %s", e.getMessage());
        }
        view.findViewById(R.id.write_note_save).setOnClickListener(v -> save());
    }

    private void save() {
        try {
            Files.write(localFile.toPath(), editor.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.d("Failed to write note : %s", e.getMessage());
            Toast.makeText(getActivity(), R.string.note_editor_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        saved = true;

        // Offline, the note goes to a file of the same name in remoteFolder. When the note already
        // is that file, the write above was enough and no copy is made.
        if (AppState.getInstance().isBrowsingOffline) {
            File dest = new File(remoteFolder, localFile.getName());
            if (!dest.getAbsolutePath().equals(localFile.getAbsolutePath())) {
                OfflineSyncUtils.copyFile(localFile, dest);
            }
        } else {
            // Online, the single written file is passed as a one-element list together with the
            // current server URL.
            TransferManager.uploadFiles(getActivity(), AppState.getInstance().getServerUrl(), remoteFolder,
                    Collections.singletonList(localFile.getAbsolutePath()));
        }
        Toast.makeText(getActivity(), R.string.note_editor_saved, Toast.LENGTH_SHORT).show();
        // Back leaves the editor as soon as the copy or upload call has returned.
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The empty file made for a new note would block a new note of the same name.
        if (isNew && !saved) {
            // Downloaded files and saved notes are left alone; the result of the delete is not
            // checked.
            localFile.delete();
        }
        super.onDestroy();
    }
}
