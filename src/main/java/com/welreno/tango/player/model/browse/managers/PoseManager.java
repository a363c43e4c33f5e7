/*
 * Keeps the local Realm store of poses in step with the server through chains of asynchronous
 * paged requests. updatePoses finds the newest stored release time, then starts a removed-poses
 * request and a new-poses request, both filtered by that time. When the load chain ends, on its
 * last page or on a failed response, it starts the popularity and private-pose requests. The
 * private chain ends by pruning stale private poses and refreshing featured order. Each callback
 * that sees a next link requests that page with itself as callback before handling its own page.
 */
package com.welreno.tango.player.model.browse.managers;

import android.util.Log;

import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.scene.SceneFileDescription;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PoseManager {
    private static final String TAG = "PoseManager";

    /**
     * Raised after the last removal page, the last new-pose page or a failed load, the
     * private-pose prune, and the last popularity and featured pages, so one update can deliver it
     * several times.
     */
    public static final Event<Void> POSES_LOADED = new Event<>();
    /**
     * Only one of POSES_UPDATED and POSES_NOT_UPDATED fires per loadPoses call, decided by the
     * first valid page response: POSES_UPDATED if that page held any poses, POSES_NOT_UPDATED if
     * it was empty. A failed load fires neither.
     */
    public static final Event<Void> POSES_UPDATED = new Event<>();
    public static final Event<Void> POSES_NOT_UPDATED = new Event<>();
    /**
     * Reset by loadPoses and set by the first valid page response, so later pages of the same load
     * don't fire the updated events again.
     */
    private static boolean mCheckedPosesUpdated = false;
    /**
     * Ids of non-public poses seen in the current private-pose load; clearPrivatePoses keeps
     * exactly these among the stored non-public poses.
     */
    private static final Set<String> mPrivatePosesLoaded = new HashSet<>();

    /**
     * The start value is read once, before either request is sent, so both ask for changes since
     * the same moment. With an empty store it is null and both requests go unfiltered, fetching
     * the full lists.
     */
    public static void updatePoses() {
        String startTime = getStartTime();

        deletePoses(startTime);

        loadPoses(startTime);
    }

    private static void loadPoses(String startTime) {
        String targetUrl = "/api/v1/holo-poses";
        if (startTime != null) {
            targetUrl += "?start=" + startTime;
        }

        // Cleared before the request so that the first page response of this load decides between
        // POSES_UPDATED and POSES_NOT_UPDATED.
        mCheckedPosesUpdated = false;
        HoloHttpRequest.create(targetUrl, false)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(loadPosesAction)
                .execute();
    }

    private static void loadPrivatePoses() {
        String targetUrl = "/api/v1/holo-poses/private?page=1";

        // Emptied before page 1 so ids from an earlier load can't protect poses that the server no
        // longer lists as private.
        mPrivatePosesLoaded.clear();
        HoloHttpRequest.create(targetUrl, false)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(loadPrivatePosesAction)
                .execute();
    }

    /**
     * Deletes every stored non-public pose whose id was not collected by the current private load,
     * together with its scene files. With an empty set every non-public pose is removed. Example:
     * collected {a, b}, stored non-public a, b, c: only c is deleted.
     */
    private static void clearPrivatePoses() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Pose> realmPoses;
                if (mPrivatePosesLoaded.size() == 0) {
                    realmPoses = realm.where(Pose.class)
                            .notEqualTo("visibility", "public")
                            .findAll();
                } else {
                    RealmQuery<Pose> query = realm.where(Pose.class)
                            .notEqualTo("visibility", "public");

                    RealmResults<Pose> intermediate = query.findAll();
                    // Querying the found results again lets the id filters be added one at a time;
                    // the chained notEqualTo conditions are joined with AND, so every collected id
                    // is excluded.
                    query = intermediate.where();

                    for (String id : mPrivatePosesLoaded) {
                        query = query.notEqualTo("id", id);
                    }

                    realmPoses = query.findAll();
                }

                // Copied into a plain list so deleting rows does not change the live results while
                // they are being iterated.
                List<Pose> poses = new ArrayList<>(realmPoses);
                for (Pose pose : poses) {
                    PoseUtilities.deletePoseSceneFiles(pose);
                    pose.deleteFromRealm();
                }
                // Invoked before executeTransaction commits the deletions.
                POSES_LOADED.invoke();
            }
        });

        realm.close();
    }

    private static void updatePosePopularity() {
        String targetUrl = "/api/v1/holo-poses/popular";
        // Passes true as the second argument, where the other pose requests pass false; the
        // follow-up pages in updatePosePopularityAction pass false.
        HoloHttpRequest.create(targetUrl, true)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(updatePosePopularityAction)
                .execute();
    }

    private static void deletePoses(String startTime) {
        // Asks for poses removed on the server since the start value; deletePosesAction removes
        // the matching local rows and files.
        String targetUrl = "/api/v1/holo-poses/removed";
        if (startTime != null) {
            targetUrl += "?start=" + startTime;
        }

        HoloHttpRequest.create(targetUrl, false)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(deletePosesAction)
                .execute();
    }

    private static void updateFeaturedPoses() {
        String targetUrl = "/api/v1/holo-poses/featured";
        HoloHttpRequest.create(targetUrl, false)
                .addRequestProperty("Accept", "application/json")
                .setAsync(true)
                .setAsyncBackgroundCallback(new Action<HttpRequest.Response>() {
                    @Override
                    public void invoke(HttpRequest.Response response) {
                        final FeaturedResponseData responseData = response.asObject(FeaturedResponseData.class);
                        // Only a valid first page triggers the reset below; on failure the stored
                        // featured orders stay unchanged.
                        if (responseData != null && response.isValid()) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();

                            // Every pose with an order of 0 or more is set to -1 first, so a pose
                            // dropped from the featured list loses its old position. Only this
                            // first response resets orders; later pages only assign them.
                            RealmResults<Pose> featuredPoses = realm.where(Pose.class)
                                    .greaterThanOrEqualTo("featuredOrder", 0)
                                    .findAll();
                            for (Pose pose : featuredPoses) {
                                pose.setFeaturedOrder(-1);
                            }

                            realm.commitTransaction();
                            realm.close();

                            // The same first-page response goes to updateFeaturedPosesAction,
                            // which parses it again, applies its orders and follows any next link.
                            updateFeaturedPosesAction.invoke(response);
                        }
                    }
                })
                .execute();
    }

    /**
     * Returns the releaseVersionDatetime of the stored pose whose value sorts highest, or null
     * when nothing is stored. The field is a string, so the order is that of the text.
     * PromotionManager gives its poses an early fixed value so they sort low here and are not
     * picked as the start.
     */
    private static String getStartTime() {
        Realm realm = Realm.getDefaultInstance();

        Pose pose = null;

        RealmResults<Pose> poses = realm.where(Pose.class)
                .findAll();
        if (poses.size() > 0) {
            pose = poses.sort("releaseVersionDatetime", Sort.DESCENDING).first();
        }

        return (pose != null) ? pose.getReleaseVersionDatetime() : null;
    }

    /**
     * Lists poses that have been used, most recent first, keeping only those that are downloading
     * or downloaded.
     */
    public static List<Pose> getRecentPoses() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Pose> poses = realm.where(Pose.class)
                .findAllSorted("lastUseTimestamp", Sort.DESCENDING);

        List<Pose> recentPoses = new ArrayList<>();

        for (Pose pose : poses) {
            if (!pose.isValid()) {
                continue;
            }

            // The results are sorted by lastUseTimestamp descending, so the first zero means every
            // remaining pose was never used and the loop stops. Example: timestamps 50, 20, 0, 0
            // stop at the third pose.
            if (pose.getLastUseTimestamp() == 0) {
                break;
            }

            if (pose.isDownloading() || pose.isDownloaded()) {
                recentPoses.add(pose);
            }
        }

        return recentPoses;
    }

    /**
     * Stores server poses while keeping per-device state from any stored copy with the same id,
     * because copyToRealmOrUpdate overwrites every field of the existing row. It joins a
     * transaction already open on this thread's instance and commits only one it began itself.
     */
    private static void pushPosesToRealm(final List<Pose> poses) {
        Realm realm = Realm.getDefaultInstance();
        boolean transaction = realm.isInTransaction();
        if (! transaction) {
            realm.beginTransaction();
        }

        for (Pose pose : poses) {
            Pose realmPose = realm.where(Pose.class).equalTo("id", pose.getId()).findFirst();

            // Both download flags start false; they are restored below only when the stored copy
            // points at the same file.
            pose.setDownloadedSprite(false);
            pose.setDownloadedThumbnail(false);

            if (realmPose != null) {
                // These fields are kept locally, not taken from the server, so they are carried
                // over from the stored row before it is overwritten.
                pose.setLastUseTimestamp(realmPose.getLastUseTimestamp());
                pose.setDownloadStarted(realmPose.getDownloadStarted());
                pose.setFeaturedOrder(realmPose.getFeaturedOrder());
                pose.setPopularity(realmPose.getPopularity());
                pose.setDownloadedUnused(realmPose.isDownloadedUnused());

                if (pose.getDisplay() != null && realmPose.getDisplay() != null) {
                    if (pose.getDisplay().getImageSprite() != null &&
                            realmPose.getDisplay().getImageSprite() != null) {
                        String spriteUrl = pose.getDisplay().getImageSprite().getUrl();
                        String realmSpriteUrl = realmPose.getDisplay().getImageSprite().getUrl();
                        // A null incoming URL becomes "" so that equals can be called, and then
                        // matches only a stored empty URL. Example: if the stored URL is X and its
                        // sprite is downloaded, an incoming X keeps the flag true, and an incoming
                        // Y or null leaves it false.
                        if (spriteUrl == null) {
                            spriteUrl = "";
                        }
                        if (spriteUrl.equals(realmSpriteUrl)) {
                            pose.setDownloadedSprite(realmPose.isDownloadedSprite());
                        } else {
                            pose.setDownloadedSprite(false);
                        }
                    }

                    // The thumbnail check sits outside the sprite null checks, so it still runs
                    // when either copy has no sprite.
                    String thumbnailUrl = pose.getDisplay().getImage();
                    String realmThumbnailUrl = realmPose.getDisplay().getImage();
                    if (thumbnailUrl == null) {
                        thumbnailUrl = "";
                    }
                    if (thumbnailUrl.equals(realmThumbnailUrl)) {
                        pose.setDownloadedThumbnail(realmPose.isDownloadedThumbnail());
                    }
                }

                // For a stored pose downloaded for internal use,
                // PoseUtilities.verifyPostEffectsDownloaded is called with its id before the new
                // data is written.
                if (realmPose.isDownloadedInternal()) {
                    PoseUtilities.verifyPostEffectsDownloaded(realmPose.getId());
                }
            }
        }

        realm.copyToRealmOrUpdate(poses);

        if (! transaction) {
            realm.commitTransaction();
        }
        realm.close();
    }

    private static Action<HttpRequest.Response> loadPosesAction = new Action<HttpRequest.Response>() {

        @Override
        public void invoke(HttpRequest.Response response) {
            ResponseData responseData = response.asObject(ResponseData.class);

            if (responseData != null && response.isValid()) {

                if (responseData.pagination != null && responseData.pagination.next != null) {
                    // The next page is requested before this page is written, so fetching the next
                    // page and storing this one proceed independently.
                    HoloHttpRequest.create(responseData.pagination.next, false)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(loadPosesAction)
                            .execute();
                }

                pushPosesToRealm(responseData.data);

                // Only the last page starts the popularity and private-pose chains and signals
                // POSES_LOADED.
                if (responseData.pagination == null || responseData.pagination.next == null) {
                    updatePosePopularity();

                    loadPrivatePoses();
                    POSES_LOADED.invoke();
                }

                if (!mCheckedPosesUpdated && responseData.data.size() > 0) {
                    mCheckedPosesUpdated = true;
                    POSES_UPDATED.invoke();
                } else if (!mCheckedPosesUpdated) {
                    mCheckedPosesUpdated = true;
                    POSES_NOT_UPDATED.invoke();
                }

            } else {
                // A failed or unparsable response still starts the follow-up chains and signals
                // POSES_LOADED, but fires neither POSES_UPDATED nor POSES_NOT_UPDATED.
                updatePosePopularity();

                loadPrivatePoses();
                POSES_LOADED.invoke();
            }
        }
    };

    private static Action<HttpRequest.Response> loadPrivatePosesAction = new Action<HttpRequest.Response>() {
        @Override
        public void invoke(HttpRequest.Response response) {
            ResponseData responseData = response.asObject(ResponseData.class);

            // On a 403 for page 1 the id set is still empty from loadPrivatePoses, so
            // clearPrivatePoses removes every stored non-public pose before featured order is
            // refreshed.
            if (response.getResponseCode() == 403) {
                clearPrivatePoses();
                updateFeaturedPoses();
            }

            if (responseData != null && response.isValid()) {
                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, false)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(loadPrivatePosesAction)
                            .execute();
                }

                // Only non-public ids are recorded, because clearPrivatePoses looks only at
                // non-public poses.
                for (Pose pose : responseData.data) {
                    if (pose.isPublic()) {
                        continue;
                    }
                    mPrivatePosesLoaded.add(pose.getId());
                }

                pushPosesToRealm(responseData.data);

                // After the last page the set holds every non-public pose that any page of this
                // load returned, so the prune removes only the ones that weren't returned.
                if (responseData.pagination == null || responseData.pagination.next == null) {
                    clearPrivatePoses();
                    updateFeaturedPoses();
                }
            }
        }
    };

    private static Action<HttpRequest.Response> deletePosesAction = new Action<HttpRequest.Response>() {

        @Override
        public void invoke(HttpRequest.Response response) {
            ResponseData responseData = response.asObject(ResponseData.class);

            if (responseData != null && response.isValid()) {

                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, false)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(deletePosesAction)
                            .execute();
                }

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                // Ids the store does not hold are skipped.
                for (Pose pose : responseData.data) {
                    Pose realmPose = realm.where(Pose.class).equalTo("id", pose.getId()).findFirst();
                    if (realmPose != null) {
                        // Archived poses are kept when they are downloaded for internal use.
                        String poseState = pose.getState();
                        Log.d(TAG, "Testing pose state: " + realmPose.getAnalyticsName() + ", state=" + poseState
                            + ", downloaded=" + realmPose.isDownloadedInternal());

                        if ((poseState != null)) {
                            Log.d(TAG, "Skipping deletion of archived pose: " + realmPose.getAnalyticsName() + ", state=" + poseState
                                + ", downloaded=" + realmPose.isDownloadedInternal());
                            if (poseState.equals("archived") && realmPose.isDownloadedInternal()) continue;
                        }
                        Log.d(TAG, "Deleting pose: " + realmPose.getAnalyticsName());
                        // Scene files and the preview, thumbnail and sprite images are deleted
                        // from disk before the row, because their paths are read from the row.
                        for (SceneFileDescription sceneFileDescription : realmPose.getFiles()) {
                            if (sceneFileDescription.getLocalFile().exists()) {
                                sceneFileDescription.getLocalFile().delete();
                            }
                        }

                        File imageFile = realmPose.getLocalSpritePreviewFile();
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }

                        imageFile = realmPose.getLocalThumbnailFile();
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }

                        imageFile = realmPose.getLocalSpriteFile();
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }

                        realmPose.deleteFromRealm();
                    }
                }

                realm.commitTransaction();

                realm.close();

                // POSES_LOADED is raised only after the last page of removals has been applied.
                if (responseData.pagination == null || responseData.pagination.next == null) {
                    POSES_LOADED.invoke();
                }
            }
        }
    };

    /**
     * Page body shared by the new, private and removed pose requests; data starts as an empty
     * list.
     */
    private static class ResponseData {
        Pagination pagination;
        List<Pose> data = new ArrayList<>();
    }

    /**
     * Writes each listed popularity onto the stored pose with that id. Ids that are not stored are
     * skipped, and poses absent from every page keep their old value.
     */
    private static Action<HttpRequest.Response> updatePosePopularityAction = new Action<HttpRequest.Response>() {

        @Override
        public void invoke(HttpRequest.Response response) {
            PopularityResponseData responseData = response.asObject(PopularityResponseData.class);

            if (responseData != null && response.isValid()) {

                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, false)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(updatePosePopularityAction)
                            .execute();
                }

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                for (PopularityData popularity : responseData.data) {
                    Pose realmPose = realm.where(Pose.class).equalTo("id", popularity.id).findFirst();
                    if (realmPose != null) {
                        realmPose.setPopularity(popularity.popularity);
                    }
                }

                realm.commitTransaction();

                realm.close();

                if (responseData.pagination == null || responseData.pagination.next == null) {
                    POSES_LOADED.invoke();
                }
            }
        }
    };

    private static class PopularityResponseData {
        Pagination pagination;
        List<PopularityData> data = new ArrayList<>();
    }

    public static class PopularityData {
        String id;
        long popularity;
    }

    /**
     * Applies each listed order to the stored pose with that id and skips unknown ids. Orders were
     * reset only before the first page in updateFeaturedPoses.
     */
    private static Action<HttpRequest.Response> updateFeaturedPosesAction = new Action<HttpRequest.Response>() {

        @Override
        public void invoke(HttpRequest.Response response) {
            FeaturedResponseData responseData = response.asObject(FeaturedResponseData.class);

            if (responseData != null && response.isValid()) {

                if (responseData.pagination != null && responseData.pagination.next != null) {
                    HoloHttpRequest.create(responseData.pagination.next, false)
                            .addRequestProperty("Accept", "application/json")
                            .setAsync(true)
                            .setAsyncBackgroundCallback(updateFeaturedPosesAction)
                            .execute();
                }

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                for (FeaturedData featured : responseData.data) {
                    Pose realmPose = realm.where(Pose.class).equalTo("id", featured.id).findFirst();
                    if (realmPose != null) {
                        realmPose.setFeaturedOrder(featured.order);
                    }
                }

                realm.commitTransaction();

                realm.close();

                if (responseData.pagination == null || responseData.pagination.next == null) {
                    POSES_LOADED.invoke();
                }
            }
        }
    };

    private static class FeaturedResponseData {
        Pagination pagination;
        List<FeaturedData> data = new ArrayList<>();
    }

    public static class FeaturedData {
        String id;
        int order;
    }

    /**
     * Only next is read in this class.
     */
    private static class Pagination {
        long current_page;
        long total_pages;
        long num_results;
        String next;
    }
}
