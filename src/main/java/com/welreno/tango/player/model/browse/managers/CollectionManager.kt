/*
 * Syncs holo collections from a paginated HTTP API into the default Realm. sync clears the stored
 * HoloCollection objects when the first response is valid, then passes that response to
 * loadAction. loadAction requests the next page with itself as the callback and upserts the
 * current page. For each collection that has both poses and post effects, it links the downloaded
 * poses to those post effects with PosePointer entries. The useCaches flag is shared by every page
 * request in a run and is overwritten by each call to sync.
 */
package com.welreno.tango.player.model.browse.managers

import com.welreno.holo.data.model.HoloCollection
import com.welreno.holo.data.model.Pose
import com.welreno.holo.data.model.PosePointer
import com.welreno.holo.data.model.PostEffect
import com.welreno.tango.player.utilities.Action
import com.welreno.tango.player.utilities.HoloHttpRequest
import com.welreno.tango.player.utilities.HttpRequest
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmResults

object CollectionManager {
    private data class Pagination(
            var current_page: Long = 0L,
            var num_results: Long = 0L,
            var total_pages: Long = 0L,
            var next: String? = null
    )

    private data class ResponseData(
            @SerializedName("data")
            var responseData: List<HoloCollection> = ArrayList(),

            var pagination: Pagination = Pagination()
    )

    /**
     * sync sets this and loadAction reads it for follow-up pages, so concurrent syncs share
     * whichever value was set last.
     */
    private var useCaches: Boolean = true

    private fun loadAction(response: HttpRequest.Response) {
        // A body that cannot be parsed becomes an empty ResponseData, which gives no next page and
        // no collections to write.
        val responseData = response.asObject(ResponseData::class.java) ?: ResponseData()
        if (response.isValid) {
            // Load the following page, if any
            if (responseData.pagination.next != null) {
                // The next page is requested before this page is written, and its callback runs
                // asynchronously, so pages are not guaranteed to be stored in order.
                HoloHttpRequest.create(responseData.pagination.next!!, useCaches)
                        .addRequestProperty("Accept", "application/json")
                        .setAsync(true)
                        .setAsyncBackgroundCallback(Action(::loadAction))
                        .execute()
            }


            // Each background callback opens its own Realm instance and closes it after
            // committing.
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()

            responseData.responseData.forEach { collectionData ->
                val collection = realm.copyToRealmOrUpdate(collectionData)
                if (collection != null) {
                    // Collections that lack poses or post effects are still stored but get no pose
                    // links.
                    if (collection.poses.isNotEmpty() && collection.postEffects.isNotEmpty()) {
                        val poseIds = collection.poses.map { it.id }
                        // Only poses marked downloadedInternal qualify. For example, 3 poses with
                        // 2 downloaded and 2 post effects give up to 4 new pointers.
                        val poses: RealmResults<Pose> = realm.where(Pose::class.java)
                                .`in`("id", poseIds.toTypedArray())
                                .equalTo("downloadedInternal", true)
                                .findAll()

                        val postEffectIds = collection.postEffects.map { it.id }
                        val postEffects: RealmResults<PostEffect> = realm.where(PostEffect::class.java)
                                .`in`("id", postEffectIds.toTypedArray())
                                .findAll()

                        // Mark every downloaded pose of the collection as usable with each of its post effects
                        postEffects.forEach { postEffect ->
                            poses.forEach { pose ->
                                val posePointer = PosePointer(pose.id)
                                // Pointers already present, as judged by contains, are skipped, so
                                // repeated syncs do not append equal duplicates.
                                if (!postEffect.downloadedPoses.contains(posePointer)) {
                                    postEffect.downloadedPoses.add(posePointer)
                                }
                            }
                        }
                    }
                }
            }

            realm.commitTransaction()
            realm.close()
        }
    }

    @JvmOverloads
    fun sync(useCachesIn: Boolean = true) {
        useCaches = useCachesIn
        val url = "/api/v1/holo-collections"

        HoloHttpRequest.create(url, useCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(Action { response ->
                    if (response.isValid) {

                        val realm = Realm.getDefaultInstance()
                        realm.beginTransaction()
                        // The delete runs only for the first page, in its own transaction before
                        // loadAction writes. An invalid first response leaves the existing
                        // collections untouched.
                        realm.delete(HoloCollection::class.java)
                        realm.commitTransaction()
                        realm.close()

                        loadAction(response)
                    }
                })
                .execute()
    }
}
