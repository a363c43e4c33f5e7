/*
 * RecyclerView adapter that shows a fixed list of Pose items as store pose panels. Each created
 * PoseCardViewHolder receives the adapter type and the callbacks for user actions. Each bind hands
 * the holder one item with its position.
 */
package com.welreno.holo.ui.store.pose

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.welreno.holo.android.R
import com.welreno.holo.data.model.Pose
import com.welreno.holo.ui.store.generic.PoseCardPresenter

class PoseRecyclerAdapter(private val poses: List<Pose>,
                          private val callback: PoseRecyclerAdapterCallbacks,
                          @PoseCardPresenter.PoseAdapterType private val type: Int) : RecyclerView.Adapter<PoseCardViewHolder>() {


    /**
     * The count follows the list given at construction, and this adapter has no way to replace
     * that list.
     */
    override fun getItemCount(): Int = poses.size

    /**
     * getItemViewType is not overridden, so viewType is always 0; the type property is
     * forwarded here instead.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoseCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.store_pose_panel, parent, false)
        return PoseCardViewHolder(view, type, callback)
    }

    override fun onBindViewHolder(holder: PoseCardViewHolder, position: Int) {
        // The position is passed along with the item, matching the position parameter of every
        // PoseRecyclerAdapterCallbacks method.
        holder.onBindViewHolder(poses[position], position)
    }

    override fun onViewRecycled(holder: PoseCardViewHolder) {
        // The holder's own recycle() runs first, before the superclass handling, each time a view
        // is recycled.
        holder.recycle()
        super.onViewRecycled(holder)
    }
}
