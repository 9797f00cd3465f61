package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * path goes as a form field; the reply reuses ShareListResponse, the same type getShares and
 * quickShare return.
 */
interface GetShareForPathService {
    /**
     * Get Share for path.
     *
     * @param cookie Http cookie.
     * @param path Filename path name.
     */
    @POST("core/getshareforpath")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun getShareForPath(@Header("Cookie") cookie: String,
                   @Field("path") path: String): Call<ShareListResponse>
}
