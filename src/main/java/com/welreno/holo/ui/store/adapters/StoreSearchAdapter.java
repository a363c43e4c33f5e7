/*
 * Backs an autocomplete search box with tags, poses and characters read from Realm.
 * updateSearchable rebuilds the full item list at construction and again whenever filter or tag
 * loading completes, then republishes the last filter result. SearchableItemFilter sorts matches
 * into three groups: prefix matches, substring matches for queries of three or more characters,
 * and names within a StringUtilities distance of 1. It ranks them and publishes them into the
 * visible list that getCount, getItem and getView read. getView highlights each name against the
 * last query, which it takes from the filter.
 */
package com.welreno.holo.ui.store.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.Tag;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.model.browse.managers.TagManager;
import com.welreno.tango.player.utilities.StringUtilities;
import com.welreno.tango.player.utilities.UIAction;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreSearchAdapter extends BaseAdapter implements Filterable {

    private Activity mActivity;

    private SearchableItemFilter mSearchableItemFilter;

    /**
     * Volatile because performFiltering reads this list on Filter's worker thread while
     * updateSearchable replaces it on the calling thread.
     */
    private volatile List<SearchableItem> mAllSearchable;
    /**
     * Replaced only in publishCurrentFilter; it stays empty until a filter produces results.
     */
    private List<SearchableItem> mVisibleSearchable;

    public StoreSearchAdapter(Activity activity) {

        mActivity = activity;
        mAllSearchable = new ArrayList<>();
        mVisibleSearchable = new ArrayList<>();
        mSearchableItemFilter = new SearchableItemFilter();

        // Runs before the callbacks are registered, so the list is filled once even if neither
        // loading event ever fires.
        updateSearchable();

        UIAction<Void> updateSearchableAction = new UIAction<Void>(mActivity) {
            @Override
            public void invokeOnUi(Void aVoid) {
                updateSearchable();
            }
        };
        // The same action is used for both events, so either one rebuilds the whole list.
        FilterManager.LOADING_FILTERS_COMPLETED.register(updateSearchableAction);
        TagManager.LOADING_TAGS_COMPLETED.register(updateSearchableAction);
    }

    private void updateSearchable() {
        // A new list is built instead of clearing the old one and takes its place once full, so a
        // filter pass still iterating the previous list is not changed under it.
        final List<SearchableItem> allSearchable = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Tag> tags = realm.where(Tag.class).findAll();
                RealmResults<Pose> poses = realm.where(Pose.class).findAll();

                for (Tag t : tags) {
                    SearchableItem item = new SearchableItem();
                    item.type = SearchableItem.TAG_TYPE;
                    item.id = t.getId();
                    item.name = t.getName();

                    allSearchable.add(item);
                }

                for (Pose p : poses) {
                    SearchableItem item = new SearchableItem();
                    item.type = SearchableItem.POSE_TYPE;
                    item.id = p.getId();
                    item.name = p.getName();

                    // Only poses that have a character get secondary text; tags and characters
                    // leave it null.
                    if (p.getCharacter() != null) {
                        item.secondaryText = p.getCharacter().getName();
                    }

                    allSearchable.add(item);
                }

                // Distinct on characterId keeps one pose per character, so 5 poses from 2
                // characters add 2 character items. A pose with no loaded character adds nothing.
                RealmResults<Pose> characterPoses = poses.distinct("characterId");
                for (Pose p : characterPoses) {
                    if (p.getCharacter() != null) {
                        SearchableItem item = new SearchableItem();
                        item.type = SearchableItem.CHARACTER_TYPE;
                        item.id = p.getCharacterId();
                        item.name = p.getCharacter().getName();

                        allSearchable.add(item);
                    }
                }
            }
        });
        realm.close();
        mAllSearchable = allSearchable;

        // This replays the last published filter results, which were built from the previous list,
        // so new items become visible only after the next filtering pass.
        mSearchableItemFilter.publishCurrentFilter();
    }

    @Override
    public int getCount() {
        return mVisibleSearchable.size();
    }

    @Override
    public SearchableItem getItem(int index) {
        return mVisibleSearchable.get(index);
    }

    @Override
    public long getItemId(int index) {
        // SearchableItem does not override hashCode, so ids follow object identity and change
        // every time the list is rebuilt.
        return getItem(index).hashCode();
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewGroup item = (ViewGroup) View.inflate(mActivity, R.layout.store_search_autocomplete, null);
        TextView text = item.findViewById(R.id.store_search_autocomplete_text);
        TextView textSecondary = item.findViewById(R.id.store_search_autocomplete_text_secondary);

        // Set by performFiltering, already in lowercase, and "" after a null query.
        String searchSequence = mSearchableItemFilter.mLastFilterConstraint;
        String itemSequence = getItem(index).name;
        String searchString = searchSequence.toLowerCase();
        // Match positions are found in the lowercase name and then used to cut the original name.
        String itemName = itemSequence.toLowerCase();

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);

        // Characters are prefixed with "@" and tags with "#"; poses get no prefix.
        if (getItem(index).getType().equals(SearchableItem.CHARACTER_TYPE)) {
            spannableBuilder.append("@");
        } else if (getItem(index).getType().equals(SearchableItem.TAG_TYPE)) {
            spannableBuilder.append("#");
        }

        // bold the matched part of the name, italicize non-matching (fuzzy) results
        if (itemName.contains(searchString)) {
            int indexStart = itemName.indexOf(searchString);
            int indexEnd = indexStart + searchString.length();

            // The match runs to the end of the name: for "yoga" and "ga", start 2 and end 4 give
            // "yo" followed by a bold "ga".
            if (indexEnd >= itemSequence.length()) {
                spannableBuilder.append(itemSequence.substring(0, indexStart)).append(itemSequence.substring(indexStart), boldSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (indexStart == indexEnd) {
                spannableBuilder.append(itemSequence);
            } else if (indexStart == 0) {
                spannableBuilder.append(itemSequence.substring(indexStart, indexEnd), boldSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE).append(itemSequence.substring(indexEnd));
            } else {
                spannableBuilder.append(itemSequence.substring(0, indexStart)).append(itemSequence.substring(indexStart, indexEnd), boldSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        .append(itemSequence.substring(indexEnd));
            }
        } else {
            // Names that reached the list only through the distance check contain no substring to
            // bold.
            spannableBuilder.append(itemSequence, italicSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        text.setText(spannableBuilder);
        textSecondary.setText(getItem(index).getSecondaryText());

        return item;
    }

    @Override
    public Filter getFilter() {
        return mSearchableItemFilter;
    }

    public static class SearchableItem {
        public static final String TAG_TYPE = "tag";
        public static final String FILTER_TYPE = "filter";
        public static final String POSE_TYPE = "pose";
        public static final String CHARACTER_TYPE = "character";

        private String type;
        private String id;
        private String name;
        private String secondaryText;

        @Override
        public String toString() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        /**
         * Lower values sort first: filter 1, tag 10, character 100, pose 1000, and any other type
         * 100000. The small spread keeps the subtraction in the comparator from overflowing.
         */
        public int getSortOrder() {
            switch (type) {
                case CHARACTER_TYPE:
                    return 100;
                case POSE_TYPE:
                    return 1000;
                case TAG_TYPE:
                    return 10;
                case FILTER_TYPE:
                    return 1;
                default:
                    return 100000;
            }
        }
    }

    /**
     * Filtering runs through performFiltering, and publishResults then stores the result and hands
     * it to publishCurrentFilter, which updateSearchable also calls.
     */
    public class SearchableItemFilter extends Filter {

        protected String mLastFilterConstraint;

        private FilterResults mLastFilterResults;

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            List<SearchableItem> filteredSearchable = new ArrayList<>();
            List<SearchableItem> startParts = new ArrayList<>();
            List<SearchableItem> subParts = new ArrayList<>();
            List<SearchableItem> stringDistance = new ArrayList<>();

            if (charSequence != null) {

                String constraint = charSequence.toString().toLowerCase();

                // Each item lands in at most one group, tested in order: prefix, then substring,
                // then distance.
                for (SearchableItem searchableItem : mAllSearchable) {
                    String string = searchableItem.name.toLowerCase();

                    if (string.startsWith(constraint)) {
                        startParts.add(searchableItem);
                    } else if (constraint.length() >= 3 && string.contains(constraint)) {
                        subParts.add(searchableItem);
                    } else {
                        int maxDistance = 1;
                        int distance = StringUtilities.getStringDistance(constraint, string, maxDistance);

                        // Only distances of 0 or 1 are kept; a negative result counts as no match.
                        if (distance >= 0 && distance <= maxDistance) {
                            stringDistance.add(searchableItem);
                        }
                    }
                }

                filteredSearchable.addAll(startParts);
                filteredSearchable.addAll(subParts);

                // Collections.sort is stable, so within one type, prefix matches stay ahead of
                // substring matches, while a tag substring match moves ahead of a pose prefix
                // match.
                Collections.sort(filteredSearchable, new Comparator<SearchableItem>() {
                    @Override
                    public int compare(SearchableItem searchableItem, SearchableItem other) {
                        return searchableItem.getSortOrder() - other.getSortOrder();
                    }
                });

                // Distance matches are appended after sorting, so they always come last, in the
                // order of the full list.
                filteredSearchable.addAll(stringDistance);

                mLastFilterConstraint = constraint;
            } else {
                // A null query gives an empty result.
                mLastFilterConstraint = "";
            }

            results.count = filteredSearchable.size();
            results.values = filteredSearchable;

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Kept so that updateSearchable can publish it again after the data reloads.
            mLastFilterResults = filterResults;

            publishCurrentFilter();
        }

        public void publishCurrentFilter() {
            if (mLastFilterResults != null) {
                // An empty result invalidates the list but leaves mVisibleSearchable holding the
                // previous items.
                if (mLastFilterResults.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    mVisibleSearchable = (List<SearchableItem>) mLastFilterResults.values;
                    notifyDataSetChanged();
                }
            } else {
                // Before any filter has finished, this only tells observers to redraw the current,
                // empty visible list.
                notifyDataSetChanged();
            }
        }
    }
}
