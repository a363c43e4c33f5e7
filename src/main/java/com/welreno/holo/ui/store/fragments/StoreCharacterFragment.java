/*
 * Lists the poses of one character in a two-column staggered grid; getInstance passes the
 * character id through the fragment arguments. The view is inflated in onCreateView, filled from a
 * Realm query in onActivityCreated, and has its adapter released in onDestroyView. onStart and
 * onStop fire the opened and closed events. A right fling pops the parent store's back stack, and
 * the title comes from the character of the first matching pose.
 */
package com.welreno.holo.ui.store.fragments;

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
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.views.FlingBackView;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;

import io.realm.Realm;
import io.realm.RealmQuery;

public class StoreCharacterFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {

    private static final String CHARACTER_ID = "CHARACTER_ID";

    public static final Event<Void> CHARACTER_FRAGMENT_OPENED = new Event<>();
    public static final Event<Void> CHARACTER_FRAGMENT_CLOSED = new Event<>();

    private final Event<Float> ALPHA_UPDATED = new Event<>();

    /**
     * Use this instead of the constructor so the id is kept in the arguments, which Android
     * restores when it re-creates the fragment.
     */
    public static StoreCharacterFragment getInstance(String characterId) {
        StoreCharacterFragment fragment = new StoreCharacterFragment();
        Bundle args = new Bundle();

        args.putString(CHARACTER_ID, characterId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_character, container, false);

        FlingBackView fling = view.findViewById(R.id.store_character_fling);
        // Flinging right goes back, but only when the parent is a HoloStoreFragment.
        fling.setOnFlingRightAction(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                if (getParentFragment() instanceof HoloStoreFragment) {
                    ((HoloStoreFragment) getParentFragment()).popBackStack();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        // Releases the adapter created in onActivityCreated and detaches it from the list.
        RecyclerView content = getView().findViewById(R.id.store_character_content);
        ((PoseBrowseAdapter) content.getAdapter()).release();
        content.setAdapter(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String characterId = getArguments().getString(CHARACTER_ID);

        RecyclerView content = getView().findViewById(R.id.store_character_content);

        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);
        // Bottom padding equals the filter bar height; the other sides use the pose padding.
        content.setPadding(padding, padding, padding, getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height));

        PoseBrowseAdapter adapter = new PoseBrowseAdapter(getActivity(), PoseCardPresenter.TYPE_CHARACTER);
        content.setAdapter(adapter);

        Realm realm = Realm.getDefaultInstance();

        // The query and the sort order string are handed to the adapter before the Realm is
        // closed.
        RealmQuery<Pose> poses = realm.where(Pose.class).equalTo("characterId", characterId);
        adapter.setSortOrder("-popularity");
        adapter.setQuery(poses);

        realm.close();

        // Two vertical columns, with a gap strategy that lets items move between spans to fill
        // gaps.
        StaggeredGridLayoutManager gridLayoutManager = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        content.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fired on every start and stop, so listeners receive paired open and close notifications.
        CHARACTER_FRAGMENT_OPENED.invoke();
    }

    @Override
    public void onStop() {
        super.onStop();
        CHARACTER_FRAGMENT_CLOSED.invoke();
    }

    @Override
    public String getFragmentName() {

        String characterId = getArguments().getString(CHARACTER_ID);

        Realm realm = Realm.getDefaultInstance();
        // Name comes from the character of the first pose; with no poses for the id, findFirst
        // returns null and an empty name is returned.
        Pose out = realm.where(Pose.class).equalTo("characterId", characterId).findFirst();
        if (out == null) {
            realm.close();
            return "";
        }

        // The name is read before the Realm is closed.
        String name = out.getCharacter().getName();
        realm.close();
        return name;
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return ALPHA_UPDATED;
    }

    /**
     * The title alpha stays fixed at 1, and this class itself never invokes ALPHA_UPDATED.
     */
    @Override
    public float getAlpha() {
        return 1;
    }
}
