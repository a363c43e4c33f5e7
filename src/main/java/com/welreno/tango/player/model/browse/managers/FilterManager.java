/*
 * Reloads the stored Filter set from the paginated holo-filters endpoint. updateFilters requests
 * page 1, and its callback deletes every stored Filter before passing that same response to
 * loadFiltersAction. loadFiltersAction requests the next page, if the response names one, and
 * writes the current page's filters; each further page comes back into that same action.
 * LOADING_FILTERS_COMPLETED therefore fires once per stored page, not once for the whole set.
 * sUseCaches is shared by every request in the chain.
 */
package com.welreno.tango.player.model.browse.managers;

import com.welreno.holo.data.model.Filter;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;

import io.realm.Realm;

import java.util.List;

public class FilterManager {
    public static Event<Void> LOADING_FILTERS_COMPLETED = new Event<>();
    /**
     * Set by the latest updateFilters call and reused for every follow-up page request that call
     * starts.
     */
    private static boolean sUseCaches = true;
    /**
     * Handles one page. The next page is requested asynchronously before this page is written, so
     * the writes of several pages can overlap in time. A null body or an invalid response ends the
     * chain without writing and without firing the event.
     */
    private static Action<HttpRequest.Response> loadFiltersAction = new Action<HttpRequest.Response>() {
        @Override
        public void invoke(HttpRequest.Response response) {
            ResponseData responseData = response.asObject(ResponseData.class);
            if (responseData != null && response.isValid()) {
                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, sUseCaches)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(loadFiltersAction)
                            .execute();
                }
                // A fresh Realm instance is opened for this background callback thread and closed
                // once the page has been committed.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // copyToRealmOrUpdate writes this page's list, updating any object whose primary
                // key is already stored.
                realm.copyToRealmOrUpdate(responseData.data);
                realm.commitTransaction();
                realm.close();

                LOADING_FILTERS_COMPLETED.invoke();
            }
        }
    };

    public static void updateFilters() {
        updateFilters(true);
    }

    public static void updateFilters(boolean useCaches) {
        // Every reload starts at page 1. Later pages are reached only through the pagination.next
        // value each response returns.
        String path = "/api/v1/holo-filters?page=1";

        sUseCaches = useCaches;

        HoloHttpRequest.create(path, sUseCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(new Action<HttpRequest.Response>() {
                    @Override
                    public void invoke(HttpRequest.Response response) {
                        ResponseData responseData = response.asObject(ResponseData.class);
                        // The old filters are deleted only after a valid first page has arrived,
                        // so a failed request leaves the previous set untouched.
                        if (responseData != null && response.isValid()) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // The delete is committed in its own transaction before page 1 is
                            // written, so readers can briefly see an empty filter set.
                            realm.delete(Filter.class);
                            realm.commitTransaction();
                            realm.close();

                            // Passing the first response to the shared action gives page 1 the
                            // same pagination and storage handling as every later page.
                            loadFiltersAction.invoke(response);
                        }
                    }
                })
                .execute();
    }

    /**
     * Gson target for a response body. Only data and pagination.next are read; a null next ends
     * the page chain.
     */
    private static class ResponseData {
        List<Filter> data;
        Pagination pagination;
    }

    private static class Pagination {
        String next;
        long current_page;
        long num_results;
        long total_pages;
    }
}
