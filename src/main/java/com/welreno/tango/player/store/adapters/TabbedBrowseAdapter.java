/*
 * Builds a horizontally paged browse screen in which each page is a two-column grid of poses
 * chosen by one Filter, and keeps a TabLayout in step with those pages. Filters are read from
 * Realm, sorted by "order" and detached into a list. They are read again whenever FilterManager
 * signals a finished load, and the tabs are rebuilt only when the count or the ids change. Each
 * page holder owns a PoseBrowseAdapter whose query is picked from the filter's action, and it
 * swaps between the grid and an empty-state view as the pose list changes. Selecting a tab scrolls
 * the pager, recolours the indicator and publishes the filter's unique name on FILTER_SELECTED,
 * while a scroll listener selects the tab of the page the pager settles on; release undoes the
 * listener registrations.
 */
package com.welreno.tango.player.store.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.tango.player.model.browse.Filter;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.HoloRecyclerView;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.lsjwzh.widget.recyclerviewpager.TabLayoutSupport;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class TabbedBrowseAdapter extends RecyclerView.Adapter<TabbedBrowseAdapter.TabbedBrowseViewHolder>
                                 implements TabLayoutSupport.ViewPagerTabLayoutAdapter {
    private static final String TAG = TabbedBrowseAdapter.class.getSimpleName();

    /**
     * Static, so every instance publishes to the same listeners; the payload is the selected
     * filter's unique name.
     */
    public static final Event<String> FILTER_SELECTED = new Event<>();

    private Activity mActivity;
    /**
     * Detached copies made with copyFromRealm, so they stay readable after the Realm that loaded
     * them is closed; tab index i, page position i and filters.get(i) always describe the same
     * filter.
     */
    private List<Filter> filters;
    private RecyclerViewPager mRecyclerViewPager;
    private TabLayout mTabLayout;
    /**
     * Read only when a page is created in onCreateViewHolder, so setting it later affects only
     * pose adapters created after that.
     */
    private Action<String> mOnCharacterSelection;
    /**
     * Shared by every page's inner grid so pose cards can be reused across pages, instead of each
     * grid keeping its own pool.
     */
    private RecyclerView.RecycledViewPool mViewPool;
    private UIAction<Void> mFiltersLoadedAction;
    /**
     * Grows by one for each page holder ever created and is never trimmed, so release reaches
     * every pose adapter, including those of recycled pages.
     */
    private final List<PoseBrowseAdapter> mPoseAdapters = new ArrayList<>();

    /**
     * True once a tab has been chosen from the current filter list; the reload handler sets it to
     * false when the list's shape changes, which forces the tabs to be rebuilt and a selection to
     * be made again.
     */
    private boolean mSelectionInitialized = false;

    /**
     * One pager page: a FrameLayout holding an empty-state view under a pose grid, bound to one
     * Filter at a time through setFilter.
     */
    class TabbedBrowseViewHolder extends RecyclerView.ViewHolder {

        private Filter mFilter;
        /**
         * Time of the last query rebuild in milliseconds; 0 forces the next updateQuery to run.
         */
        private long mLastUpdate;
        /**
         * Field initializers run after the super call in the constructor, so itemView is already
         * the new FrameLayout here.
         */
        private ViewGroup mRootView = (ViewGroup)itemView;
        private RecyclerView mRecyclerView;
        private PoseBrowseAdapter mAdapter;
        private View mEmptyView;
        private TextView mTextView;
        private Button mCallToAction;

        private TabbedBrowseViewHolder(RecyclerView recyclerView, PoseBrowseAdapter adapter) {
            super(new FrameLayout(mActivity));
            mRecyclerView = recyclerView;
            mAdapter = adapter;
            // Inflating with mRootView as parent attaches the layout to the root and returns the
            // root, so findViewById is needed to reach the empty-state container.
            mEmptyView = View.inflate(mActivity, R.layout.share_intent_list_item_view, mRootView)
                                   .findViewById(R.id.store_empty_adapter_root);
            // Added after the empty view, so the grid is drawn above it when both are visible.
            mRootView.addView(mRecyclerView);
            mTextView = mEmptyView.findViewById(R.id.store_empty_adapter_text);
            mCallToAction = mEmptyView.findViewById(R.id.store_empty_adapter_button);
            // Empty-state button: looks up the first stored filter whose action is "feature" and
            // selects its tab; nothing happens if there is none.
            mCallToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Filter filter = realm.where(Filter.class)
                                    .equalTo("action", "feature")
                                    .findFirst();
                            if (filter != null) {
                                // selectFilter matches by id against the detached copies, so using
                                // the managed object inside the transaction is enough.
                                selectFilter(filter);
                            }
                        }
                    });
                    realm.close();
                }
            });
            // Whenever the pose list changes, an empty list shows only the empty-state view and a
            // non-empty one shows only the grid.
            mAdapter.setOnPosesUpdated(new Action<List<Pose>>() {
                @Override
                public void invoke(List<Pose> value) {
                    if (value.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        // Resets the grid to fill the page each time poses appear, then
                        // requestLayout applies the new height.
                        mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mRecyclerView.requestLayout();
                    }
                }
            });
        }

        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Invalid or null filters are ignored and keep the current binding; a change of filter id
         * clears the throttle so the new query always runs.
         */
        public void setFilter(Filter filter) {
            if (filter != null && filter.isValid()) {
                String filterId = filter.getId();
                String existingFilterId = mFilter != null ? mFilter.getId() : "";
                if (!existingFilterId.equals(filterId)) {
                    mLastUpdate = 0;
                }
                mFilter = filter;
                updateQuery();
            }
        }

        /**
         * Throttled to one rebuild per 100 ms per page. For example, a rebuild at t=1000 followed
         * by a call with the same filter at t=1050 is skipped because 1050 - 1000 = 50 < 100,
         * while a call at t=1100 runs. A null action is treated as "", and any action that matches
         * no case leaves the query and text unchanged but still updates the timestamp.
         */
        public void updateQuery() {
            if (System.currentTimeMillis() - mLastUpdate >= 100) {
                Realm realm = Realm.getDefaultInstance();
                switch (mFilter.getAction() != null ? mFilter.getAction() : "") {
                    case "download":
                        // Poses that are downloaded or still downloading, most recently used
                        // first.
                        RealmQuery<Pose> downloadedQuery = realm.where(Pose.class)
                                .equalTo("downloadedInternal", true)
                                .or()
                                .equalTo("downloadingInternal", true);
                        mAdapter.setSortOrder("-lastUseTimestamp");
                        mAdapter.setQuery(downloadedQuery);
                        mTextView.setText(R.string.storage_warning_dialog_message);
                        break;
                    case "feature":
                        // Only poses with a featuredOrder of 0 or more, in ascending featured
                        // order.
                        RealmQuery<Pose> featuredQuery = realm.where(Pose.class)
                                .greaterThanOrEqualTo("featuredOrder", 0);
                        mAdapter.setSortOrder("featuredOrder");
                        mAdapter.setQuery(featuredQuery);
                        mTextView.setText(R.string.storage_permission_message);
                        break;
                    case "popular":
                        // Every pose, most popular first.
                        RealmQuery<Pose> popularQuery = realm.where(Pose.class);
                        mAdapter.setSortOrder("-popularity");
                        mAdapter.setQuery(popularQuery);
                        mTextView.setText(R.string.storage_permission_message);
                        break;
                    case "tag":
                        // Poses whose tags include this filter's tag id, most popular first.
                        RealmQuery<Pose> tagQuery = realm.where(Pose.class)
                                .contains("tags.id", mFilter.getTagId());
                        mAdapter.setSortOrder("-popularity");
                        mAdapter.setQuery(tagQuery);
                        mTextView.setText(R.string.storage_permission_message);
                        break;
                }
                mLastUpdate = System.currentTimeMillis();
                realm.close();
            }
        }
    }
    public TabbedBrowseAdapter(Activity activity, RecyclerViewPager mRecyclerViewPager, TabLayout mFilterTabBar) {
        this.mActivity = activity;
        this.filters = new ArrayList<>();
        this.mRecyclerViewPager = mRecyclerViewPager;
        this.mTabLayout = mFilterTabBar;

        // Pool for the inner pose grids; its limits are set below, before any page is created.
        this.mViewPool = new RecyclerView.RecycledViewPool();

        // Runs while filters is still empty, so no custom tab views are made yet; it runs again
        // once the filters are loaded.
        setupTabLayout();

        RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
        // Pages use the adapter's default view type 0, so the pager keeps at most two spare page
        // holders.
        sharedPool.setMaxRecycledViews(0, 2);
        mRecyclerViewPager.setRecycledViewPool(sharedPool);

        // Caps the shared pose pool at 10 spare views of type 1 and 4 of type 2.
        mViewPool.setMaxRecycledViews(1, 10);
        mViewPool.setMaxRecycledViews(2, 4);

        Realm realm = Realm.getDefaultInstance();

        // Same source and order as the reload handler below, so positions line up when the two
        // lists are compared.
        RealmResults<Filter> query = realm.where(Filter.class).findAll().sort("order");

        this.filters = new ArrayList<>();

        for (Filter filter: query) {
            filter = realm.copyFromRealm(filter);
            this.filters.add(filter);
        }

        realm.close();
        notifyDataSetChanged();
        setupTabLayout();
        // Chooses the initial tab only if at least one filter was loaded; otherwise the flag stays
        // false and the first reload makes the selection.
        initializeSelection();

        // Kept in a field so release can deregister it; UIAction delivers the call on the UI
        // thread, where the tabs and the pager may be touched.
        FilterManager.LOADING_FILTERS_COMPLETED.register(mFiltersLoadedAction = new UIAction<Void>(mActivity) {
            @Override
            public void invokeOnUi(Void nothing) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Filter> query = realm.where(Filter.class).findAll().sort("order");

                        int oldPos = mTabLayout.getSelectedTabPosition();

                        Filter oldFilter = null;

                        // Remembers the filter under the selected tab, but only when a selection
                        // was already made from the current list.
                        if (mSelectionInitialized && oldPos < filters.size()) {
                            oldFilter = filters.get(oldPos);
                        }

                        List<Filter> oldFilters = filters;
                        List<Filter> newFilters = new ArrayList<>();

                        for (Filter filter : query) {
                            filter = realm.copyFromRealm(filter);
                            newFilters.add(filter);
                        }

                        // A different length or a different filter at any index means the tabs must be rebuilt

                        if (newFilters.size() != oldFilters.size()) {

                            mSelectionInitialized = false;

                        } else {

                            for (int i = 0; i < newFilters.size(); i++) {

                                Filter newFilter = newFilters.get(i);

                                Filter oldFilterAtIndex = oldFilters.get(i);

                                if (!oldFilterAtIndex.getId().equals(newFilter.getId())) {
                                    mSelectionInitialized = false;
                                    break;
                                }

                            }
                        }

                        if (!mSelectionInitialized) {
                            filters = newFilters;
                            // Clear and restart
                            notifyDataSetChanged();
                            setupTabLayout();

                            // After a rebuild, the previously shown filter is selected again by id
                            // if it still exists; otherwise selection falls back to the featured
                            // or first filter.
                            if (oldFilter != null) {
                                boolean selectSuccess = selectFilter(oldFilter);
                                if (selectSuccess) {
                                    mSelectionInitialized = true;
                                } else {
                                    // The flag is still false here, so initializeSelection will
                                    // not return early.
                                    initializeSelection();
                                }
                            } else {
                                initializeSelection();
                            }

                        }

                    }
                });

                realm.close();

            }
        });

        mRecyclerViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once a swipe settles, the tab of the current page is selected; skipping an
                // already selected tab avoids firing onTabSelected again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = mRecyclerViewPager.getCurrentPosition();
                    TabLayout.Tab selectedTab = mTabLayout.getTabAt(position);
                    if (selectedTab != null && !selectedTab.isSelected()) {
                        selectedTab.select();
                    }
                }
            }

        });

    }

    /**
     * Drops the filter listener registered in the constructor, and the listeners of the pages' pose
     * lists, for when the browse view is destroyed.
     */
    public void release() {
        FilterManager.LOADING_FILTERS_COMPLETED.deregister(mFiltersLoadedAction);
        for (PoseBrowseAdapter poseAdapter : mPoseAdapters) {
            poseAdapter.release();
        }
    }

    /**
     * Links the tabs to the pager, installs the selection listener and gives each tab a styled
     * TextView; it must run again after every change to filters so the tabs match the list.
     */
    private void setupTabLayout() {

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        TabLayoutSupport.setupWithViewPager(mTabLayout, mRecyclerViewPager, this);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab index equals page position, so the same index drives the pager, the filters
                // list and the holder lookup.
                mRecyclerViewPager.scrollToPosition(tab.getPosition());
                Filter f = filters.get(tab.getPosition());

                // Forces full opacity: a stored colour of 0x336699 becomes 0xff336699, and any
                // alpha byte already stored is overwritten with 0xff.
                int color =  0xff000000 | f.getColourSelected();
                mTabLayout.setSelectedTabIndicatorColor(color);

                // Returns null when that page is not laid out, in which case the pose refresh is
                // skipped.
                RecyclerView.ViewHolder holder = mRecyclerViewPager.findViewHolderForAdapterPosition(tab.getPosition());

                if (holder instanceof TabbedBrowseViewHolder) {
                    ((TabbedBrowseViewHolder)holder).mAdapter.softUpdate();
                }

                FILTER_SELECTED.invoke(f.getUniqueName());

                View tabView = tab != null ? tab.getCustomView() : null;

                if (tabView instanceof TextView) {
                    ((TextView)tabView).setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab != null ? tab.getCustomView() : null;

                if (tabView instanceof TextView) {
                    ((TextView)tabView).setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                RecyclerView.ViewHolder holder = mRecyclerViewPager.findViewHolderForAdapterPosition(tab.getPosition());

                if (holder instanceof TabbedBrowseViewHolder) {
                    ((TabbedBrowseViewHolder)holder).mAdapter.softUpdate();
                }

                View tabView = tab != null ? tab.getCustomView() : null;

                if (tabView instanceof TextView) {
                    ((TextView)tabView).setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
                }

            }
        });

        // Relies on the tab count never exceeding filters.size(), since filters.get(i) is read
        // before the tab is checked.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            Filter filter = filters.get(i);
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) break;

            TextView tabText = new TextView(mActivity);

            tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            int padding = DisplayUtilities.getDP(mActivity, 16);

            // Add padding to the tab
            tabText.setPadding(padding, padding, padding, padding);
            tabText.setText(filter.getName());
            int normalColor =  0xff000000 | filter.getColour();
            int selectingColor =  0xff000000 | filter.getColourSelected();
            // The first state set that matches wins, so focused, pressed or selected tabs use the
            // selected colour, and the empty set, which matches any state, supplies the normal
            // colour last.
            tabText.setTextColor(new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_focused },
                            new int[] { android.R.attr.state_pressed },
                            new int[] { android.R.attr.state_selected },
                            new int[] {  }
                    },
                    new int[] {
                            selectingColor,
                            selectingColor,
                            selectingColor,
                            normalColor
                    }
            ));
            tabText.setAllCaps(true);
            tabText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tab.setCustomView(tabText);

        }

    }

    /**
     * Selects the first filter whose action is "feature", or the first filter when none has that
     * action. It does nothing on an empty list or when a selection was already made, and it sets
     * the flag before selecting so listeners see it as true.
     */
    private void initializeSelection() {
        if (filters.size() < 1 || mSelectionInitialized) {
            return;
        }
        Filter firstFilter = filters.get(0);
        for (int i = 0; i < filters.size(); i++) {
            String action = filters.get(i).getAction();
            if (action != null && action.equals("feature")) {
                mRecyclerViewPager.scrollToPosition(i);
                firstFilter = filters.get(i);
                break;
            }
        }
        mSelectionInitialized = true;
        selectFilter(firstFilter);
    }

    @Override
    public TabbedBrowseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each page gets its own grid and pose adapter; onBindViewHolder later assigns its filter.
        RecyclerView recyclerView = new HoloRecyclerView(this.mActivity);

        int posesPadding = this.mActivity.getResources().getDimensionPixelSize(R.dimen.poses_padding);
        // The bottom padding uses the filter bar height, and setClipToPadding(false) lets cards
        // scroll under that bar.
        recyclerView.setPadding(posesPadding,
                               posesPadding,
                               posesPadding,
                               this.mActivity.getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height));

        PoseBrowseAdapter adapter = new PoseBrowseAdapter(mActivity,PoseCardPresenter.TYPE_BROWSE);
        mPoseAdapters.add(adapter);
        adapter.setOnCharacterSelection(mOnCharacterSelection);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fixed size is allowed because the layout params make the grid fill its page.
        recyclerView.setHasFixedSize(true);
        StaggeredGridLayoutManager layout = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layout.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setRecycledViewPool( mViewPool);
        recyclerView.setLayoutManager(layout);
        recyclerView.setClipToPadding(false);
        TabbedBrowseViewHolder viewHolder = new TabbedBrowseViewHolder(recyclerView, adapter);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TabbedBrowseViewHolder holder, int position) {
        Filter filter = filters.get(position);
        // Rebinding a recycled page to another filter resets its throttle, so its query always
        // reloads.
        holder.setFilter(filter);
    }

    @Override
    public String getPageTitle(int i) {
        return filters.get(i).getName();
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Matches by id rather than by reference, so managed, detached or reloaded copies all work. It
     * returns true only for the first matching index whose tab exists, and false when no filter
     * matches or the tab is missing. new Handler() uses the calling thread's Looper, so callers
     * must be on a thread that has one; here they run on the UI thread.
     */
    public boolean selectFilter(Filter filter) {
        for (int i = 0; i < filters.size(); i++) {
            if ( filters.get(i).getId().equals(filter.getId())) {

                if (mTabLayout.getTabAt(i) != null) {
                    mTabLayout.getTabAt(i).select();
                    final int index = i;
                    // Select the tab again shortly after, once the layout has settled
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A second select after 100 ms repeats the selection once the tabs and
                            // pager are laid out; it is skipped when the tab at index is gone by
                            // that point.
                            TabLayout.Tab delayedTab = mTabLayout.getTabAt(index);
                            if (delayedTab != null) {
                                delayedTab.select();
                            }
                        }
                    }, 100);
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Position is a pager and tab index, so it must lie in 0 to getItemCount() - 1.
     */
    public Filter getItem(int position) {
        return filters.get(position);
    }

    public void setOnCharacterSelection(Action<String> onCharacterSelection) {
        mOnCharacterSelection = onCharacterSelection;
    }


}
