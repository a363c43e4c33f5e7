package com.welreno.holo.data.repository

import android.arch.lifecycle.LiveData
import com.welreno.holo.data.AppExecutors
import com.welreno.holo.data.api.PoseRestService
import com.welreno.holo.data.dao.PoseDao
import com.welreno.holo.data.model.Criteria
import com.welreno.holo.data.model.Pose
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PoseRepository @Inject constructor(
    private val appExecutors: AppExecutors,
    private val dao: PoseDao,
    private val restService: PoseRestService
) {
    /**
     * Local only: the poses whose criteria field equals the criteria id.
     */
    fun getPosesByCriteria(criteria: Criteria): LiveData<List<Pose>> {
        return dao.listBy(criteria.ownerField, criteria.ownerId)
    }

    /**
     * Local only: the first pose matching the criteria.
     */
    fun getPoseByCriteria(criteria: Criteria): LiveData<Pose> {
        return dao.viewBy(criteria.ownerField, criteria.ownerId)
    }

    /**
     * Removes the stored pose with this id; the value is false when there was none to remove.
     */
    fun deletePose(poseId: String): LiveData<Boolean> {
        return dao.deleteById(poseId)
    }
}
