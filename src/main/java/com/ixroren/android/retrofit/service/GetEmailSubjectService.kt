/*
 * Declares a POST call that fetches an email subject, parsed into GetEmailSubjectResponse.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GetEmailSubjectResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface GetEmailSubjectService {
    /**
     * Although this is a POST, param and toemailid go in the URL query string, and no form fields
     * are declared for the body.
     */
    @POST("core/getemailsubject")
    @Headers("User-Agent: android")
    fun getEmailSubject(@Header("Cookie") cookie: String,
                        @Query("param") param: String,
                        @Query("toemailid") toEmailId: String): Call<GetEmailSubjectResponse>
}
