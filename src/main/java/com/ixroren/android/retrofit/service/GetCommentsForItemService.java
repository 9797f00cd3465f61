/*
 * Retrofit GET that loads the comments on a server item, given by fullpath, into a
 * CommentsResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.CommentsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetCommentsForItemService {
    /**
     * Its reply uses the same CommentsResponse type as the add-comment call.
     */
    @GET("core/getcommentsforitem")
    @Headers("User-Agent: android")
    Call<CommentsResponse> getCommentsForItem(@Header("Cookie") String cookie,
                                                    @Query("fullpath") String fullpath);
}
