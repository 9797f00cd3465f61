/*
 * Retrofit call that fetches a file from the server by its path and name.
 */
package com.ixroren.android.retrofit.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface DownloadFileService {
    @GET("core/downloadfile")
    @Streaming
    @Headers("User-Agent: android")
    Call<ResponseBody> downloadFile(@Header("Cookie") String cookie,
                                 @Query("redirect") int redirect,
                                 @Query("filepath") String filePath,
                                 @Query("filename") String fileName);

}
