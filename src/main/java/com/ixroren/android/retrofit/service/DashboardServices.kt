/*
 * Declares two GET calls for dashboard data, disk usage details and the share list, each sending
 * the session cookie and an android User-Agent.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.DiskUsageResponse
import com.ixroren.android.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface DashboardServices {

    /**
     * The level Int is added to the URL as a query parameter, for example level=1.
     */
    @GET("core/getdiskusagedetails")
    @Headers("User-Agent: android")
    fun getDiskUsage(@Header("Cookie") cookie: String,
                     @Query("level") level: Int): Call<DiskUsageResponse>

    @GET("app/websharepro/getshares")
    @Headers("User-Agent: android")
    fun getShares(@Header("Cookie") cookie: String): Call<ShareListResponse>
}
