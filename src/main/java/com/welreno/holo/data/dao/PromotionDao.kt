package com.welreno.holo.data.dao

import com.welreno.holo.data.model.Promotion

/**
 * Data access object for Promotion
 */
class PromotionDao() : GenericDao<Promotion>(Promotion::class.java){

}
