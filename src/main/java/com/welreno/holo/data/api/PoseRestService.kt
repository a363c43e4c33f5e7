/*
 * Declares the pose endpoints for Retrofit, each returning LiveData through the registered call
 * adapter. Two calls take a start value passed unchanged as a query string, one takes a page
 * number, and the featured and popular calls take no arguments and parse into PoseManager types.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.model.Pose
import com.welreno.tango.player.model.browse.managers.PoseManager

import retrofit2.http.GET
import retrofit2.http.Query

interface PoseRestService {

    @GET("/api/v1/holo-poses")
    fun getPoses(@Query("start") startTime: String): LiveData<ApiResponse<List<Pose>>>

    @GET("/api/v1/holo-poses/private")
    fun getPrivatePoses(@Query("page") page: Int): LiveData<ApiResponse<List<Pose>>>

    /**
     * Lists the poses removed since the given start time.
     */
    @GET("/api/v1/holo-poses/removed")
    fun getRemovedPoses(@Query("start") startTime: String): LiveData<ApiResponse<List<Pose>>>

    @GET("/api/v1/holo-poses/featured")
    fun getFeaturedPoses(): LiveData<ApiResponse<List<PoseManager.FeaturedData>>>

    @GET("/api/v1/holo-poses/popular")
    fun getPopularPoses(): LiveData<ApiResponse<List<PoseManager.PopularityData>>>

}
