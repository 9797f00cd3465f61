/*
 * Declares a POST call that fetches an email template as a raw ResponseBody, which the caller must
 * read and close.
 */
package com.ixroren.android.retrofit.service

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import okhttp3.ResponseBody

interface GetEmailTemplateService {
    /**
     * All four values go in the query string. The Kotlin parameter named param is sent under the
     * key templatename.
     */
    @POST("core/getemailtemplate")
    @Headers("User-Agent: android")
    fun getEmailTemplate(@Header("Cookie") cookie: String,
                        @Query("templatename") param: String,
                        @Query("sharename") shareName: String,
                        @Query("shareurl") shareUrl: String,
                        @Query("toemailid") toEmailId: String): Call<ResponseBody>
}
