// Stands in for com.lsjwzh.widget.recyclerviewpager.TabLayoutSupport: fills a TabLayout with one tab per
// page of a RecyclerViewPager and keeps the selected tab on the pager's current page.
package com.lsjwzh.widget.recyclerviewpager;

import android.support.design.widget.TabLayout;

import java.util.ArrayList;

public class TabLayoutSupport {

    /** What the tabs are made from: the number of pages and the title of each. */
    public interface ViewPagerTabLayoutAdapter {
        String getPageTitle(int position);

        int getItemCount();
    }

    /** Rebuilds the tabs (a second call replaces what the first set up). */
    public static void setupWithViewPager(TabLayout tabLayout, RecyclerViewPager viewPager,
                                          ViewPagerTabLayoutAdapter adapter) {
        tabLayout.removeAllTabs();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(adapter.getPageTitle(i)), false);
        }
        TabLayout.Tab current = tabLayout.getTabAt(viewPager.getCurrentPosition());
        if (current != null) {
            current.select();
        }

        for (RecyclerViewPager.OnPageChangedListener listener
                : new ArrayList<>(viewPager.getOnPageChangedListeners())) {
            if (listener instanceof TabLayoutOnPageChangedListener
                    && ((TabLayoutOnPageChangedListener) listener).tabLayout == tabLayout) {
                viewPager.removeOnPageChangedListener(listener);
            }
        }
        viewPager.addOnPageChangedListener(new TabLayoutOnPageChangedListener(tabLayout));
    }

    /** Selects the tab of the page the pager has moved to. */
    public static class TabLayoutOnPageChangedListener implements RecyclerViewPager.OnPageChangedListener {
        private final TabLayout tabLayout;

        public TabLayoutOnPageChangedListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void OnPageChanged(int oldPosition, int newPosition) {
            TabLayout.Tab tab = tabLayout.getTabAt(newPosition);
            if (tab != null && !tab.isSelected()) {
                tab.select();
            }
        }
    }
}
