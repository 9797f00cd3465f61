package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Both ids travel in a form-encoded POST body, not the URL, and the caller supplies the Cookie
 * header on every call.
 */
interface AddGroupToShareService {
    /**
     * Add group to share.
     *
     * @param cookie Http cookie.
     * @param groupId Group id.
     * @param shareId Share id.
     * @return GenericCommandResponse
     */
    @POST("core/addgrouptoshare")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun addGroupToShare(@Header("Cookie") cookie: String,
                      @Field("groupid") groupId: String,
                      @Field("shareid") shareId: String): Call<GenericCommandResponse>
}
