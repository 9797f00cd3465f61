package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.ShareGroupsResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * shareid goes in the query of a GET; the reply is parsed as ShareGroupsResponse, the group
 * counterpart of getUsersForShare.
 */
interface GetGroupAccessForShareService {
    /**
     * Get groups with access to share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     */
    @GET("app/websharepro/getgroupaccessforshare")
    @Headers("User-Agent: android")
    fun getGroupsForShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String): Call<ShareGroupsResponse>
}
