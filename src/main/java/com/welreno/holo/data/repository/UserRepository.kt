package com.welreno.holo.data.repository

import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.UserRestService
import com.welreno.holo.data.dao.UserDao
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UserRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val dao: UserDao,
    private val restService: UserRestService
)
