package com.welreno.holo.data.repository

import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.TagRestService
import com.welreno.holo.data.dao.TagDao
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TagRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val dao: TagDao,
    private val restService: TagRestService
)
