/*
 * Declares one form-encoded POST that creates a quick share for a location, sent in the body as
 * sharelocation. The reply is parsed as ShareListResponse, the same type getShares and
 * getShareForPath return.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface QuickShareService {
    /**
     * Quick share.
     *
     * @param cookie Http cookie.
     * @param shareLocation Filename path name.
     */
    @POST("app/websharepro/quickshare")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun quickShare(@Header("Cookie") cookie: String,
                    @Field("sharelocation") shareLocation: String): Call<ShareListResponse>

}
