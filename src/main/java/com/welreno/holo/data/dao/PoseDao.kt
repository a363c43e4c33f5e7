/*
 * Looks up poses by a caller-chosen field and string value. viewBy wraps the first match, which is
 * null when nothing matches, and listBy wraps every match in a LiveDataRealm.
 */
package com.welreno.holo.data.dao

import com.welreno.holo.data.live.LiveDataRealm
import com.welreno.holo.data.live.LiveDataSingleRealm
import com.welreno.holo.data.model.Pose

class PoseDao() : GenericDao<Pose>(Pose::class.java){

    fun viewBy(field: String, value: String): LiveDataSingleRealm<Pose> {
        val model = getRealm().where(modelClass)
                .equalTo(field, value)
                .findFirst()
        return LiveDataSingleRealm(model)
    }

    fun listBy(field: String, value: String): LiveDataRealm<Pose> {
        val results = getRealm().where(modelClass)
                .equalTo(field, value)
                .findAll()
        return LiveDataRealm(results)
    }

}
