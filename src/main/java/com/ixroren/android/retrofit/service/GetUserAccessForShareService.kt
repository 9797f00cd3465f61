package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.ShareUsersResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * shareid goes in the query of a GET; the reply is parsed as ShareUsersResponse, the user
 * counterpart of getGroupsForShare.
 */
interface GetUserAccessForShareService {
    /**
     * Get user access for share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     */
    @GET("app/websharepro/getuseraccessforshare")
    @Headers("User-Agent: android")
    fun getUsersForShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String): Call<ShareUsersResponse>
}
