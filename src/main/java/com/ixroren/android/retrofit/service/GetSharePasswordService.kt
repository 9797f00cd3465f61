/*
 * Declares one GET call that reads a share's password, passing the share id as the shareid query
 * parameter and the session cookie as a header. The result comes back as GenericCommandResponse.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface GetSharePasswordService {
    /**
     * Get share password.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     */
    @GET("core/getsharepassword")
    @Headers("User-Agent: android")
    fun getSharePassword(@Header("Cookie") cookie: String,
                   @Query("shareid") shareId: String): Call<GenericCommandResponse>
}
