/*
 * Sends a password reset request for an email and reports the outcome through LiveData Resource
 * states. The result starts as loading, then follows the REST call's LiveData until its first
 * response arrives.
 */
package com.welreno.holo.data.repository

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.AuthRestService
import com.welreno.holo.data.api.message.ApiResponse
import com.welreno.holo.data.api.message.AuthPasswordResetMessage
import com.welreno.holo.vo.Resource
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class AuthRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val restService: AuthRestService
) {
    fun passwordReset(email: String): LiveData<Resource<JSONObject>> {
        val request = restService.requestPasswordReset(AuthPasswordResetMessage(email))

        val result = MediatorLiveData<Resource<JSONObject>>()
        result.value = Resource.loading(null)

        // The observer runs on the first emission of the request LiveData.
        result.addSource(request, object: Observer<ApiResponse<JSONObject>> {
            override fun onChanged(apiResponse: ApiResponse<JSONObject>?) {
                // The source is detached before handling, so any later emissions from the request
                // cannot overwrite the first outcome.
                result.removeSource(request)

                when {
                    // A null response, or a failed response with no error message, throws from
                    // inside the observer instead of posting an error state.
                    apiResponse == null -> throw NullPointerException()
                    apiResponse.isSuccessful() -> result.value = Resource.success(apiResponse.getBody())
                    else -> {
                        if (apiResponse.getErrorMessage() != null)
                            result.value = Resource.error(apiResponse.getErrorMessage()!!, null)
                        else
                            throw NullPointerException()
                    }
                }
            }
        })

        return result
    }
}
