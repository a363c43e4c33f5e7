/*
 * Fetches filters one page at a time, sending the page number as a query parameter and returning
 * the response as LiveData.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.model.Filter

import retrofit2.http.GET
import retrofit2.http.Query

interface FilterRestService {

    @GET("/api/v1/holo-filters")
    fun getFilters(@Query("page") page: Int): LiveData<ApiResponse<List<Filter>>>
}
