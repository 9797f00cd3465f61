/*
 * Retrofit call that posts a comment on a server item and parses the reply as a CommentsResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.CommentsResponse;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AddCommentForItemService {
    /**
     * Despite the POST, every value travels in the URL query string rather than in a body, and a
     * null argument drops that parameter.
     */
    @POST("core/addcommentforitem")
    @Headers("User-Agent: android")
    Call<CommentsResponse> addComment(@Header("Cookie") String cookie,
                                @Query("fullpath") String fullpath,
                                @Query("parent") String parent,
                                @Query("isfile") String isfile,
                                @Query("text") String text);
}
