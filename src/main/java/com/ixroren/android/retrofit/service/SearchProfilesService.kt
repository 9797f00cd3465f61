/*
 * Declares a form-encoded POST that searches profiles matching a filter string, parsed into
 * SearchProfilesResponse.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.SearchProfilesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface SearchProfilesService {
    /**
     * Retrofit requires at least one Field on a FormUrlEncoded method, and filter supplies it in
     * the request body.
     */
    @POST("core/searchprofiles")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun searchProfiles(@Header("Cookie") cookie: String,
            @Field("filter") filter: String)
            : Call<SearchProfilesResponse>
}
