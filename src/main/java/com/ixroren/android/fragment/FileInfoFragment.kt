/*
 * Builds a tabbed pager for one file or folder from the PropertyMap stored in its arguments. The
 * map is converted once to an Entry for the details, activity and metadata tabs, while the
 * comments tab receives the map itself.
 */
package com.ixroren.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.ixroren.android.PropertyMap
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.adapter.TabPagerAdapter
import com.ixroren.android.util.FileCloudUtils
import com.google.android.material.tabs.TabLayout

/**
 * Information about one file or folder in four tabs: details, activity, comments and metadata.
 * The toolbar shows the entry's name while it is open.
 */
class FileInfoFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance(entry: PropertyMap): FileInfoFragment {
            // The key stored here is the one onViewCreated reads back, so both must change
            // together.
            return FileInfoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("DATA_ENTRY_PARAM", entry)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast to a non-null PropertyMap throws when the argument is missing, so the fragment
        // has to be created through newInstance.
        val properties = arguments?.getSerializable("DATA_ENTRY_PARAM") as PropertyMap
        val entry = FileCloudUtils.propertiesToEntry(properties)
        (activity as? ServerActivity)?.setToolbarTitle(properties["name"])

        // The order of these fragments must match the order of the titles below: tab i shows
        // fragments[i] under titles[i].
        val fragments = listOf<Fragment>(
            FileDetailsFragment.newInstance(entry),
            ActivityStreamFragment.create(entry),
            CommentsFragment.newInstance(properties),
            MetadataFragment.newInstance(entry)
        )
        val titles = listOf(
            getString(R.string.file_info_tab_details),
            getString(R.string.file_info_tab_activity),
            getString(R.string.file_info_tab_comments),
            getString(R.string.file_info_tab_metadata)
        )
        val pager = view.findViewById<ViewPager>(R.id.file_info_pager)
        // childFragmentManager makes the tab fragments children of this one, so they go away with
        // it.
        pager.adapter = TabPagerAdapter(childFragmentManager, fragments, titles)
        // The tabs are created from the pager's adapter, so their labels are the titles given
        // above.
        view.findViewById<TabLayout>(R.id.file_info_tabs).setupWithViewPager(pager)
    }
}
