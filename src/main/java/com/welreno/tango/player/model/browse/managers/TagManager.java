/*
 * Copies the server's tag list into Realm page by page. updateTags stores the cache flag and
 * requests page 1, and loadTagsAction stores each valid page and requests the next link with the
 * same flag. Stored tags that are missing from the response are left in place.
 */
package com.welreno.tango.player.model.browse.managers;

import com.welreno.holo.data.model.Tag;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;

import io.realm.Realm;

import java.util.List;

public class TagManager {

    public static Event<Void> LOADING_TAGS_COMPLETED = new Event<>();
    private static boolean sUseCaches = true;

    public static void updateTags() {
        updateTags(true);
    }

    public static void updateTags(boolean useCaches) {
        String url = "/api/v1/holo-tags?page=1";
        sUseCaches = useCaches;

        HoloHttpRequest.create(url, sUseCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(loadTagsAction)
                .execute();
    }

    private static Action<HttpRequest.Response> loadTagsAction = new Action<HttpRequest.Response>() {
        @Override
        public void invoke(HttpRequest.Response response) {
            ResponseData responseData = response.asObject(ResponseData.class);

            if (responseData != null && response.isValid()) {

                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, sUseCaches)
                            .setContentType("application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(loadTagsAction)
                            .execute();
                }

                Realm realm = Realm.getDefaultInstance();
                // Joins a transaction already open on this thread's instance and commits only one
                // it began itself.
                boolean transaction = realm.isInTransaction();
                if (! transaction) {
                    realm.beginTransaction();
                }

                realm.copyToRealmOrUpdate(responseData.data);

                if (! transaction) {
                    realm.commitTransaction();
                }
                realm.close();
                // Fires after every stored page, so listeners can see a partial tag list before
                // the last page arrives.
                LOADING_TAGS_COMPLETED.invoke();
            }
        }
    };

    private static class ResponseData {
        Pagination pagination;
        List<Tag> data;
    }

    private static class Pagination {
        long current_page;
        long total_pages;
        long num_results;
        String next;
    }
}
