package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GetActivityStreamResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * fullpath goes as a form field in the POST body, so Retrofit form-encodes its slashes and spaces;
 * the reply is parsed as GetActivityStreamResponse.
 */
interface GetActivityStreamService {
    /**
     * Get activity for object.
     *
     * @param cookie Http cookie.
     * @param fullPath Object's full path.
     */
    @POST("core/getactivitystream")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun getActivityStream(@Header("Cookie") cookie: String,
                          @Field("fullpath") fullPath: String): Call<GetActivityStreamResponse>
}
