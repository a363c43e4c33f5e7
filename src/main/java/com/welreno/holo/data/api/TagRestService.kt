package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData
import android.nfc.Tag

import com.welreno.holo.data.api.message.ApiResponse

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Tag here is the imported android.nfc.Tag type.
 */
interface TagRestService {

    @GET("/api/v1/holo-tags")
    fun getTags(@Query("page") page: Int): LiveData<ApiResponse<List<Tag>>>
}
