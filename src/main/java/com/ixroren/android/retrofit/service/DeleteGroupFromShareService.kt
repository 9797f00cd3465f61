package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * A GET request: shareid and groupid are URL-encoded into the query string, so the request carries
 * no body.
 */
interface DeleteGroupFromShareService {
    /**
     * Delete group from share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param groupId Group id.
     */
    @GET("app/websharepro/deletegroupfromshare")
    @Headers("User-Agent: android")
    fun deleteGroupFromShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String,
                       @Query("groupid") groupId: String): Call<GenericCommandResponse>
}
