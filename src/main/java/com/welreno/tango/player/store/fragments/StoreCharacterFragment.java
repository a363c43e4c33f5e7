/*
 * Shows every pose of one character in a two-column staggered grid; getInstance passes the
 * character id in through the arguments. onActivityCreated reads that id, builds a
 * PoseBrowseAdapter over a Realm query for it and installs the grid, and onDestroyView releases
 * the adapter again. onStart and onStop fire the opened and closed events, and a right fling pops
 * the parent store's back stack. The title comes from the character of the first matching pose.
 */
package com.welreno.tango.player.store.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.store.HoloStoreFragment;
import com.welreno.tango.player.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.views.FlingBackView;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;

import io.realm.Realm;
import io.realm.RealmQuery;

public class StoreCharacterFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {
    public static final Event<Void> CHARACTER_FRAGMENT_OPENED = new Event<>();
    public static final Event<Void> CHARACTER_FRAGMENT_CLOSED = new Event<>();
    private static final String CHARACTER_ID = "CHARACTER_ID";

    /**
     * Handed to the store parent as the alpha event, while getAlpha stays at 1 regardless.
     */
    private final Event<Float> ALPHA_UPDATED = new Event<>();

    public static StoreCharacterFragment getInstance(String character) {
        StoreCharacterFragment fragment = new StoreCharacterFragment();
        Bundle args = new Bundle();
        args.putString(CHARACTER_ID, character);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_character, container, false);
        ((FlingBackView) view.findViewById(R.id.store_character_fling)).setOnFlingRightAction(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                if(getParentFragment() instanceof HoloStoreFragment)
                    ((HoloStoreFragment)getParentFragment()).popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onDetach () {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RecyclerView content = getView().findViewById(R.id.store_character_content);
        ((PoseBrowseAdapter) content.getAdapter()).release();
        content.setAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String characterId = getArguments().getString(CHARACTER_ID);

        RecyclerView content = getView().findViewById(R.id.store_character_content);
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);
        // The sides and top use poses_padding, while the bottom uses the filter bar height
        // instead.
        content.setPadding(padding, padding, padding, getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height));

        // The second argument is the card type, character cards here; the two-column grid is set
        // up below.
        PoseBrowseAdapter adapter = new PoseBrowseAdapter(getActivity(), PoseCardPresenter.TYPE_CHARACTER);
        content.setAdapter(adapter);

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<Pose> poses = realm.where(Pose.class).equalTo("characterId", characterId);
                // The sort order is set before the query is handed to the adapter.
                adapter.setSortOrder("-popularity");
                adapter.setQuery(poses);
            }
        });
        realm.close();

        StaggeredGridLayoutManager gridLayoutManager = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets the grid move items between the two columns to close gaps.
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        content.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onStart() {
        super.onStart();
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
        // Opens a transaction only if none is running on this Realm, and commits only the one it
        // opened, so a caller's transaction is left open; Realm does not allow nested
        // transactions.
        boolean transactionAlive = realm.isInTransaction();
        if (!transactionAlive)
            realm.beginTransaction();
        Pose pose = realm.where(Pose.class).equalTo("characterId", characterId).findFirst();
        // The Pose is read before realm.close(); pose is null when the character has no poses.
        String name = pose != null ? pose.getCharacter().getName() : "";
        if (!transactionAlive)
            realm.commitTransaction();
        realm.close();
        return name;
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return ALPHA_UPDATED;
    }

    @Override
    public float getAlpha() {
        return 1f;
    }
}
