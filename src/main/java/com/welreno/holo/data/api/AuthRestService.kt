/*
 * Declares the authentication endpoints for Retrofit. Methods returning Call leave it to the
 * caller to execute or enqueue the request, while those returning LiveData rely on the LiveData
 * call adapter registered on the Retrofit instance. Every endpoint except the guest-token one
 * names an absolute URL, which Retrofit uses in place of the base URL.
 */
package com.welreno.holo.data.api

import android.arch.lifecycle.LiveData

import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.api.message.AuthAnonymousMessage
import com.welreno.holo.data.api.message.AuthNewPasswordMessage
import com.welreno.holo.data.api.message.AuthPasswordResetMessage
import com.welreno.holo.data.api.message.AuthSocialMessage
import com.welreno.holo.data.api.message.AuthTokenMessage

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthRestService {

    /**
     * The token travels as a form field; the grant and hint stay in the query.
     */
    @FormUrlEncoded
    @PATCH("https://api.example/auth/revoke?grant_type=password&token_type_hint=refresh_token")
    fun authRevoke(@Field("token") token: String): LiveData<ApiResponse<Void>>

    /**
     * Retrofit URL-encodes both values before putting them into the path.
     */
    @POST("https://api.example/auth/activate/{identity}/{token}")
    fun authActivate(@Path("identity") identity: String,
                     @Path("token") token: String): Call<AuthTokenMessage>

    /**
     * The grant type is fixed in the query, while the refresh token goes in the form-encoded body.
     */
    @FormUrlEncoded
    @POST("https://api.example/auth/token?grant_type=refresh_token")
    fun authRefreshToken(@Field("refresh_token") refreshToken: String): Call<AuthTokenMessage>

    /**
     * A path starting with a slash, so it resolves against the host of the Retrofit base URL.
     */
    @POST("/auth/guest-token")
    fun authAsAnonymous(@Body anonymousMessage: AuthAnonymousMessage): Call<AuthTokenMessage>

    @POST("https://api.example/auth/connector-token")
    fun authSocial(@Body authSocialMessage: AuthSocialMessage): Call<AuthTokenMessage>

    @POST("https://api.example/auth/password-reset")
    fun requestPasswordReset(@Body passwordResetMessage: AuthPasswordResetMessage): LiveData<ApiResponse<JSONObject>>

    /**
     * Both path values are URL-encoded, and the new password message is serialized into the body
     * by the Gson converter.
     */
    @POST("https://api.example/auth/password-reset/confirm/{identity}/{resetToken}")
    fun confirmPasswordReset(
            @Path("identity") identity: String,
            @Path("resetToken") resetToken: String,
            @Body passwordMessage: AuthNewPasswordMessage): LiveData<ApiResponse<Void>>

}
