/*
 * Declares the user account endpoints for Retrofit, each returning LiveData through the registered
 * call adapter; request messages are sent as JSON bodies through the Gson converter.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.api.message.User
import com.welreno.holo.data.api.message.UserCreateMessage
import com.welreno.holo.data.api.message.UserDeviceMessage
import com.welreno.holo.data.api.message.UserNameUpdateMessage

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface UserRestService {

    @GET("/api/v1/users/me")
    fun viewProfile(): LiveData<ApiResponse<User>>

    @POST("/api/v1/users")
    fun createUser(@Body userCreateMessage: UserCreateMessage): LiveData<ApiResponse<User>>

    @PATCH("/api/v1/users/device")
    fun registerDevice(@Body userDeviceMessage: UserDeviceMessage): LiveData<ApiResponse<Void>>

    /**
     * The id is URL-encoded into the path, and the response body is parsed as a User.
     */
    @PATCH("/api/v1/users/{userId}/username")
    fun updateUserName(@Path("userId") id: String, @Body userNameUpdateMessage: UserNameUpdateMessage): LiveData<ApiResponse<User>>

}
