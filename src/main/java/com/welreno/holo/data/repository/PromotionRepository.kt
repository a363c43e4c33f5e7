package com.welreno.holo.data.repository

import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.PromotionRestService
import com.welreno.holo.data.dao.PromotionDao
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PromotionRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val dao: PromotionDao,
    private val restService: PromotionRestService
)
