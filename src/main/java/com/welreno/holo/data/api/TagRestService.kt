/*
 * Fetches tags one page at a time, with the page number as a query parameter and a LiveData
 * response.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.model.Tag

import retrofit2.http.GET
import retrofit2.http.Query

interface TagRestService {

    @GET("/api/v1/holo-tags")
    fun getTags(@Query("page") page: Int): LiveData<ApiResponse<List<Tag>>>
}
