/*
 * Builds one photo viewer page for each item in the app-wide fileItems list, passing that item's
 * path. Count and paths are read from AppState on every call, and only the page at the chosen
 * start position is flagged as selected.
 */
package com.ixroren.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixroren.android.AppState;
import com.ixroren.android.fragment.PhotoViewerSlideFragment;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    private int selectedPosition;
    private byte[] bytes = null;

    public PhotoPagerAdapter(FragmentManager fm, int selectedPosition, byte[] bytes) {
        super(fm);
        this.selectedPosition = selectedPosition;
        this.bytes = bytes;
    }

    @Override
    public int getCount() {
        return AppState.getInstance().fileItems.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The same byte array goes to every page; the flag is true only where position equals
        // selectedPosition, e.g. page 2 when opened at 2.
        return PhotoViewerSlideFragment.newInstance(
                AppState.getInstance().fileItems.get(position).get("path"),
                position == selectedPosition, bytes);
    }
}
