/*
 * Declares a form-encoded POST that has the server send an email, returning the raw ResponseBody
 * for the caller to read.
 */
package com.ixroren.android.retrofit.service

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

import okhttp3.ResponseBody

interface SendEmailService {
    /**
     * All six values, including publicshare, go in the form body under lowercase keys such as
     * replyto and toemailid. Each is a non-null String, so every field is always present in the
     * body.
     */
    @POST("core/sendemail")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun sendEmail(@Header("Cookie") cookie: String,
                        @Field("from") from: String, @Field("replyto") replyTo: String,
                        @Field("toemailid") toEmailId: String, @Field("message") message: String,
                        @Field("subject") subject: String,
                        @Field("publicshare") publicShare: String
    ): Call<ResponseBody>

}
