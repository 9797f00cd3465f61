package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.RetentionPoliciesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Keyed by realpath, unlike the fullpath used by the activity and metadata calls; sent as a form
 * field in the POST body.
 */
interface GetRetentionPoliciesService {
    /**
     * Get retention policies for file object.
     *
     * @param cookie Http cookie.
     * @param realPath Object's real path.
     */
    @POST("core/getretentionpoliciesforfileobject")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun getRetentionPoliciesForFileObject(@Header("Cookie") cookie: String,
                          @Field("realpath") realPath: String): Call<RetentionPoliciesResponse>
}
