package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * GET with everything in the query string. The four flags are Booleans, so Retrofit sends them as
 * true or false, e.g. write=false, not as 1 or 0 like the Int flags of setAllowPublicAccess.
 */
interface SetGroupAccessForShareService {
    /**
     * Set group access for share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param groupId Group id.
     * @param download Download flag.
     * @param write Write flag.
     * @param share Share flag.
     * @param sync Sync flag.
     */
    @GET("app/websharepro/setgroupaccessforshare")
    @Headers("User-Agent: android")
    fun setGroupAccessForShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String,
                       @Query("groupid") groupId: String,
                       @Query("download") download: Boolean,
                       @Query("write") write: Boolean,
                       @Query("share") share: Boolean,
                       @Query("sync") sync: Boolean): Call<GenericCommandResponse>
}
