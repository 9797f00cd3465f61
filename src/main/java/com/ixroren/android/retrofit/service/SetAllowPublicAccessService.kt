package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SetAllowPublicAccessService {
    /**
     * Set allow public access for share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param allowPublicAccess Allow public access flag.
     * @param allowPublicUpload Allow public upload flag.
     * @param allowPublicViewOnly Allow public view only flag.
     * @param allowPublicUploadOnly Allow public upload only flag.
     */
    @POST("app/websharepro/setallowpublicaccess")
    @Headers("User-Agent: android")
    fun setAllowPublicAccess(@Header("Cookie") cookie: String,
                       @Query("shareid") shareId: String,
                       @Query("allowpublicaccess") allowPublicAccess: Int,
                       @Query("allowpublicupload") allowPublicUpload: Int,
                       @Query("allowpublicviewonly") allowPublicViewOnly: Int,
                       @Query("allowpublicuploadonly") allowPublicUploadOnly: Int): Call<GenericCommandResponse>
}
