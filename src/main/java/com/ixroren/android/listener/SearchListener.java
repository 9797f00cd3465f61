package com.ixroren.android.listener;

/**
 * Callbacks for a search term being submitted or cleared.
 */
public interface SearchListener
{
    void onSearch2(String term);
    void onSearchCleared(String term);
}
