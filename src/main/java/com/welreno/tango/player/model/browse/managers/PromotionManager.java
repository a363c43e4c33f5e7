/*
 * Mirrors server promotions into the local Realm store. updatePromotions deletes every stored
 * promotion once the first page arrives valid, then hands that page to loadPromotionsApi, which
 * stores it and follows next links. updatePromotion refreshes a single promotion and also stores
 * the poses listed inside it. The cache flag from the last updatePromotions call is kept in a
 * static field and reused by follow-up pages and by updatePromotion.
 */
package com.welreno.tango.player.model.browse.managers;

import android.support.annotation.NonNull;

import com.welreno.holo.data.api.message.ErrorResponse;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.Promotion;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.util.List;

public class PromotionManager {

    private static final String TAG = PromotionManager.class.getSimpleName();
    public static Event<Void> LOADING_PROMOTIONS_COMPLETED = new Event<>();
    /**
     * Stays true until updatePromotions(boolean) sets it; updatePromotion uses whatever value the
     * last call left.
     */
    private static boolean sUseCaches = true;

    public static void updatePromotions() {
        updatePromotions(true);
    }

    public static void updatePromotions(boolean useCaches) {
        String url = "/api/v1/holo-promotions?page=1";
        sUseCaches = useCaches;

        HoloHttpRequest.create(url, sUseCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(new Action<HttpRequest.Response>() {
                    @Override
                    public void invoke(HttpRequest.Response response) {
                        final PromotionListResponse promotionListResponse = response.asObject(PromotionListResponse.class);
                        // The wipe waits for a valid first page, so a failed request leaves the
                        // old promotions in place; afterwards only promotions the server returns
                        // are stored.
                        if (promotionListResponse != null && response.isValid()) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.delete(Promotion.class);
                            realm.commitTransaction();
                            realm.close();
                            loadPromotionsApi.invoke(response);
                        }
                    }
                })
                .execute();
    }

    public static void updatePromotion(@NonNull String promotionId) {
        HoloHttpRequest.create(String.format("/api/v1/holo-promotions/%s", promotionId), sUseCaches)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(response -> {
                    final PromotionResponse promotionResponse = response.asObject(PromotionResponse.class);

                    if (promotionResponse != null && response.isValid() && promotionResponse.data != null) {
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(promotionResponse.data);
                        realm.commitTransaction();
                        realm.close();

                        // The raw body is parsed again with Gson to read data.poses as a list of
                        // Pose; if that key is absent the list comes back null and no poses are
                        // written.
                        JsonObject element = new Gson().fromJson(response.asString(), JsonObject.class);
                        JsonElement dataElement = element.getAsJsonObject().get("data");
                        List<Pose> poses = new Gson().fromJson(dataElement.getAsJsonObject().get("poses"), new TypeToken<List<Pose>>(){}.getType());
                        if (poses != null) {
                            for (Pose pose: poses) {
                                // Each embedded pose gets the same early release time, so it sorts
                                // low in PoseManager.getStartTime and is not picked as the start
                                // of the next incremental pose load.
                                pose.setReleaseVersionDatetime("1970-01-02T01:00:00.000000Z");
                            }
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(poses);
                            realm.commitTransaction();
                            realm.close();
                        }
                    }
                })
                .execute();
    }

    private static Action<HttpRequest.Response> loadPromotionsApi = new Action<HttpRequest.Response>() {
        @Override
        public void invoke(HttpRequest.Response response) {
            final PromotionListResponse promotionListResponse = response.asObject(PromotionListResponse.class);

            if (promotionListResponse != null && response.isValid()) {

                // Follow-up pages reuse sUseCaches, so a whole load runs with the flag given to
                // updatePromotions.
                if (promotionListResponse.pagination != null && promotionListResponse.pagination.next != null) {
                    HoloHttpRequest.create(promotionListResponse.pagination.next, sUseCaches)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(loadPromotionsApi)
                            .execute();
                }

                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(promotionListResponse.data);
                realm.commitTransaction();
                realm.close();
                // Fires after every stored page, not only the last, so listeners can see a partial
                // list.
                LOADING_PROMOTIONS_COMPLETED.invoke();
            }
        }
    };

    private static class PromotionListResponse {
        List<Promotion> data;
        Pagination pagination;
    }

    private static class Pagination {
        long current_page;
        long total_pages;
        long num_results;
        String next;
    }

    private static class PromotionResponse extends ErrorResponse {
        Promotion data;
    }
}
