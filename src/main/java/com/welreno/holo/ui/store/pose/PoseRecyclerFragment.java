/*
 * Lists the poses of one owner, given by name and id in the arguments, as browse-type cards in a
 * two-column staggered grid. newInstance packs ownerName and ownerId into the arguments and
 * onCreate reads them back. onViewCreated installs the grid layout manager, and onActivityCreated
 * builds the ViewModel from the injected factory, observes it, then passes the owner in as
 * criteria. Each poses emission replaces the adapter, and the latest single pose supplies the
 * fragment name. Card taps, downloads and deletes come back through PoseRecyclerAdapterCallbacks.
 */
package com.welreno.holo.ui.store.pose;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.fragments.StoreChildFragment;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;

import java.util.Objects;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class PoseRecyclerFragment extends StoreChildFragment implements PoseRecyclerAdapterCallbacks, HoloStoreFragment.TitleAlphaProvider {
    /**
     * Must be set by PoseRecyclerFragment_MembersInjector before onActivityCreated uses it;
     * package-private so that class can write it.
     */
    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private PoseViewModel viewModel;

    private static final String OWNER_NAME = "ownerName";
    private static final String OWNER_ID = "ownerId";
    private String ownerName;
    private String ownerId;
    private RecyclerView recyclerView;
    private PoseRecyclerAdapter recyclerAdapter;
    private Pose pose;

    public PoseRecyclerFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws a NullPointerException with this message when the fragment was created without
        // arguments; newInstance always supplies them.
        Objects.requireNonNull(getArguments(), "This fragment needs ownerId and ownerName");
        if (getArguments() != null) {
            ownerName = getArguments().getString(OWNER_NAME);
            ownerId = getArguments().getString(OWNER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_pose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.store_pose_recycler_view);

        // Two vertical columns; PoseCardViewHolder sizes each card to half the screen width to
        // match.
        StaggeredGridLayoutManager manager = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move items between columns to close gaps left by cards of different
        // heights.
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(PoseViewModel.class);
        // Each emission builds a fresh adapter over the new result and installs it.
        viewModel.getPoses().observe(this, result -> {
            recyclerAdapter = new PoseRecyclerAdapter(result, this, PoseCardPresenter.TYPE_BROWSE);
            recyclerView.setAdapter(recyclerAdapter);
        });
        viewModel.getPose().observe(this, result -> {
            pose = result;
        });
        // Set after both observers are registered.
        viewModel.setCriteria(ownerName, ownerId);
    }

    @Override
    public void onPoseDelete(int position, @NotNull String id) {

    }

    @Override
    public void onPoseClick(int position, @NotNull String id) {

    }

    @Override
    public void onPoseDownload(int position, @NotNull String id) {

    }

    @Override
    public String getFragmentName() {
        // Empty until the pose observer has delivered a pose.
        return pose != null ? pose.getCharacter().getName() : "";
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return null;
    }

    @Override
    public float getAlpha() {
        return 0;
    }

    /**
     * onCreate requires the arguments set here, so creating the fragment this way keeps it from
     * failing.
     */
    public static PoseRecyclerFragment newInstance(String ownerName, String ownerId) {
        PoseRecyclerFragment poseRecyclerFragment = new PoseRecyclerFragment();

        Bundle args = new Bundle();
        args.putString(OWNER_NAME, ownerName);
        args.putString(OWNER_ID, ownerId);

        poseRecyclerFragment.setArguments(args);
        return poseRecyclerFragment;
    }
}
