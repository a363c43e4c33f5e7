/*
 * Keeps the post effects in the local Realm store in step with the server, and decides which
 * effect is active while video is captured. sync lists every stored id as a deletion candidate and
 * then requests the first page. loadAction stores each page, removes returned ids from that list,
 * and chains to the next page. On the last page it deletes the ids still listed. During capture a
 * blocked choice waits in inactivePostEffect until the preview-closed event makes it active.
 */
package com.welreno.tango.player.model.browse.managers

import com.welreno.holo.data.model.PostEffect
import com.welreno.tango.player.ar.CaptureManager
import com.welreno.tango.player.fragments.PreviewAndShareFragment
import com.welreno.tango.player.utilities.Action
import com.welreno.tango.player.utilities.HoloHttpRequest
import com.welreno.tango.player.utilities.HttpRequest
import com.google.gson.annotations.SerializedName
import com.liulishuo.filedownloader.FileDownloader
import io.realm.Realm
import io.realm.RealmList
import org.greenrobot.eventbus.Subscribe

object PostEffectManager {
    var activePostEffect:PostEffect? = null
        private set
    private var inactivePostEffect:PostEffect? = null
    /**
     * Ids stored locally but not yet returned in the current sync's pages. sync fills it,
     * loadAction shrinks it, and whatever remains after the last page is deleted.
     */
    private val postEffectsToDelete = ArrayList<String>()
    private var useCaches = true
    private var videoCaptureActive = false

    private data class Pagination(
            var current_page: Long = 0,
            var num_results: Long = 0,
            var total_pages: Long = 0,
            var next:String? = null
    )

    private data class ResponseData(
            @SerializedName("data")
            var responseData:List<PostEffect> = ArrayList(),
            var pagination:Pagination = Pagination()
    )

    /**
     * Registering with the default EventBus here lets onPreviewClosedEvent receive events from the
     * first use of this object on.
     */
    init {
        CaptureManager.VIDEO_CAPTURE_START.register(Action{
            videoCaptureActive = true
        })
        CaptureManager.VIDEO_CAPTURE_STOPPED.register(Action{
            videoCaptureActive = false
        })
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    // From EventBus Thread
    @Subscribe
    fun onPreviewClosedEvent(event: PreviewAndShareFragment.ClosedEvent) {
        // applyPostEffect sets inactivePostEffect in every branch, so this promotes the last
        // requested effect, including one held back during capture.
        activePostEffect = inactivePostEffect
    }

    fun applyPostEffect(postEffect:PostEffect?) {
        if(videoCaptureActive) {
            if(canApplyPostEffect(postEffect)) {
                activePostEffect = postEffect
            }
            inactivePostEffect = postEffect
        } else {
            inactivePostEffect = postEffect
            activePostEffect = postEffect
        }
    }

    fun canApplyPostEffect(postEffect:PostEffect?) : Boolean {
        if(!videoCaptureActive) return true
        val currentPostEffect = activePostEffect ?: return true
        // Example during capture with effect A of priority 5 active: A passes, effect B fails and
        // null fails. If A had priority 0, any non-null effect would pass.
        return postEffect != null && (postEffect.id == currentPostEffect.id || currentPostEffect.priority == 0L)
    }

    fun canUsePostEffect(postEffect:PostEffect?) : Boolean {
        if(!videoCaptureActive) return true
        val currentPostEffect = activePostEffect ?: return true
        // Looser than canApplyPostEffect: with A (priority 5) active, null passes, and B passes
        // when B's priority is 0. B with priority 3 fails.
        return postEffect == null || postEffect.id == currentPostEffect.id || currentPostEffect.priority == 0L || postEffect.priority == 0L
    }

    private fun loadAction(response: HttpRequest.Response) {
        // When asObject yields null, an empty ResponseData with no items and a null next link is
        // used. An invalid response stores nothing, runs no deletion and requests no further page.
        val responseData = response.asObject(ResponseData::class.java) ?: ResponseData()
        if (response.isValid) {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            responseData.responseData.forEach {
                postEffectsToDelete.remove(it.id)
                val realmPostEffect = realm.where(PostEffect::class.java).equalTo("id", it.id).findFirst()
                if(realmPostEffect != null) {
                    // The incoming object lacks the local download state. So the stored poses, and
                    // unmanaged copies of the stored watermark assets, are moved onto it before
                    // copyToRealmOrUpdate overwrites the record.
                    it.downloadedPoses = RealmList()
                    realmPostEffect.downloadedPoses.forEach { pose ->
                        it.downloadedPoses.add(pose)
                    }
                    realmPostEffect.downloadedWatermarkAssets.forEach { asset ->
                        val downloadedAsset = realm.copyFromRealm(asset)!!
                        it.downloadedWatermarkAssets.add(downloadedAsset)
                    }

                    val postEffect = realm.copyToRealmOrUpdate(it)!!
                    // Only effects that already had downloaded poses download again. The listener
                    // finds the effect by id, and start runs this listener's queued tasks
                    // serially.
                    if(postEffect.downloadedPoses.size > 0) {
                        val downloadListener = PoseEffectDownloadListener(postEffect.id)
                        val tasks = postEffect.download(downloadListener)
                        if(tasks.isNotEmpty()) {
                            FileDownloader.getImpl().start(downloadListener, true)
                        }
                    }
                } else {
                    realm.copyToRealmOrUpdate(it)
                }
            }

            // Deletion runs on the page with no next link, after every earlier page has been
            // stored.
            if(responseData.pagination.next == null) {
                postEffectsToDelete.forEach {
                    val postEffect = realm.where(PostEffect::class.java).equalTo("id", it).findFirst()
                    if(postEffect != null) {
                        // Walks backwards so that deleting an asset does not shift indexes still
                        // to be visited. The first index equals the size, which getOrNull turns
                        // into null, so it is skipped.
                        for(i in postEffect.downloadedWatermarkAssets.size downTo 0) {
                            val watermarkAsset = postEffect.downloadedWatermarkAssets.getOrNull(i)
                            if(watermarkAsset != null) {
                                val f = watermarkAsset.localFile
                                if(f.exists()) {
                                    f.delete()
                                }
                                watermarkAsset.deleteFromRealm()
                            }
                        }
                        postEffect.deleteFromRealm()
                    }
                }
            }

            realm.commitTransaction()
            realm.close()

            // The next page is requested after this page is stored, so pages are handled one
            // at a time.
            if(responseData.pagination.next != null) {
                // Each next page runs loadAction again on the background callback, so
                // postEffectsToDelete and useCaches carry across the whole chain.
                HoloHttpRequest.create(responseData.pagination?.next, useCaches)
                        .addRequestProperty("Accept", "application/json")
                        .setAsync(true)
                        .setAsyncBackgroundCallback(Action<HttpRequest.Response>({
                            loadAction(it)
                        }))
                        .execute()
            }
        }
    }

    @JvmOverloads fun sync(useCaches:Boolean = true) {
        this.useCaches = useCaches
        val url = "/api/v1/holo-post-effects"
        postEffectsToDelete.clear()

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // This snapshot of every stored id is taken before the first request; loadAction removes
        // each id the server returns.
        val results = realm.where(PostEffect::class.java).findAll().map { it.id }
        realm.commitTransaction()
        realm.close()

        postEffectsToDelete.addAll(results)

        HoloHttpRequest.create(url, useCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(Action<HttpRequest.Response>({
                    loadAction(it)
                }))
                .execute()
    }
}
