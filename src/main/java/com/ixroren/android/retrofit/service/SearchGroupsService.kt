/*
 * Declares a POST, sent with the session cookie, that searches groups.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.SearchGroupsResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface SearchGroupsService {
    /**
     * No filter, query or form fields are declared, so the request carries only the Cookie and
     * User-Agent headers.
     */
    @POST("core/searchgroups")
    @Headers("User-Agent: android")
    fun searchGroups(@Header("Cookie") cookie: String) : Call<SearchGroupsResponse>
}
