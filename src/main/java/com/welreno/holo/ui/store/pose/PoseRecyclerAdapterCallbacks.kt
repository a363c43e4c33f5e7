/*
 * Callbacks for three pose-card actions, each reporting adapter position and pose id.
 */
package com.welreno.holo.ui.store.pose

interface PoseRecyclerAdapterCallbacks {

    fun onPoseDownload(position: Int, poseId: String)
    fun onPoseClick(position: Int, poseId: String)
    fun onPoseDelete(position: Int, poseId: String)
}
