/*
 * Maps an accessdetails root that has no fields; because strict is false, every child element is
 * skipped.
 */
package com.ixroren.android.retrofit.response;

import org.simpleframework.xml.Root;

/**
 * The access details of a path. The app requests them but reads nothing from the answer.
 */
@Root(name = "accessdetails", strict = false)
public class GetAccessDetailsResponse {

    public GetAccessDetailsResponse() {
    }
}
