package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Same query layout as setGroupAccessForShare, with userid in place of groupid; the Boolean flags
 * go out as true or false, e.g. sync=true.
 */
interface SetUserAccessForShareService {

    /**
     * Set user access for share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param userId User id.
     * @param download Download flag.
     * @param write Write flag.
     * @param share Share flag.
     * @param sync Sync flag.
     */
    @GET("app/websharepro/setuseraccessforshare")
    @Headers("User-Agent: android")
    fun setUserAccessForShare(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String,
                       @Query("userid") userId: String,
                       @Query("download") download: Boolean,
                       @Query("write") write: Boolean,
                       @Query("share") share: Boolean,
                       @Query("sync") sync: Boolean): Call<GenericCommandResponse>
}
