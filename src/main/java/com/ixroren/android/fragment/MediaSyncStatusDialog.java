/*
 * Shows the media sync status list and keeps it current. onAttach clears the stop flag and
 * onCreateDialog inflates the list. onActivityCreated then gives the list a SyncStatusAdapter and
 * starts a background task that asks the adapter to redraw once a second until onDetach sets the
 * flag. Tapping the first row, when its tag reads EXCEPTION, shows the long status text from
 * AppState in a snackbar.
 */
package com.ixroren.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.adapter.SyncStatusAdapter;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.util.DialogHelper;

public class MediaSyncStatusDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The UI thread writes this flag and the polling thread reads it, so it is volatile to let the
     * loop see the stop promptly.
     */
    private volatile boolean finished;
    private ListView statusList;
    private SyncStatusAdapter adapter;

    private class PollTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Each pass sleeps one second, then publishProgress runs onProgressUpdate on the UI
            // thread. An interrupt is printed and the loop goes on, so only the flag ends it.
            while (!finished) {
                try {
                    Thread.sleep(1000);
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SyncStatusAdapter(getActivity());
        statusList.setAdapter(adapter);
        new PollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        finished = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // stop the polling task once the dialog is gone
        finished = true;
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_media_sync, null);
        statusList = v.findViewById(R.id.media_sync_view_status);
        statusList.setOnItemClickListener(this);
        return DialogHelper.Companion.showCustomViewDialog(getActivity(), v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only row 0 reacts, and only when its view tag matches EXCEPTION ignoring case; other
        // taps do nothing.
        if (position != 0 || !((String) view.getTag()).equalsIgnoreCase("EXCEPTION")) {
            return;
        }

        SnackbarHelper.make((ViewGroup) getActivity().getWindow().findViewById(android.R.id.content),
                1, AppState.getInstance().mediaSyncStatusLong).show();
    }
}
