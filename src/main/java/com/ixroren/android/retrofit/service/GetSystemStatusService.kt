/*
 * Declares a GET for system status that sends no Cookie header and returns the raw ResponseBody.
 */
package com.ixroren.android.retrofit.service

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

import okhttp3.ResponseBody

interface GetSystemStatusService{
    @GET("core/getsystemstatus")
    @Headers("User-Agent: android")
    fun getSystemStatus() : Call<ResponseBody>
}
