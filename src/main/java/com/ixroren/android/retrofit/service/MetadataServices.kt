package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse
import com.ixroren.android.retrofit.response.GetColorTagsResponse
import com.ixroren.android.retrofit.response.GetMetadataSetsResponse
import com.ixroren.android.retrofit.response.GetMetadataValuesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface MetadataServices {
    /**
     * Add metadata set to object.
     *
     * @param cookie Http cookie.
     * @param fullPath Object's full path.
     * @param setId Set id.
     */
    @POST("core/addsettofileobject")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun addSetToFileObject(@Header("Cookie") cookie: String,
                           @Field("fullpath") fullPath: String,
                           @Field("setid") setId: String): Call<GenericCommandResponse>

    /**
     * Remove metadata set from object
     *
     * @param cookie Http cookie.
     * @param fullPath Object's full path.
     * @param setId Set id.
     */
    @POST("core/removesetfromfileobject")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun removeSetFromObject(@Header("Cookie") cookie: String,
                           @Field("fullpath") fullPath: String,
                           @Field("setid") setId: String): Call<GenericCommandResponse>
    /**
     * Get available metadata sets
     *
     * @param cookie Http cookie.
     * @param fullPath Object's full path.
     * @param toAssign Filter only metadata sets that are not assigned to object.
     */
    @POST("core/getavailablemetadatasets")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun getAvailableMetadataSets(@Header("Cookie") cookie: String,
                            @Field("fullpath") fullPath: String,
                            @Field("toassign") toAssign: Int): Call<GetMetadataSetsResponse>

    /**
     * Both values go as form fields in parameter order; excludeHidden is an Int sent as decimal
     * text, e.g. excludehidden=1.
     */
    @POST("core/getmetadatavalues")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun getMetadataValues(@Header("Cookie") cookie: String,
                                 @Field("excludehidden") excludeHidden: Int,
                                 @Field("fullpath") fullPath: String): Call<GetMetadataValuesResponse>

    /**
     * The three fixed fields come first, then each map entry as its own field in the map's
     * iteration order. An empty map sends only the fixed fields; a null key or value makes
     * Retrofit throw. A map key equal to fullpath, setid or attributes_total is sent as a second
     * field with that name.
     */
    @POST("core/saveattributevalues")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun saveMetadataValues(@Header("Cookie") cookie: String,
                          @Field("fullpath") fullPath: String,
                          @Field("setid") setId: String,
                          @Field("attributes_total") attributesTotal: Int,
                            @FieldMap attributes: Map<String, String>): Call<GenericCommandResponse>

    /**
     * Get color tags.
     * @param cookie Http cookie.
     */
    @GET("core/getcolortags")
    @Headers("User-Agent: android")
    fun getColorTags(@Header("Cookie") cookie: String): Call<GetColorTagsResponse>
}
