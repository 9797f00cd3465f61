/*
 * Maps an activities root whose activity children sit directly inside it onto a list.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.ActivityStreamRecord;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The activity stream of a file object, one "activity" element per event.
 */
@Root(name = "activities", strict = false)
public class GetActivityStreamResponse {

    /**
     * Has no initializer, so an empty stream leaves the list null rather than empty.
     */
    @ElementList(entry = "activity", inline = true, required = false)
    private List<ActivityStreamRecord> activities;

    public GetActivityStreamResponse() {
    }

    public List<ActivityStreamRecord> getActivities() {
        return activities;
    }
}
