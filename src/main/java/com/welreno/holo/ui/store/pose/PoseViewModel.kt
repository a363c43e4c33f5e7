/*
 * View model that exposes pose data from PoseRepository, driven by two trigger LiveData values.
 * Setting criteria re-queries both the pose list and the single pose. Setting a pose id starts a
 * delete, and its outcome is exposed as a Boolean stream.
 */
package com.welreno.holo.ui.store.pose

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import android.support.annotation.VisibleForTesting

import com.welreno.holo.data.live.AbsentLiveData
import com.welreno.holo.data.model.Criteria
import com.welreno.holo.data.model.Pose
import com.welreno.holo.data.repository.PoseRepository

import javax.inject.Inject

class PoseViewModel @Inject constructor(poseRepository: PoseRepository) : ViewModel() {

    @VisibleForTesting
    private val criteria = MutableLiveData<Criteria>()
    private val poseDelete = MutableLiveData<String>()

    /**
     * switchMap drops the previous repository source whenever criteria changes, so only the latest
     * query's results arrive. A null criteria yields AbsentLiveData instead of a query.
     */
    val poses: LiveData<List<Pose>> = Transformations.switchMap(criteria) {
        when (it) {
            null -> AbsentLiveData.create()
            else -> poseRepository.getPosesByCriteria(it)
        }
    }!!

    val pose: LiveData<Pose> = Transformations.switchMap(criteria) {
        when (it) {
            null -> AbsentLiveData.create()
            else -> poseRepository.getPoseByCriteria(it)
        }
    }!!

    // Exposed to Java as getPoseDelete()
    @get:JvmName("getPoseDelete")
    val poseDeleted: LiveData<Boolean> = Transformations.switchMap(poseDelete) {
         poseRepository.deletePose(it)
    }!!


    fun setCriteria(ownerName: String, ownerId: String) {
        criteria.value = Criteria(ownerName, ownerId)
    }

    fun setPoseDelete(poseId: String) {
        // Setting the same id again is skipped, so repeating a delete for the current id makes no
        // new repository call. A different id does.
        if (poseDelete.value != poseId){
            poseDelete.value = poseId
        }

    }

}
