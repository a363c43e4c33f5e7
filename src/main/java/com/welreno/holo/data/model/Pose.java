/*
 * Realm-stored pose record that also keeps download and usage bookkeeping and can load itself into
 * the hologram player. getFiles flattens the scene's component files, and isDownloaded and
 * isDownloading work out the live status from those files, the post effects and the download
 * manager. They then copy the answer into the cached downloadedInternal and downloadingInternal
 * fields, joining a Realm transaction that is already open or running their own. A static set of
 * ids, shared by every instance, marks poses being deleted and makes isDownloaded report false
 * until setDeleteProcessActive(false) removes the id. setAsCurrentHologram checks the first post
 * effect, stamps the last use, then either re-enters placement mode or clears and rebuilds the
 * hologram, announcing changes through POSE_UPDATED.
 */
package com.welreno.holo.data.model;

import android.graphics.drawable.GradientDrawable;

import com.welreno.holo.data.model.scene.Component;
import com.welreno.holo.data.model.scene.SceneFileDescription;
import com.welreno.holo.data.model.scene.SceneObject;
import com.welreno.holo.data.model.scene.SceneWrapper;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Event;
import com.google.gson.annotations.SerializedName;

import io.realm.PoseRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pose model object
 */
@SuppressWarnings("unused")
public class Pose extends RealmObject implements PoseRealmProxyInterface {

    /**
     * Static, so one listener list serves every pose; it is invoked with the changed pose after
     * setDeleteProcessActive and after setAsCurrentHologram loads a different pose.
     */
    public static final Event<Pose> POSE_UPDATED = new Event<>();
    /**
     * Matches the name of the characterId field below, so it can name that field in queries.
     */
    public static final String CHARACTER_ID_FIELD = "characterId";

    public static final String VISIBILITY_PUBLIC = "public";

    public static final String STATE_DELETED = "deleted";
    public static final String STATE_ARCHIVED = "archived";

    /**
     * In-memory only and static, so it is shared by all Pose instances, is not written to Realm
     * and starts empty on each process start; entries are pose ids, not objects.
     */
    private static final Set<String> posesInDeleteProcess = new HashSet<>();

    /**
     * The id is also the key into the delete set, the post effect lookup and the sprite and
     * thumbnail file names.
     */
    @PrimaryKey
    private String id;

    private String name;

    /**
     * Gson reads it from the "character_id" key, and the index speeds up lookups by character.
     */
    @Index
    @SerializedName("character_id")
    private String characterId;

    @SerializedName("release_version")
    private String releaseVersion;

    /**
     * Kept as a string as received, not parsed into a date; indexed for sorting or filtering.
     */
    @SerializedName("release_version_datetime")
    @Index
    private String releaseVersionDatetime;

    /**
     * Starts out null (see the constructor), so callers of getTags must allow for a null list.
     */
    private RealmList<TagPointer> tags;

    @SerializedName("scene_wrapper")
    private SceneWrapper sceneWrapper;

    private PoseDisplayProperties display;

    private String local;

    private String visibility;

    @Index
    private long popularity;

    /**
     * -1 is the cleared value: new poses start with it and clearFeatureOrder restores it.
     */
    @Index
    private int featuredOrder = -1;

    private Character character;

    /**
     * Cached copy of the last result of isDownloaded; it can be stale until that method runs
     * again.
     */
    private boolean downloadedInternal;

    /**
     * Milliseconds from System.currentTimeMillis, written when the pose becomes the active
     * hologram.
     */
    private long lastUseTimestamp;

    /**
     * Cached copy of the last result of isDownloading; the download manager holds the live answer.
     */
    private boolean downloadingInternal;

    private boolean downloadedThumbnail;

    private boolean downloadedSprite;

    private boolean downloadedSpritePreview;

    private long downloadStarted;

    private long lastSpriteLoad;

    @SerializedName("unique_name")
    private String uniqueName;

    /**
     * Nullable on purpose; getUniqueInt maps null to -1.
     */
    @SerializedName("unique_int")
    private Long uniqueInt;

    private String state;

    private RealmList<PostEffectPointer> postEffects;

    /**
     * setAsCurrentHologram clears this flag each time the pose is made active.
     */
    private boolean downloadedUnused;

    /**
     * Sets the defaults: tags null, featuredOrder -1 and an empty post effect list.
     */
    public Pose() {
        // When Realm creates this object as a proxy, its object context is injected first so the
        // realmSet$ calls below have somewhere to write.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$tags(null);
        realmSet$featuredOrder(-1);
        realmSet$postEffects(new RealmList<>());
    }

    /**
     * Needs a scene wrapper with a scene; a null one throws rather than giving an empty list.
     * Duplicates are not removed: a file that is both a component's hvr file and in its
     * getAllFiles list is added twice.
     */
    public List<SceneFileDescription> getFiles() {
        List<SceneFileDescription> files = new ArrayList<>();
        // Per component the order is audio, then hvr, then the rest, each only if non-null.
        for (SceneObject sceneObject : getSceneWrapper().getScene().getSceneObjects()) {
            for (Component component : sceneObject.getComponents()) {
                if (component.getAudioFile() != null) {
                    files.add(component.getAudioFile());
                }
                if (component.getHvrFile() != null) {
                    files.add(component.getHvrFile());
                }
                if (component.getAllFiles() != null) {
                    files.addAll(component.getAllFiles());
                }
            }
        }
        return files;
    }

    /**
     * With true, both cached flags are cleared and the id joins the shared set, so the pose reads
     * as neither downloaded nor downloading. With false, the id is removed and isDownloaded is
     * called only for its side effect of storing a fresh downloadedInternal.
     */
    public void setDeleteProcessActive(boolean currentlyDeletingPose) {

        Realm realm = Realm.getDefaultInstance();

        // Realm transactions cannot nest, so a transaction is opened and committed here only if
        // the caller had none open; committing the caller's transaction would end it early.
        boolean wasInTransaction = realm.isInTransaction();
        if (!wasInTransaction) {
            realm.beginTransaction();
        }

        if (currentlyDeletingPose) {
            setDownloadedInternal(false);
            setDownloadingInternal(false);
            posesInDeleteProcess.add(getId());
        } else {
            // Removing the id first matters: isDownloaded returns false at once while the id is
            // still in the set.
            posesInDeleteProcess.remove(getId());
            // The transaction above is still open, so isDownloaded takes its direct-set branch and
            // does not start a nested transaction.
            isDownloaded();
        }

        if (!wasInTransaction) {
            realm.commitTransaction();
        }

        // The event fires only after the commit and close, so listeners see the stored state.
        realm.close();
        POSE_UPDATED.invoke(this);
    }

    public boolean isDeleteProcessActive() {
        return posesInDeleteProcess.contains(getId());
    }

    /**
     * Returns false for a pose being deleted without touching the cached flag. Otherwise it is
     * true only if every scene file and every post effect reports downloaded. Example: with three
     * files where the second is missing, the loop stops there, post effects are not checked, false
     * is returned, and a cached true is overwritten with false.
     */
    public boolean isDownloaded() {

        if (posesInDeleteProcess.contains(getId())) {
            return false;
        }

        //true if one of the files wasn't downloaded
        boolean missingFiles = false;
        for (SceneFileDescription fileDescription : getFiles()) {
            if (!fileDescription.isDownloaded()) {
                missingFiles = true;
                break;
            }
        }
        //include all post effects
        if (!missingFiles) {
            // Post effects are looked up by pose id and checked only when all scene files are
            // present.
            List<PostEffect> effects = PoseUtilities.getPostEffectsForPose(getId());
            for (PostEffect effect : effects) {
                if (!effect.isDownloaded()) {
                    missingFiles = true;
                    break;
                }
            }
        }
        boolean isDownloaded = !missingFiles;

        Realm realm = Realm.getDefaultInstance();
        // Writes only when the cached flag differs, so an unchanged status costs no write
        // transaction.
        if (isDownloaded != isDownloadedInternal()) {
            // Inside a caller's transaction the flag is set directly, because executeTransaction
            // would try to begin a nested one.
            if (realm.isInTransaction()) {
                setDownloadedInternal(isDownloaded);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        setDownloadedInternal(isDownloaded);
                    }
                });
            }
        }

        realm.close();

        return isDownloaded;
    }

    /**
     * The download manager's answer is returned and copied into downloadingInternal, using the
     * same write-if-changed and join-or-open transaction rule as isDownloaded.
     */
    public boolean isDownloading() {
        boolean isDownloading = PoseDownloadManager.isDownloading(getId());
        Realm realm = Realm.getDefaultInstance();
        if (isDownloading != isDownloadingInternal()) {
            if (realm.isInTransaction()) {
                setDownloadingInternal(isDownloading);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        setDownloadingInternal(isDownloading);
                    }
                });
            }
        }

        realm.close();

        return isDownloading;
    }

    /**
     * Makes this pose the active hologram
     * @return whether the pose was set as the active hologram
     */
    public boolean setAsCurrentHologram(boolean isNewPose) {
        //the pose's post effect has to be usable, otherwise nothing is done
        List<PostEffect> postEffectsForPose = PoseUtilities.getPostEffectsForPose(getId());
        // Only the first post effect is checked; if it cannot be used, false is returned before
        // any state changes.
        if (postEffectsForPose.size() > 0) {
            PostEffect postEffect = postEffectsForPose.get(0);
            if (!PostEffectManager.INSTANCE.canUsePostEffect(postEffect)) {
                return false;
            }
        }

        //mark the pose as used
        Realm realm = Realm.getDefaultInstance();
        // The use stamp is written before the hologram is looked up, so a false return for a
        // missing hologram still leaves the pose stamped as used.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                setDownloadedUnused(false);
                setLastUseTimestamp(System.currentTimeMillis());
            }
        });
        realm.close();

        boolean result = false;

        HvrHologramInterface hologram = HvrHologramInterface.getInstance();
        if (hologram == null) {
            return false;
        }
        // If this pose is already loaded, only placement mode is entered; nothing is rebuilt and
        // POSE_UPDATED is not fired.
        if (getId().equals(hologram.getPoseId())) {
            //if the pose is already active, just get into placement mode
            hologram.enterPlacementMode();
            result = true;
        } else {
            // When no pose is loaded, the pose counts as new whatever the caller passed.
            if (hologram.getPoseId() == null) {
                isNewPose = true;
            }

            hologram.clearHologram(true);
            // setIsNew is only ever called with true; a false value makes no call at all.
            if (isNewPose) {
                hologram.setIsNew(isNewPose);
            }
            hologram.setPoseId(getId());

            // Rebuilds the scene from components of type "hvr" and "audio"; other types are
            // skipped, and a null type would throw.
            for (SceneObject sceneObject : realmGet$sceneWrapper().getScene().getSceneObjects()) {
                for (Component component : sceneObject.getComponents()) {
                    if (component.getType().equals("hvr")) {
                        SceneFileDescription hvrFile = component.getHvrFile();
                        SceneFileDescription audioFile = component.getAudioFile();

                        // A missing file is passed as an empty path, so the actor or audio is
                        // still added.
                        String hvrFilePath = "";
                        String audioFilePath = "";

                        if (hvrFile != null) {
                            hvrFilePath = hvrFile.getLocalFile().getAbsolutePath();
                        }
                        if (audioFile != null) {
                            audioFilePath = audioFile.getLocalFile().getAbsolutePath();
                        }

                        // Each hvr actor gets its scene object's transform, along with the paired
                        // audio path.
                        hologram.addHvrActor(hvrFilePath, audioFilePath, sceneObject.getTransform());
                    } else if (component.getType().equals("audio")) {
                        String audioFilePath = "";
                        SceneFileDescription audioFile = component.getAudioFile();
                        if (audioFile != null) {
                            audioFilePath = audioFile.getLocalFile().getAbsolutePath();
                        }
                        hologram.addBackgroundAudio(audioFilePath);
                    }
                }
            }

            if (postEffectsForPose.size() > 0) {
                // The effect is copied out of Realm into a detached object before it is handed to
                // the post effect manager.
                PostEffect postEffect = Realm.getDefaultInstance().copyFromRealm(postEffectsForPose.get(0));
                PostEffectManager.INSTANCE.applyPostEffect(postEffect);
            } else {
                // A pose with no post effects passes null to applyPostEffect.
                PostEffectManager.INSTANCE.applyPostEffect(null);
            }

            result = true;
            // Called after all actors, audio and the post effect are set, then listeners are told.
            hologram.reapplyState();

            POSE_UPDATED.invoke(this);
        }

        return result;
    }

    public String getCharacterId() {
        return realmGet$characterId();
    }

    public void setCharacterId(String characterId) {
        realmSet$characterId(characterId);
    }

    public PoseDisplayProperties getDisplay() {
        return realmGet$display();
    }

    public void setDisplay(PoseDisplayProperties display) {
        realmSet$display(display);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getLocal() {
        return realmGet$local();
    }

    public void setLocal(String local) {
        realmSet$local(local);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getReleaseVersion() {
        return realmGet$releaseVersion();
    }

    public void setReleaseVersion(String releaseVersion) {
        realmSet$releaseVersion(releaseVersion);
    }

    public String getReleaseVersionDatetime() {
        return realmGet$releaseVersionDatetime();
    }

    public void setReleaseVersionDatetime(String releaseVersionDatetime) {
        realmSet$releaseVersionDatetime(releaseVersionDatetime);
    }

    public SceneWrapper getSceneWrapper() {
        return realmGet$sceneWrapper();
    }

    public void setSceneWrapper(SceneWrapper sceneWrapper) {
        realmSet$sceneWrapper(sceneWrapper);
    }

    public RealmList<TagPointer> getTags() {
        return realmGet$tags();
    }

    public void setTags(RealmList<TagPointer> tags) {
        realmSet$tags(tags);
    }

    public String getVisibility() {
        return realmGet$visibility();
    }

    public void setVisibility(String visibility) {
        realmSet$visibility(visibility);
    }

    /**
     * Returns the cached value; call isDownloaded for a fresh one.
     */
    public boolean isDownloadedInternal() {
        return realmGet$downloadedInternal();
    }

    public void setDownloadedInternal(boolean downloaded) {
        realmSet$downloadedInternal(downloaded);
    }

    public long getLastUseTimestamp() {
        return realmGet$lastUseTimestamp();
    }

    public void setLastUseTimestamp(long timestamp) {
        realmSet$lastUseTimestamp(timestamp);
    }

    public int getFeaturedOrder() {
        return realmGet$featuredOrder();
    }

    public void setFeaturedOrder(int order) {
        realmSet$featuredOrder(order);
    }

    /**
     * Restores -1, the same value a new pose starts with.
     */
    public void clearFeatureOrder() {
        realmSet$featuredOrder(-1);
    }

    public Character getCharacter() {
        return realmGet$character();
    }

    public void setCharacter(Character character) {
        realmSet$character(character);
    }

    /**
     * Returns the cached value; isDownloading gives the live one.
     */
    public boolean isDownloadingInternal() {
        return realmGet$downloadingInternal();
    }

    public void setDownloadingInternal(boolean downloading) {
        realmSet$downloadingInternal(downloading);
    }

    public long getPopularity() {
        return realmGet$popularity();
    }

    public void setPopularity(long popularity) {
        realmSet$popularity(popularity);
    }

    public boolean isDownloadedUnused() {
        return realmGet$downloadedUnused();
    }

    public void setDownloadedUnused(boolean unused) {
        realmSet$downloadedUnused(unused);
    }

    public boolean isDownloadedThumbnail() {
        return realmGet$downloadedThumbnail();
    }

    public void setDownloadedThumbnail(boolean downloadedThumbnail) {
        realmSet$downloadedThumbnail(downloadedThumbnail);
    }

    public boolean isDownloadedSprite() {
        return realmGet$downloadedSprite();
    }

    public void setDownloadedSprite(boolean downloadedSprite) {
        realmSet$downloadedSprite(downloadedSprite);
    }

    public boolean isDownloadedSpritePreview() {
        return realmGet$downloadedSpritePreview();
    }

    public void setDownloadedSpritePreview(boolean downloadedSpritePreview) {
        realmSet$downloadedSpritePreview(downloadedSpritePreview);
    }

    public long getDownloadStarted() {
        return realmGet$downloadStarted();
    }

    public void setDownloadStarted(long downloadStarted) {
        realmSet$downloadStarted(downloadStarted);
    }

    public long getLastSpriteLoad() {
        return realmGet$lastSpriteLoad();
    }

    public void setLastSpriteLoad(long lastSpriteLoad) {
        realmSet$lastSpriteLoad(lastSpriteLoad);
    }

    /**
     * Needs a character. For a character unique name "hero" and a pose unique name "wave", this
     * gives "hero/wave".
     */
    public String getAnalyticsName() {
        return getCharacter().getUniqueName() + "/" + getUniqueName();
    }

    /**
     * For name "Wave" and character name "Hero", this gives "Wave (Hero)".
     */
    public String getUserFacingName() {
        return getName() + " (" + getCharacter().getName() + ")";
    }

    /**
     * Sprites, sprite previews and thumbnails are stored under internal storage and named by id;
     * for id "p1", this gives .../assets/poses/sprites/p1-sprite.png.
     */
    public File getLocalSpriteFile() {
        return new File(Paths.getInternalStorage() + "/assets/poses/sprites", getId() + "-sprite.png");
    }

    public File getLocalSpritePreviewFile() {
        return new File(Paths.getInternalStorage() + "/assets/poses/sprites", getId() + "-sprite-preview.png");
    }

    public File getLocalThumbnailFile() {
        return new File(Paths.getInternalStorage() + "/assets/poses/thumbnails", getId() + "-thumbnail.png");
    }

    //Retrieves the gradient drawable for the pose
    public GradientDrawable getGradientDrawable(){

        // Needs display properties; a null display throws.
        GradientDrawable gradientDrawable = new GradientDrawable();
        PoseDisplayProperties properties = getDisplay();

        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        // OR-ing with 0xFF000000 forces full opacity whatever alpha is stored, e.g. 0x00336699
        // becomes 0xFF336699. The bottom colour comes first to match the BOTTOM_TOP orientation.
        gradientDrawable.setColors(new int[]{properties.getBottomColorInt() | 0xFF000000, properties.getTopColorInt() | 0xFF000000});

        return gradientDrawable;
    }

    /**
     * Null-safe: a pose with no visibility is not public.
     */
    public boolean isPublic() {
        return getVisibility() != null && getVisibility().equals(VISIBILITY_PUBLIC);
    }

    public String getUniqueName() {
        return realmGet$uniqueName();
    }

    public void setUniqueName(String uniqueName) {
        realmSet$uniqueName(uniqueName);
    }

    /**
     * The null case widens -1 to a long, so callers get -1 instead of null.
     */
    public Long getUniqueInt() {
        return realmGet$uniqueInt() == null ? -1 : realmGet$uniqueInt();
    }

    public void setUniqueInt(Long uniqueInt) {
        realmSet$uniqueInt(uniqueInt);
    }

    public String getState() {
        return realmGet$state();
    }

    public void setState(String state) {
        realmSet$state(state);
    }

    public RealmList<PostEffectPointer> getPostEffects() {
        return realmGet$postEffects();
    }

    public void setPostEffects(RealmList<PostEffectPointer> postEffects) {
        realmSet$postEffects(postEffects);
    }

    /**
     * Plain field accessors required by PoseRealmProxyInterface. All the public getters and
     * setters above go through these, which lets a Realm proxy replace them with database reads
     * and writes.
     */
    @Override
    public Character realmGet$character() {
        return character;
    }

    @Override
    public String realmGet$characterId() {
        return characterId;
    }

    @Override
    public PoseDisplayProperties realmGet$display() {
        return display;
    }

    @Override
    public long realmGet$downloadStarted() {
        return downloadStarted;
    }

    @Override
    public boolean realmGet$downloadedInternal() {
        return downloadedInternal;
    }

    @Override
    public boolean realmGet$downloadedSprite() {
        return downloadedSprite;
    }

    @Override
    public boolean realmGet$downloadedSpritePreview() {
        return downloadedSpritePreview;
    }

    @Override
    public boolean realmGet$downloadedThumbnail() {
        return downloadedThumbnail;
    }

    @Override
    public boolean realmGet$downloadedUnused() {
        return downloadedUnused;
    }

    @Override
    public boolean realmGet$downloadingInternal() {
        return downloadingInternal;
    }

    @Override
    public int realmGet$featuredOrder() {
        return featuredOrder;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public long realmGet$lastSpriteLoad() {
        return lastSpriteLoad;
    }

    @Override
    public long realmGet$lastUseTimestamp() {
        return lastUseTimestamp;
    }

    @Override
    public String realmGet$local() {
        return local;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public long realmGet$popularity() {
        return popularity;
    }

    /**
     * Declared with a raw RealmList to match the interface; getPostEffects gives it its element
     * type.
     */
    @Override
    public RealmList realmGet$postEffects() {
        return postEffects;
    }

    @Override
    public String realmGet$releaseVersion() {
        return releaseVersion;
    }

    @Override
    public String realmGet$releaseVersionDatetime() {
        return releaseVersionDatetime;
    }

    @Override
    public SceneWrapper realmGet$sceneWrapper() {
        return sceneWrapper;
    }

    @Override
    public String realmGet$state() {
        return state;
    }

    @Override
    public RealmList realmGet$tags() {
        return tags;
    }

    @Override
    public Long realmGet$uniqueInt() {
        return uniqueInt;
    }

    @Override
    public String realmGet$uniqueName() {
        return uniqueName;
    }

    @Override
    public String realmGet$visibility() {
        return visibility;
    }

    /**
     * Setters store the reference as given, with no copy or null check.
     */
    @Override
    public void realmSet$character(Character character) {
        this.character = character;
    }

    @Override
    public void realmSet$characterId(String characterId) {
        this.characterId = characterId;
    }

    @Override
    public void realmSet$display(PoseDisplayProperties display) {
        this.display = display;
    }

    @Override
    public void realmSet$downloadStarted(long downloadStarted) {
        this.downloadStarted = downloadStarted;
    }

    @Override
    public void realmSet$downloadedInternal(boolean downloadedInternal) {
        this.downloadedInternal = downloadedInternal;
    }

    @Override
    public void realmSet$downloadedSprite(boolean downloadedSprite) {
        this.downloadedSprite = downloadedSprite;
    }

    @Override
    public void realmSet$downloadedSpritePreview(boolean downloadedSpritePreview) {
        this.downloadedSpritePreview = downloadedSpritePreview;
    }

    @Override
    public void realmSet$downloadedThumbnail(boolean downloadedThumbnail) {
        this.downloadedThumbnail = downloadedThumbnail;
    }

    @Override
    public void realmSet$downloadedUnused(boolean downloadedUnused) {
        this.downloadedUnused = downloadedUnused;
    }

    @Override
    public void realmSet$downloadingInternal(boolean downloadingInternal) {
        this.downloadingInternal = downloadingInternal;
    }

    @Override
    public void realmSet$featuredOrder(int featuredOrder) {
        this.featuredOrder = featuredOrder;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastSpriteLoad(long lastSpriteLoad) {
        this.lastSpriteLoad = lastSpriteLoad;
    }

    @Override
    public void realmSet$lastUseTimestamp(long lastUseTimestamp) {
        this.lastUseTimestamp = lastUseTimestamp;
    }

    @Override
    public void realmSet$local(String local) {
        this.local = local;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$popularity(long popularity) {
        this.popularity = popularity;
    }

    @Override
    public void realmSet$postEffects(RealmList postEffects) {
        this.postEffects = postEffects;
    }

    @Override
    public void realmSet$releaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    @Override
    public void realmSet$releaseVersionDatetime(String releaseVersionDatetime) {
        this.releaseVersionDatetime = releaseVersionDatetime;
    }

    @Override
    public void realmSet$sceneWrapper(SceneWrapper sceneWrapper) {
        this.sceneWrapper = sceneWrapper;
    }

    @Override
    public void realmSet$state(String state) {
        this.state = state;
    }

    /**
     * Accepts null, as the constructor passes for tags.
     */
    @Override
    public void realmSet$tags(RealmList tags) {
        this.tags = tags;
    }

    @Override
    public void realmSet$uniqueInt(Long uniqueInt) {
        this.uniqueInt = uniqueInt;
    }

    @Override
    public void realmSet$uniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    @Override
    public void realmSet$visibility(String visibility) {
        this.visibility = visibility;
    }
}
