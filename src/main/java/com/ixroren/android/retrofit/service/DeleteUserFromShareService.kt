package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Mirrors the group variant: shareid then userid go in the query string of a GET, with no request
 * body.
 */
interface DeleteUserFromShareService {
    /**
     * Delete user from share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param userId User id.
     */
    @GET("app/websharepro/deleteuserfromshare")
    @Headers("User-Agent: android")
    fun deleteUserFromShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String,
                       @Query("userid") userId: String): Call<GenericCommandResponse>
}
