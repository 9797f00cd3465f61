/*
 * Declares a GET that requests a password reset for a profile.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface ResetPasswordService {
    /**
     * No Cookie header is sent, and the only input is the profile query parameter.
     */
    @GET("core/resetpassword")
    @Headers("User-Agent: android")
    fun resetPassword(@Query("profile") profile: String) : Call<GenericCommandResponse>
}
