/*
 * Fetches promotions one page at a time; the page number goes in the query and the response
 * arrives as LiveData.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.model.Promotion

import retrofit2.http.GET
import retrofit2.http.Query

interface PromotionRestService {

    @GET("/api/v1/holo-promotions")
    fun getPromotions(@Query("page") page: Int): LiveData<ApiResponse<List<Promotion>>>
}
