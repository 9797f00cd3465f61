package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Same shape as the group variant: userid and shareid go in a form-encoded body, and the Cookie
 * header is passed per call.
 */
interface AddUserToShareService {

    /**
     * Add user to share.
     *
     * @param cookie Http cookie.
     * @param userId User id.
     * @param shareId Share id.
     * @return GenericCommandResponse
     */
    @POST("core/addusertoshare")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun addUserToShare(@Header("Cookie") cookie: String,
                       @Field("userid") userId: String,
                       @Field("shareid") shareId: String): Call<GenericCommandResponse>
}
