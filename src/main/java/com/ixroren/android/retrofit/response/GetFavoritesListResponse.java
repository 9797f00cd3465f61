/*
 * Maps an entries root whose entry children sit directly inside it onto a list of Entry.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Entry;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The entries of a named favourites list (such as the recent files).
 */
@Root(name = "entries", strict = false)
public class GetFavoritesListResponse {

    /**
     * Has no initializer, so an empty favourites list leaves null, not an empty list.
     */
    @ElementList(entry = "entry", inline = true, required = false)
    private List<Entry> entries;

    public GetFavoritesListResponse() {
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
