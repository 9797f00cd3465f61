package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * The method is getDirectLink but calls core/getsharedlink, with sharelocation in the query
 * string.
 */
interface GetSharedLinkService {
    /**
     * Get shared link.
     *
     * @param cookie Http cookie.
     * @param shareLocation Filename path name.
     */
    @GET("core/getsharedlink")
    @Headers("User-Agent: android")
    fun getDirectLink(@Header("Cookie") cookie: String,
                   @Query("sharelocation") shareLocation: String): Call<GenericCommandResponse>
}
