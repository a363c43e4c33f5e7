/*
 * Shows the poses matched by a Realm query as cards in a RecyclerView, ordered by a field name
 * chosen through setSortOrder. setQuery stores the query and calls update, which reruns the query,
 * replaces the whole list and redraws every card. The constructor also registers two UIAction
 * callbacks tied to the activity: one runs update when poses finish loading, and one runs
 * softUpdate when a single pose changes. These callbacks stay registered until release is called.
 * setSortOrder does not reload anything itself, so call it before setQuery or before the next
 * event.
 */
package com.welreno.holo.ui.store.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.holo.ui.store.presenters.PoseCardPresenterImpl;
import com.welreno.holo.ui.store.views.PoseCardViewHolder;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class PoseBrowseAdapter extends
        RecyclerView.Adapter<PoseCardViewHolder> {

    // events

    public static final Event<String> POSE_PLACED_BROWSE
            = new Event<>();

    /**
     * Passed to the UIAction wrappers that carry the two event callbacks.
     */
    private Activity mActivity;

    /**
     * Handed to every card presenter created in onCreateViewHolder.
     */
    @PoseCardPresenter.PoseAdapterType
    private int mType;

    // data

    private List<Pose> mPoses;
    /**
     * Null until setQuery is called; while it is null, update and softUpdate do nothing.
     */
    private RealmQuery<Pose> mQuery;
    private String mSortOrder;
    private boolean mSortOrderReversed;

    /**
     * Read only when a view holder is created, so holders made before this is set keep the old
     * value.
     */
    private Action<String> mOnCharacterSelection;
    private Action<List<Pose>> mOnPosesUpdated;
    private Action<Void> mPosesLoadedAction;
    private Action<Pose> mPoseUpdatedAction;

    public PoseBrowseAdapter(
            Activity activity,
            @PoseCardPresenter.PoseAdapterType int poseViewType) {

        // Stable ids make RecyclerView rely on getItemId, which reads each pose's unique integer.
        setHasStableIds(true);

        mActivity = activity;
        mType = poseViewType;

        mPoses = new ArrayList<>();

        PoseManager.POSES_LOADED.register(
                mPosesLoadedAction = new UIAction<Void>(mActivity) {
                    @Override
                    public void invokeOnUi(Void aVoid) {
                        update();
                    }
                }
        );

        Pose.POSE_UPDATED.register(
                mPoseUpdatedAction = new UIAction<Pose>(mActivity) {
                    @Override
                    public void invokeOnUi(Pose pose) {
                        softUpdate();
                    }
                }
        );
    }

    /**
     * Drops the listeners registered in the constructor, for when the list's view is destroyed.
     */
    public void release() {
        PoseManager.POSES_LOADED.deregister(mPosesLoadedAction);
        Pose.POSE_UPDATED.deregister(mPoseUpdatedAction);
    }

    public void setOnPosesUpdated(Action<List<Pose>> onPosesUpdated) {
        mOnPosesUpdated = onPosesUpdated;
    }

    /**
     * A leading "-" means descending, so "-popularity" sorts on "popularity" in descending order
     * and "name" sorts ascending; null clears the choice, and update then falls back to its
     * default.
     */
    public void setSortOrder(String sortOrder) {
        if (sortOrder != null) {
            if (sortOrder.startsWith("-")) {
                mSortOrder = sortOrder.substring(1);
                mSortOrderReversed = true;
            }
            else {
                mSortOrder = sortOrder;
                mSortOrderReversed = false;
            }
        }
        else {
            mSortOrder = null;
            mSortOrderReversed = false;
        }
    }

    public void setQuery(RealmQuery<Pose> query) {
        mQuery = query;
        update();
    }

    private void update() {
        if (mQuery == null) {
            return;
        }

        // A missing sort order falls back to "popularity", descending.
        if (mSortOrder == null) {
            mSortOrder = "popularity";
            mSortOrderReversed = true;
        }

        // The transaction is opened only when none is running, and is committed only in that case,
        // so a caller's own transaction is left for the caller to finish.
        Realm realm = Realm.getDefaultInstance();
        boolean wasInTransaction = realm.isInTransaction();
        if (!wasInTransaction) {
            realm.beginTransaction();
        }

        Sort sort = mSortOrderReversed ? Sort.DESCENDING : Sort.ASCENDING;
        // The query results are copied into an ArrayList, which fixes which poses are shown and in
        // what order until the next update.
        mPoses = new ArrayList<>(mQuery.findAll().sort(mSortOrder, sort));

        notifyDataSetChanged();

        if (!wasInTransaction) {
            realm.commitTransaction();
        }
        realm.close();

        if (mOnPosesUpdated != null) {
            mOnPosesUpdated.invoke(mPoses);
        }
    }

    /**
     * Returns true only when the result count changed, for example from 12 poses to 13. A result
     * with the same count, even if reordered or edited, leaves the current list and display
     * unchanged and returns false.
     */
    public boolean softUpdate() {
        if (mQuery == null) {
            return false;
        }

        if (mSortOrder == null) {
            mSortOrder = "popularity";
            mSortOrderReversed = true;
        }

        Realm realm = Realm.getDefaultInstance();

        Sort sort = mSortOrderReversed ? Sort.DESCENDING : Sort.ASCENDING;
        List<Pose> newPoses = new ArrayList<>(mQuery.findAll().sort(mSortOrder, sort));

        if (newPoses.size() != mPoses.size()) {
            mPoses = newPoses;
            notifyDataSetChanged();

            if (mOnPosesUpdated != null) {
                mOnPosesUpdated.invoke(mPoses);
            }

            realm.close();
            return true;
        }

        realm.close();
        return false;
    }

    @Override
    public PoseCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View poseCardView = layoutInflater.inflate(
                R.layout.store_pose_panel, viewGroup, false);

        PoseCardPresenter poseCardPresenter = new PoseCardPresenterImpl(mType,
                mOnCharacterSelection);

        // The view type from getItemViewType is passed on to the holder.
        return new PoseCardViewHolder(poseCardView, poseCardPresenter, i);
    }

    @Override
    public void onBindViewHolder(PoseCardViewHolder viewHolder, int i) {
        viewHolder.setPose(mPoses.get(i));
    }

    @Override
    public void onViewRecycled(PoseCardViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);

        viewHolder.recycle();
    }

    public void setOnCharacterSelection(Action<String> onCharacterSelection) {
        mOnCharacterSelection = onCharacterSelection;
    }

    @Override
    public long getItemId(int i) {
        Pose p = mPoses.get(i);

        // An invalid pose or a null unique integer falls back to id 0, so several such cards can
        // share that id.
        if (p.isValid()) {
            Long id = p.getUniqueInt();
            if (id != null) {
                return id;
            }
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return mPoses == null ? 0 : mPoses.size();
    }

    // every fourth card uses a different panel type
    @Override
    public int getItemViewType(int position) {
        // Positions 0, 4 and 8 give type 2, while positions 1 to 3 and 5 to 7 give type 1.
        if (position % 4 == 0) {
            return 2;
        }
        else {
            return 1;
        }
    }
}
