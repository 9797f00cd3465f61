package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Field keys are sent exactly as written, including the mixed-case validityPeriod among lower-case
 * keys. shareSizeLimit is a Long sent as decimal text, e.g. sharesizelimit=1048576; maxdownload
 * and hidenotifications are Ints. sharepassword travels in the form body, not the URL.
 */
interface UpdateShareService {
    /**
     * Update share.
     *
     * @param cookie Http cookie.
     * @param shareId Share id.
     * @param shareName Share name.
     * @param shareLocation Share location.
     * @param viewMode View mode.
     * @param validityPeriod Share validity period.
     * @param shareSizeLimit Share size limit.
     * @param maxDownload Max downloads
     * @param hideNotifications Hide notifications
     * @param sharePassword Share password.
     */
    @POST("app/websharepro/updateshare")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun updateShare(@Header("Cookie") cookie: String,
                    @Field("shareid") shareId: String,
                    @Field("sharename") shareName: String,
                    @Field("sharelocation") shareLocation: String,
                    @Field("viewmode") viewMode: String,
                    @Field("validityPeriod") validityPeriod: String,
                    @Field("sharesizelimit") shareSizeLimit: Long,
                    @Field("maxdownload") maxDownload: Int,
                    @Field("hidenotifications") hideNotifications: Int,
                    @Field("sharepassword") sharePassword: String): Call<ShareListResponse>

}
