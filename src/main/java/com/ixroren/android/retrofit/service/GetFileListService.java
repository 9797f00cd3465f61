/*
 * Two Retrofit calls that read listings from the server: a form-posted list for one path and a GET
 * of a named favorites list.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GetFavoritesListResponse;
import com.ixroren.android.retrofit.response.GetFileListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GetFileListService {
    /**
     * The three int flags are form fields written as decimal text, and unlike the nullable strings
     * they can never be left out.
     */
    @POST("core/getfilelist")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GetFileListResponse> getFileList(@Header("Cookie") String cookie,
                                                @Field("path") String path,
                                                @Field("sendmetadatasetinfo") int sendmetadatasetinfo,
                                                @Field("sendcommentinfo") int sendCommentInfo,
                                                @Field("sendfavinfo") int sendfavinfo);

    /**
     * This goes to a separate endpoint, with name in the query string, and is parsed as a
     * GetFavoritesListResponse.
     */
    @GET("core/getfavoritesinnamedlist")
    @Headers("User-Agent: android")
    Call<GetFavoritesListResponse> getFavoritesList(@Header("Cookie") String cookie,
                                                          @Query("name") String name);
}
