/*
 * Queries filters from the default Realm and wraps the results in LiveDataRealm: either the
 * filters matching a given action, or all filters sorted ascending by their order field.
 */
package com.welreno.holo.data.dao

import com.welreno.holo.data.live.LiveDataRealm
import com.welreno.holo.data.model.Filter

class FilterDao() : GenericDao<Filter>(Filter::class.java) {

    fun listAllByAction(action: String): LiveDataRealm<Filter> {
        val results = getRealm().where(modelClass)
                .equalTo(Filter.ACTION_FIELD, action)
                .findAll()
        return LiveDataRealm(results)
    }

    fun listAllSortedByOrder(): LiveDataRealm<Filter> {
        val results = getRealm().where(modelClass)
                .findAll().sort(Filter.ORDER_FIELD)
        return LiveDataRealm(results)
    }


}
