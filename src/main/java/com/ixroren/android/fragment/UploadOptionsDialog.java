/*
 * Offers upload sources in a list and hands the chosen row to the hosting activity. newInstance
 * stores the destination path in the arguments, and onCreateDialog inflates the list into a plain
 * Dialog. onActivityCreated then gives the list an UploadSourceAdapter. A tap sends the position
 * to ShareDisplayActivity together with that path, or calls one of ServerActivity's upload
 * methods.
 */
package com.ixroren.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.activity.ShareDisplayActivity;
import com.ixroren.android.adapter.UploadSourceAdapter;

public class UploadOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The fragment argument holding the upload destination path.
     */
    private static final String DESTINATION_PATH_PARAM = "DESTINATION_PATH_PARAM";
    ListView optionList;


    /**
     * Returns a new instance of this fragment for the given destination
     * path.
     */
    public static UploadOptionsDialog newInstance(String destinationPath) {
        // The path travels in the arguments rather than a field, so the system can rebuild the
        // dialog through the empty constructor with the path intact.
        UploadOptionsDialog fragment = new UploadOptionsDialog();
        Bundle args = new Bundle();
        args.putString(DESTINATION_PATH_PARAM, destinationPath);
        fragment.setArguments(args);
        return fragment;
    }

    public UploadOptionsDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set here rather than in onCreateDialog; the list already exists because
        // the dialog is created first.
        UploadSourceAdapter adapter = new UploadSourceAdapter(getActivity());
        optionList.setAdapter(adapter);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_upload_options, null);
        optionList = rootView.findViewById(R.id.xferList);
        optionList.setOnItemClickListener(this);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(rootView);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() instanceof ShareDisplayActivity) {
            ((ShareDisplayActivity) getActivity()).onUploadSourceChosen(position, getArguments().getString(DESTINATION_PATH_PARAM));
        } else {
            // Rows 0, 1 and 2 map to images, videos and files. Any other row only closes the
            // dialog, and the destination path is not used on this branch.
            if (position == 0) {
                ((ServerActivity) getActivity()).uploadImages();
            } else if (position == 1) {
                ((ServerActivity) getActivity()).uploadVideos();
            } else if (position == 2) {
                ((ServerActivity) getActivity()).uploadFiles();
            }
        }
        // Runs on every tap, after the host has been told.
        this.getDialog().cancel();
    }

}
