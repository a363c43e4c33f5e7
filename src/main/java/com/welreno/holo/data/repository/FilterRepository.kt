/*
 * Repository whose shown methods return filter lists straight from the DAO as observable LiveData.
 */
package com.welreno.holo.data.repository

import android.arch.lifecycle.LiveData
import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.FilterRestService
import com.welreno.holo.data.dao.FilterDao
import com.welreno.holo.data.model.Filter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FilterRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val dao: FilterDao,
    private val restService: FilterRestService
) {
    /**
     * Returns the DAO's LiveData of every filter stored under the given action.
     */
    fun getFiltersByAction(action: String): LiveData<List<Filter>> {
        return dao.listAllByAction(action)
    }

    /**
     * Returns the DAO's LiveData of all filters sorted by their order.
     */
    fun getFiltersSortedByOrder(): LiveData<List<Filter>> {
        return dao.listAllSortedByOrder()
    }
}
