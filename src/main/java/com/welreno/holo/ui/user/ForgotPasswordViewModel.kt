package com.welreno.holo.ui.user

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import com.welreno.holo.data.live.AbsentLiveData
import com.welreno.holo.data.repository.AuthRepository
import com.welreno.holo.vo.Resource

import org.json.JSONObject

import javax.inject.Inject

class ForgotPasswordViewModel @Inject constructor(authRepository: AuthRepository) : ViewModel() {

    private val email = MutableLiveData<String>()

    /**
     * Each email set starts a new password-reset request; its loading, then success or error,
     * is what observers see.
     */
    val resource: LiveData<Resource<JSONObject>> = Transformations.switchMap(email) {
        when (it) {
            null -> AbsentLiveData.create()
            else -> authRepository.passwordReset(it)
        }
    }!!

    fun setEmail(email: String) {
        this.email.value = email
    }
}
