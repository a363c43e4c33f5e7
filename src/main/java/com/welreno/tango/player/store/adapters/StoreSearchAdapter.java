/*
 * Backs a search autocomplete dropdown with tags, poses and characters read from Realm.
 * updateSearchable rebuilds the full item list at construction and whenever filters or tags finish
 * loading, then replays the last published filter result. The Filter ranks items by the typed
 * text: prefix matches first, then substring matches for constraints of three or more characters,
 * both ordered by item type, then near matches. It records the lowercased constraint so getView
 * can bold the matched part of each name and italicise names that don't contain it.
 */
package com.welreno.tango.player.store.adapters;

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
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.Tag;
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

/**
 * An adapter used to facilitate search autocomplete.  The searchable
 * items are rebuilt whenever filters or tags finish loading.
 */
public class StoreSearchAdapter extends BaseAdapter implements Filterable {
    private Activity mActivity;
    /**
     * Replaced as a whole, never changed in place. It is volatile because Filter.performFiltering
     * reads it on a worker thread.
     */
    private volatile List<SearchableItem> mAllSearchable;
    /**
     * The rows the dropdown shows; only publishCurrentFilter replaces it.
     */
    private List<SearchableItem> mVisibleSearchable;
    private SearchableItemFilter mSearchableItemFilter;

    public StoreSearchAdapter(Activity activity) {
        mActivity = activity;

        mAllSearchable = new ArrayList<>();
        mVisibleSearchable = new ArrayList<>();

        mSearchableItemFilter = new SearchableItemFilter();

        // Builds the list before any filter has run, so publishCurrentFilter only notifies and the
        // dropdown stays empty.
        updateSearchable();

        // One action serves both load events, and UIAction runs it on the activity's UI thread.
        UIAction<Void> updateSearchableAction = new UIAction<Void>(mActivity) {
            @Override
            public void invokeOnUi(Void v) {
                updateSearchable();
            }
        };
        FilterManager.LOADING_FILTERS_COMPLETED.register(updateSearchableAction);
        TagManager.LOADING_TAGS_COMPLETED.register(updateSearchableAction);
    }

    private void updateSearchable() {
        // Items go into a local list that is assigned only once it is complete, so a filter pass
        // never sees a half-built list.
        final List<SearchableItem> allSearchable = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Tag> tagResults = realm.where(Tag.class).findAll();
                RealmResults<Pose> poseResults = realm.where(Pose.class).findAll();

                for (Tag tag : tagResults) {
                    SearchableItem item = new SearchableItem();

                    item.type = SearchableItem.TAG_TYPE;
                    item.id = tag.getId();
                    item.name = tag.getName();

                    allSearchable.add(item);
                }
                for (Pose pose : poseResults) {
                    SearchableItem item = new SearchableItem();

                    item.type = SearchableItem.POSE_TYPE;

                    item.id = pose.getId();
                    item.name = pose.getName();

                    // Poses without a character get no secondary text, which leaves that line of
                    // their cell empty.
                    if(pose.getCharacter() != null) {
                        item.secondaryText = pose.getCharacter().getName();
                    }

                    allSearchable.add(item);
                }

                // one entry per distinct character among the poses
                RealmResults<Pose> charsResults = poseResults.distinct("characterId");
                // A pose whose character is null adds no character entry, even though its
                // characterId was counted as distinct.
                for (Pose pose : charsResults) {
                    if(pose.getCharacter() != null) {
                        SearchableItem item = new SearchableItem();

                        item.type = SearchableItem.CHARACTER_TYPE;
                        item.id = pose.getCharacterId();
                        item.name = pose.getCharacter().getName();

                        allSearchable.add(item);
                    }
                }
            }
        });
        realm.close();
        mAllSearchable = allSearchable;

        // Does not rerun the filter. The last result, built from the previous items, is shown
        // again, so new items appear only on the next filter pass.
        mSearchableItemFilter.publishCurrentFilter();
    }

    @Override
    public int getCount() {
        return mVisibleSearchable.size();
    }

    @Override
    public SearchableItem getItem(int position) {
        return mVisibleSearchable.get(position);
    }

    @Override
    public long getItemId(int position) {
        // SearchableItem does not override hashCode, so the id is the object's identity hash. A
        // rebuilt item gets a new id even if its content is the same.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup cell = (ViewGroup) View.inflate(mActivity, R.layout.store_search_autocomplete, null);

        TextView autoCompleteText = cell.findViewById(R.id.store_search_autocomplete_text);
        TextView autoCompleteTextSecondary = cell.findViewById(R.id.store_search_autocomplete_text_secondary);

        // Already lowercased by performFiltering, and "" after a null constraint.
        String searchString = mSearchableItemFilter.mLastFilterConstraint;
        String itemText = getItem(position).name;

        // fixme: careful with the normalization after internationalization.
        String searchStringNormal = searchString.toLowerCase();
        String itemTextNormal = itemText.toLowerCase();

        // this builder is for the formatted text to be rendered.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        StyleSpan italic = new StyleSpan(Typeface.ITALIC);

        // Characters get an "@" prefix and tags a "#"; poses and filters get none.
        if (getItem(position).getType().equals(SearchableItem.CHARACTER_TYPE)) {
            builder.append("@");
        } else if (getItem(position).getType().equals(SearchableItem.TAG_TYPE)) {
            builder.append("#");
        }

        // Example for "dance": with "Dance Pose", offset 0 and length 5 (5 < 10), so "Dance" is
        // bold and " Pose" plain. With "Big Dance", 4+5 >= 9, so "Big " is plain and "Dance" bold.
        // With "Big Dance Pose", 9 < 14, so only "Dance" is bold.
        if (itemTextNormal.contains(searchString)) {
            int offset = itemTextNormal.indexOf(searchStringNormal);
            int length = searchString.length();

            // the search string hits only part of the item.
            // the cases to consider are:
            // offset+length >= item.length: the string found is at the end of the item.
            // offset == 0: the string found is at the beginning of the item.
            if (offset+length >= itemText.length()) { // capture all the text from offset on.
                builder.append(itemText.substring(0, offset))
                        .append(itemText.substring(offset),bold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else if(offset == 0) { // the string found is at the beginning of the item.
                builder.append(itemText.substring(offset,length),bold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        .append(itemText.substring(offset+length));
            } else { // the string found is in the middle of the item.
                builder.append(itemText.substring(0, offset))
                        .append(itemText.substring(offset,offset+length),bold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        .append(itemText.substring(offset+length));
            }
        } else {
            // Near matches, which don't contain the constraint, show the whole name in italics.
            builder.append(itemText,italic, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        autoCompleteText.setText(builder);
        // For poses this is the character name; for other types it is null.
        autoCompleteTextSecondary.setText(getItem(position).getSecondaryText());
        return cell;
    }

    @Override
    public Filter getFilter() {
        return mSearchableItemFilter;
    }

    public class SearchableItemFilter extends Filter {

        protected String mLastFilterConstraint;
        private FilterResults mLastFilterResults;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            List<SearchableItem> filteredItems = new ArrayList<>();
            List<SearchableItem> startsWithItems = new ArrayList<>();
            List<SearchableItem> containsItems = new ArrayList<>();
            List<SearchableItem> fuzzyItems = new ArrayList<>();

            if (constraint != null) {

                String normalConstraint = constraint.toString().toLowerCase();

                for (SearchableItem item : mAllSearchable) {

                    String normalName = item.name.toLowerCase();

                    if (normalName.startsWith(normalConstraint)) {
                        // name starts with this constraint

                        startsWithItems.add(item);

                    } else if (normalConstraint.length() >= 3 && normalName.contains(normalConstraint)) {
                        // constraint has at least 3 letters and the name contains it

                        containsItems.add(item);

                    } else {

                        int maxCost = 1;

                        int fuzzyCost = StringUtilities.getStringDistance(normalConstraint, normalName, maxCost);

                        // An item is kept only when the returned distance is between 0 and
                        // maxCost, that is, one edit or less.
                        if (fuzzyCost >= 0 && fuzzyCost <= maxCost) {
                            // name is accepted as similar with the constraint

                            fuzzyItems.add(item);
                        }

                    }

                }

                filteredItems.addAll(startsWithItems);
                filteredItems.addAll(containsItems);

                // Ranks by type: filter 1, tag 10, character 100, pose 1000. Collections.sort is
                // stable, so within a type, prefix matches stay ahead of substring matches.
                Collections.sort(filteredItems, new Comparator<SearchableItem>() {
                    @Override
                    public int compare(SearchableItem lhs, SearchableItem rhs) {
                        return lhs.getSortOrder()-rhs.getSortOrder();
                    }
                });

                // Near matches are added after sorting, so they always come last and stay in scan
                // order.
                filteredItems.addAll(fuzzyItems);

                // getView reads this to find the bold range. It is written on the filtering
                // thread, before the results are published.
                mLastFilterConstraint = normalConstraint;

            } else {

                // A null constraint gives an empty result with count 0.
                mLastFilterConstraint = "";

            }

            filterResults.count = filteredItems.size();
            filterResults.values = filteredItems;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Stored so that updateSearchable can replay the same results later through
            // publishCurrentFilter.
            mLastFilterResults = results;

            publishCurrentFilter();
        }

        public void publishCurrentFilter() {
            if (mLastFilterResults != null) {
                // An empty result invalidates the dropdown instead of swapping in the empty list,
                // so mVisibleSearchable keeps its previous rows.
                if (mLastFilterResults.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    mVisibleSearchable = (List<SearchableItem>) mLastFilterResults.values;
                    notifyDataSetChanged();
                }
            } else {
                // No filter has run yet, so the current rows are shown again.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Represents a row cell in the dropdown.
     */
    public static class SearchableItem {

        public static final String FILTER_TYPE = "filter";
        public static final String CHARACTER_TYPE = "character";
        public static final String TAG_TYPE = "tag";
        public static final String POSE_TYPE = "pose";

        private String type;
        private String id;
        private String name;
        private String secondaryText;

        @Override
        public String toString() {
            // The text shown in the autocomplete box and on the edittext when
            // an entry is selected.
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
         * Lower values sort earlier in the filter results. Types other than these four get 100000
         * and sort last.
         */
        public int getSortOrder() {
            switch(type) {
                case FILTER_TYPE:
                    return 1;
                case CHARACTER_TYPE:
                    return 100;
                case TAG_TYPE:
                    return 10;
                case POSE_TYPE:
                    return 1000;
                default:
                    return 100000;
            }
        }
    }

}
