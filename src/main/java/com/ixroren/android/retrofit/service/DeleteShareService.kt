/*
 * Declares one GET call that deletes a share by id. The id goes in the shareid query parameter and
 * the session in the Cookie header, so no body is sent.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface DeleteShareService {
    /**
     * Delete share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     */
    @GET("app/websharepro/deleteshare")
    @Headers("User-Agent: android")
    fun deleteShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String): Call<GenericCommandResponse>
}
