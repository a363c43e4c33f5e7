/*
 * Shows a tabbed pager of pose grids, one page and one tab for each Filter row in Realm, taken in
 * "order" sequence. The constructor loads detached copies of the filters, builds the tabs and
 * picks a starting tab. It also registers for FilterManager's loading-completed event, which
 * rebuilds only when the ordered list of filter ids has changed, and keeps the tab selection in
 * step with the pager once a swipe settles. Each page's view holder turns its filter's action into
 * a Realm query for that page's PoseBrowseAdapter, at most once per 100 ms. release() undoes the
 * event registration and releases every page adapter.
 */
package com.welreno.holo.ui.store.adapters;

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
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.tango.player.model.browse.managers.FilterManager;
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

/**
 * Class for creating a browse screen with tabs
 */
public class TabbedBrowseAdapter
        extends RecyclerView.Adapter<TabbedBrowseAdapter.TabbedBrowseViewHolder>
        implements TabLayoutSupport.ViewPagerTabLayoutAdapter {

  private static final String TAG = TabbedBrowseAdapter.class.getSimpleName();

  /**
   * Static, so it is shared by all instances; it fires with the filter's unique name each time a
   * tab becomes selected.
   */
  public static final Event<String> FILTER_SELECTED = new Event<>();
  /**
   * True once a tab has been chosen, and initializeSelection returns early while it is set. The
   * reload handler clears it when the filter list changes, so that a new selection is made.
   */
  private boolean mSelectionInitialized = false;

  private Activity mActivity;
  private List<Filter> filters;
  private TabLayout mTabLayout;
  private RecyclerViewPager mRecyclerViewPager;
  private Action<String> mOnCharacterSelection;
  /**
   * Shared by every page's inner grid, so card views can be reused across pages; view types 1 and
   * 2 are capped at 10 and 4 held views.
   */
  private RecyclerView.RecycledViewPool mViewPool;
  private UIAction<Void> mFiltersLoadedAction;
  /**
   * Holds every PoseBrowseAdapter made in onCreateViewHolder, so that release() can reach each
   * one; entries are never removed.
   */
  private final List<PoseBrowseAdapter> mPoseAdapters = new ArrayList<>();

  public TabbedBrowseAdapter(Activity activity, RecyclerViewPager recyclerViewPager,
                             TabLayout tabLayout) {
    mActivity = activity;
    filters = new ArrayList<>();

    mRecyclerViewPager = recyclerViewPager;
    mTabLayout = tabLayout;

    mViewPool = new RecyclerView.RecycledViewPool();

    // Runs while filters is still empty, so this only wires the tabs to the pager; it runs again
    // once the filters are loaded.
    setupTabLayout();

    RecyclerView.RecycledViewPool recyclerPool = new RecyclerView.RecycledViewPool();
    // Pool for the pager's own page views; getItemViewType is not overridden, so every page is
    // type 0 and at most two spare pages are kept.
    recyclerPool.setMaxRecycledViews(0, 2);
    mRecyclerViewPager.setRecycledViewPool(recyclerPool);

    mViewPool.setMaxRecycledViews(1, 10);
    mViewPool.setMaxRecycledViews(2, 4);

    //fetch the filters from the DB
    Realm realm = Realm.getDefaultInstance();
    RealmResults<Filter>
        realmFilters =
        realm.where(Filter.class).findAll().sort("order");
    filters = new ArrayList<>();
    for(Filter filter : realmFilters) {
      // copyFromRealm gives detached objects, so the list stays usable after realm.close() below.
      Filter realmFilter = realm.copyFromRealm(filter);
      filters.add(realmFilter);
    }
    realm.close();

    // The order matters: the pager must see the new item count before setupTabLayout rebuilds one
    // tab per page, and a tab must exist before initializeSelection can select it.
    notifyDataSetChanged();
    setupTabLayout();
    initializeSelection();

    FilterManager.LOADING_FILTERS_COMPLETED.register(mFiltersLoadedAction = new UIAction<Void>(mActivity) {
      @Override
      public void invokeOnUi(Void aVoid) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            RealmResults<Filter> result = realm.where(Filter.class).findAll().sort("order");
            // The previous filter is remembered only once a selection exists, and the bounds check
            // keeps the position inside the old list.
            int currentPos = mTabLayout.getSelectedTabPosition();
            Filter currentFilter = null;
            if(mSelectionInitialized && currentPos < filters.size()) {
              currentFilter = filters.get(currentPos);
            }
            List<Filter> oldFilters = filters;
            List<Filter> newFilters = new ArrayList<>();
            for(Filter filter : result) {
              // These are detached copies, so newFilters outlives the realm.close() after the
              // transaction.
              Filter realmFilter = realm.copyFromRealm(filter);
              newFilters.add(realmFilter);
            }

            // Ids are compared position by position. For example, old [a,b,c] against new [a,c,b]
            // differs at index 1, so a rebuild follows. The same ids in the same order leave the
            // pages and the selection untouched, even if other fields of those filters changed.
            if(newFilters.size() == oldFilters.size()) {
              for(int i = 0; i < newFilters.size(); i++) {
                Filter newFilter = newFilters.get(i);
                Filter oldFilter = oldFilters.get(i);
                if(! oldFilter.getId().equals(newFilter.getId())) {
                  mSelectionInitialized = false;
                  break;
                }
              }
            }
            else {
              mSelectionInitialized = false;
            }

            // Rebuild, then try to land on the same filter by id; if it is gone,
            // initializeSelection picks again, which it can do because the flag is now false.
            if(! mSelectionInitialized) {
              filters = newFilters;
              notifyDataSetChanged();
              setupTabLayout();

              if(currentFilter != null) {
                boolean reselected = selectFilter(currentFilter);
                if(reselected) {
                  mSelectionInitialized = true;
                }
                else {
                  initializeSelection();
                }
              }
              else {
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
        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
          int pos = mRecyclerViewPager.getCurrentPosition();
          TabLayout.Tab tabAt = mTabLayout.getTabAt(pos);
          // The isSelected check stops a settled swipe from re-firing onTabSelected, with its page
          // refresh and FILTER_SELECTED event, for a tab that is already current.
          if(tabAt != null && ! tabAt.isSelected()) {
            tabAt.select();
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
   * Called again after each change to the data, so it rebuilds the tab views from the current
   * filters and installs a fresh selection listener.
   */
  private void setupTabLayout() {
    mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    TabLayoutSupport.setupWithViewPager(mTabLayout, mRecyclerViewPager, this);
    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        mRecyclerViewPager.scrollToPosition(tab.getPosition());
        Filter filter = filters.get(tab.getPosition());
        // ORing in 0xff000000 forces full opacity; a stored colour of 0x3366CC becomes 0xFF3366CC.
        int color = filter.getColourSelected() | 0xff000000;
        mTabLayout.setSelectedTabIndicatorColor(color);

        // The page may not be laid out yet, in which case no holder is found; instanceof is false
        // for null, so the refresh is then skipped.
        RecyclerView.ViewHolder currentViewHolder =
            mRecyclerViewPager.findViewHolderForAdapterPosition(tab.getPosition());
        if(currentViewHolder instanceof TabbedBrowseViewHolder) {
          ((TabbedBrowseViewHolder) currentViewHolder).mAdapter.softUpdate();
        }
        FILTER_SELECTED.invoke(filter.getUniqueName());

        View customView = tab != null ? tab.getCustomView() : null;
        if(customView instanceof TextView) {
          TextView tabTextView = (TextView) customView;
          tabTextView.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        View customView = tab != null ? tab.getCustomView() : null;
        if(customView instanceof TextView) {
          TextView tabTextView = (TextView) customView;
          tabTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        RecyclerView.ViewHolder currentViewHolder = mRecyclerViewPager
            .findViewHolderForAdapterPosition(tab.getPosition());
        if(currentViewHolder instanceof TabbedBrowseViewHolder) {
          ((TabbedBrowseViewHolder) currentViewHolder).mAdapter.softUpdate();
        }

        View customView = tab != null ? tab.getCustomView() : null;
        if(customView instanceof TextView) {
          TextView tabTextView = (TextView) customView;
          tabTextView.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
        }
      }
    });

    for(int i = 0; i < mTabLayout.getTabCount(); i++) {
      // Assumes that the tab count matches filters.size(), which holds after the pager has been
      // notified of the current list.
      Filter filter = filters.get(i);
      TabLayout.Tab tab = mTabLayout.getTabAt(i);
      if(tab == null) {
        break;
      }

      TextView textView = new TextView(mActivity);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      int padding = DisplayUtilities.getDP(mActivity, 16);
      textView.setPadding(padding, padding, padding, padding);
      textView.setText(filter.getName());
      int defaultColor = filter.getColour() | 0xff000000;
      int selectedColor = filter.getColourSelected() | 0xff000000;
      // States are matched in order and the first match wins, so focused, pressed or selected each
      // give the selected colour, and the empty state set at the end is the fallback.
      ColorStateList colorStateList = new ColorStateList(
          new int[][]{
              new int[]{ android.R.attr.state_focused },
              new int[]{ android.R.attr.state_pressed },
              new int[]{ android.R.attr.state_selected },
              new int[]{ }
              },
          new int[]{ selectedColor, selectedColor, selectedColor, defaultColor });
      textView.setTextColor(colorStateList);
      textView.setAllCaps(true);
      textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      tab.setCustomView(textView);
    }
  }

  /**
   * Chooses the first filter whose action is "feature", or else the first filter. The flag is set
   * before selectFilter, so a later call does nothing until a reload clears it.
   */
  private void initializeSelection() {
    // If there aren't any filters yet then skip it.
    if(filters.size() < 1 || mSelectionInitialized) {
      return;
    }

    Filter selectedFilter = filters.get(0);

    for(int i = 0; i < filters.size(); i++) {
      String action = filters.get(i).getAction();
      if(action != null && action.equals("feature")) {
        mRecyclerViewPager.scrollToPosition(i);
        selectedFilter = filters.get(i);
        break;
      }
    }
    mSelectionInitialized = true;
    selectFilter(selectedFilter);
  }

  @Override
  public TabbedBrowseViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
    // Each page is its own vertical two-column staggered grid of pose cards.
    RecyclerView recyclerView = new HoloRecyclerView(mActivity);

    int paddingPixels = mActivity.getResources().getDimensionPixelSize(R.dimen.poses_padding);
    // The bottom padding equals the filter bar height; with clipToPadding off below, cards still
    // draw inside that padding while scrolling.
    recyclerView
        .setPadding(paddingPixels, paddingPixels, paddingPixels,
            mActivity.getResources().getDimensionPixelSize(
                R.dimen.fragment_browse_filter_bar_height));

    PoseBrowseAdapter poseBrowseAdapter = new PoseBrowseAdapter(mActivity, PoseCardPresenter.TYPE_BROWSE);
    // Kept so that release() can release it later.
    mPoseAdapters.add(poseBrowseAdapter);

    poseBrowseAdapter.setOnCharacterSelection(mOnCharacterSelection);

    recyclerView.setAdapter(poseBrowseAdapter);
    recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recyclerView.setHasFixedSize(true);

    StaggeredGridLayoutManager staggeredGridLayoutManager =
        new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

    staggeredGridLayoutManager.setGapStrategy(
        StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

    recyclerView.setRecycledViewPool(mViewPool);
    recyclerView.setLayoutManager(staggeredGridLayoutManager);

    recyclerView.setClipToPadding(false);

    return new TabbedBrowseViewHolder(recyclerView, poseBrowseAdapter);
  }

  @Override
  public void onBindViewHolder(TabbedBrowseViewHolder holder, int position) {
    // setFilter resets the throttle when the id differs, so a recycled page that now shows another
    // filter queries at once.
    Filter filter = filters.get(position);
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
   * Matching by id rather than by identity lets this take detached copies or a managed object,
   * such as the one found by the empty-view button. Returns true only when a tab exists for the
   * match. The Handler binds to the calling thread's looper, and the tab is selected a second time
   * 100 ms later.
   */
  public boolean selectFilter(Filter filter) {
    boolean success = false;
    for(int i = 0; i < filters.size(); i++) {
      if(filters.get(i).getId().equals(filter.getId())) {
        if(mTabLayout.getTabAt(i) != null) {
          mTabLayout.getTabAt(i).select();
          final int index = i;
          Handler handler = new Handler();
          // Select the tab once more after a short delay.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // This runs later and reads the tab again, so if the tabs were rebuilt with fewer
              // entries in between, getTabAt can return null here and the reselect is skipped.
              TabLayout.Tab delayedTab = mTabLayout.getTabAt(index);
              if(delayedTab != null) {
                delayedTab.select();
              }
            }
          }, 100);
          success = true;
          break;
        }
      }
    }
    return success;
  }

  public Filter getItem(int index) {
    return filters.get(index);
  }

  public void setOnCharacterSelection(Action<String> onCharacterSelection) {
    mOnCharacterSelection = onCharacterSelection;
  }

  class TabbedBrowseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each page's root is a FrameLayout holding the empty view and the grid, and only one of them
     * is shown, depending on whether the latest pose list is empty.
     */
    private ViewGroup mRootView;
    private View mEmptyView;
    private TextView mTextView;
    private Button mCallToAction;
    private RecyclerView mRecyclerView;
    private PoseBrowseAdapter mAdapter;
    private Filter mFilter;

    /**
     * Time of the last query, in milliseconds; 0 makes the next updateQuery run however recently
     * one ran.
     */
    private long mLastUpdate;

    private TabbedBrowseViewHolder(RecyclerView recyclerView, PoseBrowseAdapter adapter) {
      super(new FrameLayout(TabbedBrowseAdapter.this.mActivity));

      mRootView = (ViewGroup) itemView;

      mRecyclerView = recyclerView;
      mAdapter = adapter;

      //Empty View
      mEmptyView = View.inflate(TabbedBrowseAdapter.this.mActivity, R.layout.store_empty_adapter,
          mRootView).findViewById(R.id.store_empty_adapter_root);

      mRootView.addView(mRecyclerView);

      mTextView = mEmptyView.findViewById(R.id.store_empty_adapter_text);
      mCallToAction = mEmptyView.findViewById(R.id.store_empty_adapter_button);
      mCallToAction.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The managed result is used before realm.close(), and selectFilter reads only its id.
          Realm realm = Realm.getDefaultInstance();
          Filter featuredFilter = realm.where(Filter.class)
              .equalTo("action", "feature")
              .findFirst();
          if(featuredFilter != null) {
            selectFilter(featuredFilter);
          }
          realm.close();
        }
      });

      mAdapter.setOnPosesUpdated(new Action<List<Pose>>() {
        @Override
        public void invoke(List<Pose> poses) {
          // An empty result hides the grid and shows the empty view with the text set by
          // updateQuery.
          if(poses.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
          }
          else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // Sets the grid back to full height whenever it is shown again.
            mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mRecyclerView.requestLayout();
          }
        }
      });
    }

    public Filter getFilter() {
      return mFilter;
    }

    public void setFilter(Filter filter) {
      // Null filters and those whose isValid() is false are ignored, so the previous filter and
      // its query stay as they were.
      if(filter == null || ! filter.isValid()) {
        return;
      }

      String newId = filter.getId();
      // An empty string stands for no earlier filter, so the first filter always counts as new and
      // resets the throttle.
      String oldId = mFilter != null ? mFilter.getId() : "";

      if(! oldId.equals(newId)) {
        mLastUpdate = 0;
      }

      mFilter = filter;
      updateQuery();
    }

    public void updateQuery() {
      // Throttle: with mLastUpdate at 5000, a call at 5060 is skipped (60 < 100) and a call at
      // 5100 runs. mLastUpdate is refreshed even when the action matched no case.
      if(System.currentTimeMillis() - mLastUpdate >= 100) {
        Realm realm = Realm.getDefaultInstance();
        // An unknown or missing action leaves the previous query in place.
        String action = mFilter.getAction() != null ? mFilter.getAction() : "";
        switch(action) {
          case "feature":
            // Only poses with a featuredOrder of 0 or more count as featured, and they are ordered
            // by that field.
            RealmQuery<Pose> featuredQuery = realm.where(Pose.class)
                .greaterThanOrEqualTo("featuredOrder", 0);
            mAdapter.setSortOrder("featuredOrder");

            mAdapter.setQuery(featuredQuery);
            mTextView.setText(R.string.store_empty_adapter_generic);
            break;
          case "popular":
            RealmQuery<Pose> popularQuery = realm.where(Pose.class);
            mAdapter.setSortOrder("-popularity");

            mAdapter.setQuery(popularQuery);
            mTextView.setText(R.string.store_empty_adapter_generic);
            break;
          case "tag":
            // Keeps poses whose linked tags have an id that satisfies Realm's contains test
            // against this filter's tag id.
            RealmQuery<Pose> tagQuery = realm.where(Pose.class)
                .contains("tags.id", mFilter.getTagId());
            mAdapter.setSortOrder("-popularity");

            mAdapter.setQuery(tagQuery);
            mTextView.setText(R.string.store_empty_adapter_generic);
            break;
          case "download":
            // Covers poses already on the device and poses still downloading, so a download in
            // progress appears here straight away.
            RealmQuery<Pose> downloadedQuery = realm.where(Pose.class)
                .equalTo("downloadedInternal", true)
                    .or()
                .equalTo("downloadingInternal", true);

            mAdapter.setSortOrder("-lastUseTimestamp");
            mAdapter.setQuery(downloadedQuery);
            // This tab uses its own empty text; every other action uses the generic one.
            mTextView.setText(R.string.store_empty_adapter_local_content);
            break;
          default:
            break;
        }
        mLastUpdate = System.currentTimeMillis();
        realm.close();
      }
    }
  }
}
