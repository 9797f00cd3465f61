/*
 * Retrofit GET that removes one comment, given by id, from the item at fullpath.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface RemoveCommentForItemService {
    /**
     * Both the path and the comment id go in the query string, and the reply is a
     * GenericCommandResponse.
     */
    @GET("core/removecommentforitem")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeComment(@Header("Cookie") String cookie,
                                                     @Query("fullpath") String fullpath,
                                                     @Query("id") String id);
}
