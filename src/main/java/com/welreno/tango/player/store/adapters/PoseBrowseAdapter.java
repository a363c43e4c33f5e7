/*
 * Shows pose cards in a RecyclerView, fed by a Realm query sorted by one field. setQuery and each
 * pose-load event run a full reload. Each pose-update event runs softUpdate, which swaps in new
 * results only when the count changes. Both paths default the sort to descending popularity, copy
 * the results into mPoses and pass that list to the optional listener. Each view holder gets a
 * presenter built from the adapter type and the character-selection action.
 */
package com.welreno.tango.player.store.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.store.presenters.PoseCardPresenterImpl;
import com.welreno.tango.player.store.views.PoseCardViewHolder;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstracts the logic for filtering and ordering of poses
 * for both catalog and browse presentation within the store.
 */
public class PoseBrowseAdapter extends RecyclerView.Adapter<PoseCardViewHolder> {

    //------------------BEGIN EVENTS------------------

    public static final Event<String> POSE_PLACED_BROWSE = new Event<>();

    //------------------END EVENTS------------------

    //------------------BEGIN VIEW FIELDS---------------------
    private Action<String> mOnCharacterSelection;

    /**
     * Optional listener; it gets the new list after each reload that replaces mPoses.
     */
    private Action<List<Pose>> mOnPosesUpdated;
    /**
     * Held so release can deregister exactly the instances that the constructor registered.
     */
    private Action<Void> mPosesLoadedAction;
    private Action<Pose> mPoseUpdatedAction;
    //------------------END VIEW FIELDS---------------------

    @PoseCardPresenter.PoseAdapterType
    private int mType;
    private Activity mActivity;

    /**
     * Stays null until setQuery is called, and while it is null both update paths do nothing, so
     * the list stays empty.
     */
    private RealmQuery<Pose> mQuery;
    /**
     * A field name without its leading "-" direction marker; mSortOrderReversed holds the
     * direction.
     */
    private String mSortOrder;
    private boolean mSortOrderReversed;
    /**
     * A detached ArrayList copy of the query results, so binding and counting never read a live
     * RealmResults.
     */
    private List<Pose> mPoses;

    /**
     * Registers for pose-load and pose-update events through UIActions bound to the activity, so
     * both refreshes run on the UI thread until release drops those registrations.
     */
    public PoseBrowseAdapter(Activity activity, @PoseCardPresenter.PoseAdapterType int type) {
        // Stable ids come from getItemId, which uses each pose's unique int.
        setHasStableIds(true);

        mActivity = activity;
        mType = type;

        mPoses = new ArrayList<>();

        PoseManager.POSES_LOADED.register(mPosesLoadedAction = new UIAction<Void>(mActivity) {
            @Override
            public void invokeOnUi(Void empty) {
                PoseBrowseAdapter.this.update();
            }
        });

        Pose.POSE_UPDATED.register(mPoseUpdatedAction = new UIAction<Pose>(mActivity) {
            @Override
            public void invokeOnUi(Pose pose) {
                PoseBrowseAdapter.this.softUpdate();
            }
        });
    }

    /**
     * Drops the listeners registered in the constructor, for when the list's view is destroyed.
     */
    public void release() {
        PoseManager.POSES_LOADED.deregister(mPosesLoadedAction);
        Pose.POSE_UPDATED.deregister(mPoseUpdatedAction);
    }

    public void setOnPosesUpdated(Action<List<Pose>> onPosesUpdated) {
        this.mOnPosesUpdated = onPosesUpdated;
    }

    /**
     * A leading "-" means descending: "-popularity" becomes field "popularity" with
     * mSortOrderReversed true. Null clears both, so the next update falls back to "-popularity".
     * It does not reload by itself; the new order applies on the next update or softUpdate.
     */
    public void setSortOrder(String sortOrder) {
        if (sortOrder != null) {
            if (sortOrder.startsWith("-")) {
                mSortOrder = sortOrder.substring(1);
                mSortOrderReversed = true;
            } else {
                mSortOrder = sortOrder;
                mSortOrderReversed = false;
            }
        } else {
            mSortOrder = null;
            mSortOrderReversed = false;
        }
    }

    /**
     * Setting the query reloads at once, so call setSortOrder first if you want a non-default
     * order on the first load.
     */
    public void setQuery(RealmQuery<Pose> query) {
        mQuery = query;
        update();
    }

    private void update() {
        // if no Query has been set, nothing should be shown.
        if (mQuery != null) {
            // by default, sort by popularity if no other sort is specified.
            if (mSortOrder == null) {
                setSortOrder("-popularity");
            }
            Realm realm = Realm.getDefaultInstance();
            // Joins a transaction the caller already has open instead of beginning a nested one,
            // and commits only the one it began.
            boolean inTransaction = realm.isInTransaction();
            if (!inTransaction) {
                realm.beginTransaction();
            }
            Sort sort = (mSortOrderReversed ? Sort.DESCENDING : Sort.ASCENDING);
            // Realm.getDefaultInstance is not closed until after the query and copy, so the query
            // runs against an open instance.
            mPoses = new ArrayList<>(mQuery.findAll().sort(mSortOrder, sort));
            notifyDataSetChanged();
            if (!inTransaction) {
                realm.commitTransaction();
            }
            realm.close();

            if(mOnPosesUpdated != null) {
                mOnPosesUpdated.invoke(mPoses);
            }

        }
    }

    /**
     * Returns true only when the result count differs from the current list. Reordering or field
     * changes that keep the count the same leave mPoses and the view untouched. For example, 12
     * poses before and 12 after returns false with no notify.
     */
    public boolean softUpdate() {
        // if no Query has been set, nothing should be shown.
        if (mQuery != null) {
            // by default, sort by popularity if no other sort is specified.
            if (mSortOrder == null) {
                setSortOrder("-popularity");
            }
            Realm realm = Realm.getDefaultInstance();
            boolean inTransaction = realm.isInTransaction();
            if (!inTransaction) {
                realm.beginTransaction();
            }
            Sort sort = (mSortOrderReversed ? Sort.DESCENDING : Sort.ASCENDING);
            List<Pose> newPoses = new ArrayList<>(mQuery.findAll().sort(mSortOrder, sort));
            if (!inTransaction) {
                realm.commitTransaction();
            }


            // The Realm instance is closed on both branches, after the comparison and any listener
            // call.
            if(newPoses.size() != mPoses.size()) {
                mPoses = newPoses;
                notifyDataSetChanged();
                if(mOnPosesUpdated != null) {
                    mOnPosesUpdated.invoke(mPoses);
                }
                realm.close();

                return true;
            }

            realm.close();

        }

        return false;

    }

    @Override
    public PoseCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_filter, parent, false);
        // The presenter captures mOnCharacterSelection as it is now, so holders created before
        // setOnCharacterSelection keep the old action.
        PoseCardPresenter presenter = new PoseCardPresenterImpl(mType, mOnCharacterSelection);
        return new PoseCardViewHolder(v, presenter, viewType);
    }

    @Override
    public void onBindViewHolder(PoseCardViewHolder holder, int position) {
        holder.setPose(mPoses.get(position));
    }

    @Override
    public void onViewRecycled(PoseCardViewHolder holder) {
        super.onViewRecycled(holder);

        // Lets the holder drop its pose state before it is reused for another position.
        holder.recycle();
    }

    public void setOnCharacterSelection(Action<String> onCharacterSelection) {
        this.mOnCharacterSelection = onCharacterSelection;
    }

    @Override
    public long getItemId(int position) {

        // Returns 0 when the pose object is no longer valid in Realm or has no unique int, so such
        // rows share id 0.
        Pose pose = mPoses.get(position);
        long result=0;

        if(pose.isValid()) {
            Long uniqueId = pose.getUniqueInt();
            if (uniqueId != null) {
                result = uniqueId.longValue();
            }
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return (mPoses == null)? 0 : mPoses.size();
    }

    // Set the appropriate view type for this position: every fourth card uses type 2
    @Override
    public int getItemViewType(int position) {
        // Positions 0, 4, 8 and so on get type 2, and all others get type 1. The type is passed
        // through to PoseCardViewHolder.
        if (position % 4 == 0) {
            return 2;
        } else {
            return 1;
        }
    }

}
