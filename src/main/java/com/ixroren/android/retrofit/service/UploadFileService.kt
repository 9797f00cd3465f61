package com.ixroren.android.retrofit.service

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import okhttp3.MultipartBody

/**
 * The leading slash in /upload makes Retrofit resolve it against the host root, dropping any path
 * in the base URL. offset is an Int, so it cannot exceed 2,147,483,647. A null file part is left
 * out of the multipart body.
 */
interface UploadFileService {

    /**
     * Upload file to FileCloud Server.
     *
     * @param cookie Http cookie.
     * @param appName The name of client application.
     * @param path Full path name to the location on the server.
     * @param expandZip 1 - expand Zip archive, 0 - otherwise.
     * @param offset Offset of the block.
     * @param complete 1 - upload completed, otherwise 0.
     * @param file file block to upload.
     * @return upload status.
     */
    @Headers("User-Agent: android")
    @Multipart
    @POST("/upload")
    fun uploadFile(@Header("Cookie") cookie: String,
                        @Query("appname") appName: String,
                           @Query("path") path: String,
                        @Query("expandzip") expandZip: Int,
                        @Query("offset") offset: Int,
                        @Query("complete") complete: Int,
                           @Part file: MultipartBody.Part?): Call<String>
}
