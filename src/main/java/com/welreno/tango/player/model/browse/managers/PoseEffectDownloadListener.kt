/*
 * Marks the stored PostEffect with the given id as downloaded each time one of its download tasks
 * completes; every other download callback does nothing.
 */
package com.welreno.tango.player.model.browse.managers

import com.welreno.holo.data.model.PostEffect
import com.welreno.tango.player.utilities.RealmUtilities
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener

class PoseEffectDownloadListener(val id:String) : FileDownloadListener() {
    override fun warn(task: BaseDownloadTask?) {

    }
    override fun completed(task: BaseDownloadTask?) {
        // This runs once per completed task, and the !! throws if no PostEffect with this id is
        // stored any more.
        val postEffect = RealmUtilities.getById(PostEffect::class.java, id)!!
        postEffect.downloadCompleted()
    }
    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

    }
    override fun error(task: BaseDownloadTask?, e: Throwable?) {

    }
    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

    }
    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

    }
}
