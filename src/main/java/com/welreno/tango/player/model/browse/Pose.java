/*
 * Realm-stored description of a pose, filled from JSON by the serialized names, that also tracks
 * its own download status and puts itself on display. The scene wrapper lists scene objects whose
 * components name audio, hvr and other files; getFiles gathers them, and isDownloaded checks each
 * file and each post effect, then writes the result into the stored downloadedInternal flag. A
 * static set of ids marks poses being deleted and overrides that check. setAsCurrentHologram gates
 * on the first post effect, records the use, then loads the scene's hvr actors and audio into the
 * hologram interface and applies the effect. POSE_UPDATED fires after delete-state changes and
 * after a new scene is loaded.
 */
package com.welreno.tango.player.model.browse;

import android.graphics.drawable.GradientDrawable;

import com.welreno.tango.player.Paths;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.model.scene.Component;
import com.welreno.tango.player.model.scene.SceneFileDescription;
import com.welreno.tango.player.model.scene.SceneObject;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Event;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Pose extends RealmObject {

	public static final String VISIBILITY_PUBLIC = "public";
	public static final String STATE_ARCHIVED = "archived";
	public static final String STATE_DELETED = "deleted";

	/**
	 * Static event shared by every pose; listeners get the pose after setDeleteProcessActive and
	 * after setAsCurrentHologram loads a new scene.
	 */
	public static final Event<Pose> POSE_UPDATED = new Event<>();
	/**
	 * Ids of poses being deleted, held in memory only because a static field is not stored by
	 * Realm, so it empties when the process restarts and is shared by every instance with the same
	 * id.
	 */
	private static final Set<String> posesInDeleteProcess = new HashSet<>();

	private RealmList<TagPointer> tags = null;
	private String local;

	@SerializedName("scene_wrapper")
	private SceneWrapper sceneWrapper;

	@SerializedName("character_id")
	@Index
	private String characterId;

	@Index
	private long popularity;
	private Character character;

	@PrimaryKey
	private String id;
	private String name;

	@Index
	@SerializedName("release_version_datetime")
	private String releaseVersionDatetime;

	@SerializedName("release_version")
	private String releaseVersion;

	@SerializedName("unique_name")
	private String uniqueName;

	@SerializedName("unique_int")
	private Long uniqueInt;

	/**
	 * -1 is the default and is the value clearFeatureOrder restores.
	 */
	@Index
	private int featuredOrder = -1;

	private String visibility;
	private String state;
	private PoseDisplayProperties display;

	@SerializedName("post_effects")
	private RealmList<PostEffectPointer> postEffects = new RealmList<>();

	// Property that is set based on whether the pose files have been downloaded
	private boolean downloadedInternal;
	/**
	 * Stored copy of what PoseDownloadManager reports, refreshed each time isDownloading is
	 * called.
	 */
	private boolean downloadingInternal;
	private long lastUseTimestamp;

	/**
	 * Cleared by setAsCurrentHologram when the pose is put on display.
	 */
	private boolean downloadedUnused;

	private boolean downloadedSprite;
	private boolean downloadedSpritePreview;
	private boolean downloadedThumbnail;

	private long downloadStarted;
	private long lastSpriteLoad;

	/**
	 * Walks every component of every scene object and collects its audio file, its hvr file and
	 * the getAllFiles list, skipping nulls; a file named in more than one place appears more than
	 * once. The scene wrapper and its scene must be set, as neither is null-checked.
	 */
	public List<SceneFileDescription> getFiles() {
		List<SceneFileDescription> files = new ArrayList<>();
		for (SceneObject object : this.getSceneWrapper().getScene().getSceneObjects()) {
			for (Component component : object.getComponents()) {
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
	 * Opens its own default Realm and begins and commits a transaction only when none is already
	 * open on this thread, so it also works inside a caller's transaction. Starting a delete
	 * clears both stored flags and adds the id; ending it removes the id and calls isDownloaded to
	 * recompute downloadedInternal.
	 */
	public void setDeleteProcessActive(boolean currentlyDeletingPose) {
		Realm realm = Realm.getDefaultInstance();

		boolean inTransaction = realm.isInTransaction();
		if (!inTransaction) {
			realm.beginTransaction();
		}
		if (currentlyDeletingPose) {
			setDownloadedInternal(false);
			setDownloadingInternal(false);
			posesInDeleteProcess.add(this.getId());
		} else {
			// Removed before isDownloaded runs, since isDownloaded returns false at once for any
			// id still in the set.
			posesInDeleteProcess.remove(this.getId());
			// The return value is unused; the call is made so that downloadedInternal is stored,
			// and it lands in the transaction opened above.
			isDownloaded();
		}
		if (!inTransaction) {
			realm.commitTransaction();
		}
		realm.close();

		// Fired after the commit and close, so listeners observe the committed flags.
		POSE_UPDATED.invoke(this);
	}

	public boolean isDeleteProcessActive() {
		return posesInDeleteProcess.contains(this.getId());
	}

	/**
	 * Returns false at once for a pose being deleted. Otherwise the result is true only when every
	 * scene file and every post effect from PoseUtilities.getPostEffectsForPose reports
	 * downloaded; effects are not checked once a scene file is missing, and a pose with no files
	 * and no effects counts as downloaded. For example, with two files where the second is
	 * missing, the loop stops there, the result is false, and a stored true is flipped to false.
	 */
	public boolean isDownloaded() {
		boolean downloaded;

		if (posesInDeleteProcess.contains(this.getId())) {
			return false;
		}

		boolean failedAFile = false;

		for (SceneFileDescription sceneFileDescription : this.getFiles()) {
			if (!sceneFileDescription.isDownloaded()) {
				failedAFile = true;
				break;
			}
		}

		if (!failedAFile) {
			List<PostEffect> postEffects = PoseUtilities.getPostEffectsForPose(getId());
			for (PostEffect postEffect : postEffects) {
				if (!postEffect.isDownloaded()) {
					failedAFile = true;
					break;
				}
			}
		}

		downloaded = !failedAFile;

		Realm realm = Realm.getDefaultInstance();
		// Writes only on a change, so an unchanged status opens no write transaction; an open
		// transaction is reused, otherwise one is run just for this write.
		if (downloaded != this.isDownloadedInternal()) {
			if (realm.isInTransaction()) {
				this.setDownloadedInternal(downloaded);
			} else {
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						Pose.this.setDownloadedInternal(downloaded);
					}
				});
			}
		}
		realm.close();

		return downloaded;
	}

	/**
	 * Asks PoseDownloadManager for the live state and mirrors it into downloadingInternal with the
	 * same write-only-on-change pattern as isDownloaded.
	 */
	public boolean isDownloading() {
		final boolean downloading;

		downloading = PoseDownloadManager.isDownloading(getId());

		Realm realm = Realm.getDefaultInstance();
		if (downloading != this.isDownloadingInternal()) {
			if (realm.isInTransaction()) {
				this.setDownloadingInternal(downloading);
			} else {
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						Pose.this.setDownloadingInternal(downloading);
					}
				});
			}
		}
		realm.close();

		return downloading;
	}

	/**
	 * Returns false without changing anything when PostEffectManager refuses the pose's first post
	 * effect; effects after the first are not checked. Otherwise the use is recorded before the
	 * hologram interface is fetched, so a missing interface still leaves that record and returns
	 * false. If this pose is already shown it only enters placement mode; else the hologram is
	 * cleared and rebuilt from the scene.
	 */
	public boolean setAsCurrentHologram(boolean isNewHologram) {
		// Stays true when the pose has no post effects.
		boolean applyingNow = true;

		List<PostEffect> postEffects = PoseUtilities.getPostEffectsForPose(getId());
		if (postEffects.size() > 0) {
			PostEffect newEffect = postEffects.get(0);
			applyingNow = PostEffectManager.INSTANCE.canUsePostEffect(newEffect);
		}

		if (!applyingNow) {
			return false;
		}

		Realm realm = Realm.getDefaultInstance();
		// executeTransaction cannot run inside an open transaction, so unlike
		// setDeleteProcessActive this method must be called outside one.
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				Pose.this.setDownloadedUnused(false);
				Pose.this.setLastUseTimestamp(System.currentTimeMillis());
			}
		});
		realm.close();

		HvrHologramInterface hvrHologramInterface = HvrHologramInterface.getInstance();
		if (hvrHologramInterface == null) {
			return false;
		}

		// Same pose already loaded: placement mode is entered without reloading files or firing
		// POSE_UPDATED, and applyingNow is true at this point.
		if (this.getId().equals(hvrHologramInterface.getPoseId())) {
			hvrHologramInterface.enterPlacementMode();
			return applyingNow;
		}

		hvrHologramInterface.clearHologram(true);
		// setIsNew is only ever passed true here, so a false argument leaves the interface's
		// previous flag unchanged.
		if (isNewHologram) {
			hvrHologramInterface.setIsNew(isNewHologram);
		}

		hvrHologramInterface.setPoseId(this.getId());

		for (SceneObject sceneObject : sceneWrapper.getScene().getSceneObjects()) {
			for (Component component : sceneObject.getComponents()) {
				if (component.getType().equals("hvr")) {
					SceneFileDescription hvrFileDescription = component.getHvrFile();
					SceneFileDescription audioFileDescription = component.getAudioFile();
					// An empty path stands for a missing file, so addHvrActor always receives two
					// non-null strings.
					String hvrLocalFile = "";
					String audioLocalFile = "";
					if (hvrFileDescription != null) {
						hvrLocalFile = hvrFileDescription.getLocalFile().getAbsolutePath();
					}
					if (audioFileDescription != null) {
						audioLocalFile = audioFileDescription.getLocalFile().getAbsolutePath();
					}
					hvrHologramInterface.addHvrActor(hvrLocalFile, audioLocalFile, sceneObject.getTransform());
				} else if (component.getType().equals("audio")) {
					String audioLocalFile = "";
					SceneFileDescription audioFileDescription = component.getAudioFile();
					if (audioFileDescription != null) {
						audioLocalFile = audioFileDescription.getLocalFile().getAbsolutePath();
					}
					hvrHologramInterface.addBackgroundAudio(audioLocalFile);
				}
			}
		}

		if (postEffects.size() > 0) {
			// The effect is copied out of Realm into an unmanaged object before being handed to
			// the manager.
			PostEffect realmEffect = Realm.getDefaultInstance().copyFromRealm(postEffects.get(0));
			PostEffectManager.INSTANCE.applyPostEffect(realmEffect);
		} else {
			// Called with null when the pose has no post effects.
			PostEffectManager.INSTANCE.applyPostEffect(null);
		}

		hvrHologramInterface.reapplyState();
		POSE_UPDATED.invoke(this);

		return true;
	}

	public String getCharacterId() {
		return characterId;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

	public PoseDisplayProperties getDisplay() {
		return display;
	}

	public void setDisplay(PoseDisplayProperties display) {
		this.display = display;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

	public String getReleaseVersionDatetime() {
		return releaseVersionDatetime;
	}

	public void setReleaseVersionDatetime(String releaseVersionDatetime) {
		this.releaseVersionDatetime = releaseVersionDatetime;
	}

	public SceneWrapper getSceneWrapper() {
		return sceneWrapper;
	}

	public void setSceneWrapper(SceneWrapper sceneWrapper) {
		this.sceneWrapper = sceneWrapper;
	}

	public RealmList<TagPointer> getTags() {
		return tags;
	}

	public void setTags(RealmList<TagPointer> tags) {
		this.tags = tags;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public boolean isDownloadedInternal() {
		return downloadedInternal;
	}

	public void setDownloadedInternal(boolean downloadedInternal) {
		this.downloadedInternal = downloadedInternal;
	}

	public long getLastUseTimestamp() {
		return lastUseTimestamp;
	}

	public void setLastUseTimestamp(long lastUseTimestamp) {
		this.lastUseTimestamp = lastUseTimestamp;
	}

	public int getFeaturedOrder() {
		return featuredOrder;
	}

	public void setFeaturedOrder(int featuredOrder) {
		this.featuredOrder = featuredOrder;
	}

	public void clearFeatureOrder() {
		this.featuredOrder = -1;
	}

	public Character getCharacter() {
		return character;
	}

	public void setCharacter(Character character) {
		this.character = character;
	}

	public boolean isDownloadingInternal() {
		return downloadingInternal;
	}

	public void setDownloadingInternal(boolean downloadingInternal) {
		this.downloadingInternal = downloadingInternal;
	}

	public long getPopularity() {
		return popularity;
	}

	public void setPopularity(long popularity) {
		this.popularity = popularity;
	}

	public boolean isDownloadedUnused() {
		return downloadedUnused;
	}

	public void setDownloadedUnused(boolean downloadedUnused) {
		this.downloadedUnused = downloadedUnused;
	}

	public boolean isDownloadedThumbnail() {
		return downloadedThumbnail;
	}

	public void setDownloadedThumbnail(boolean downloadedThumbnail) {
		this.downloadedThumbnail = downloadedThumbnail;
	}

	public boolean isDownloadedSprite() {
		return downloadedSprite;
	}

	public void setDownloadedSprite(boolean downloadedSprite) {
		this.downloadedSprite = downloadedSprite;
	}

	public boolean isDownloadedSpritePreview() {
		return downloadedSpritePreview;
	}

	public void setDownloadedSpritePreview(boolean downloadedSpritePreview) {
		this.downloadedSpritePreview = downloadedSpritePreview;
	}

	public long getDownloadStarted() {
		return downloadStarted;
	}

	public void setDownloadStarted(long downloadStarted) {
		this.downloadStarted = downloadStarted;
	}

	public long getLastSpriteLoad() {
		return lastSpriteLoad;
	}

	public void setLastSpriteLoad(long lastSpriteLoad) {
		this.lastSpriteLoad = lastSpriteLoad;
	}

	/**
	 * Joins the character's unique name and this pose's with a slash, e.g. "c" and "p" give "c/p";
	 * a character must be set.
	 */
	public String getAnalyticsName() {
		return this.getCharacter().getUniqueName() + "/" + this.getUniqueName();
	}

	/**
	 * The pose name followed by the character name in parentheses, e.g. "Wave" and "Robot" give
	 * "Wave (Robot)".
	 */
	public String getUserFacingName() {
		return this.getName()+" ("+this.getCharacter().getName()+")";
	}

	/**
	 * Sprite and sprite preview share the sprites directory and differ only in file suffix, each
	 * keyed by the pose id.
	 */
	public File getLocalSpriteFile() {
		return new File(Paths.getInternalStorage()+"/assets/poses/sprites", this.getId()+"-sprite.png");
	}

	public File getLocalSpritePreviewFile() {
		return new File(Paths.getInternalStorage()+"/assets/poses/sprites", this.getId()+"-sprite-preview.png");
	}

	public File getLocalThumbnailFile() {
		return new File(Paths.getInternalStorage()+"/assets/poses/thumbnails", this.getId()+"-thumbnail.png");
	}

	/**
	 * Builds a bottom-to-top linear gradient from the display's bottom and top colours; display
	 * properties must be set.
	 */
	public GradientDrawable getGradientDrawable() {

		GradientDrawable gradientDrawable = new GradientDrawable();
		PoseDisplayProperties displayProperties = this.getDisplay();

		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);

		// OR with 0xFF000000 forces full alpha, so a stored 0x00336699 becomes the opaque
		// 0xFF336699 whatever its top byte held.
		gradientDrawable.setColors(new int[] { 0xFF000000 | displayProperties.getBottomColorInt(), 0xFF000000 | displayProperties.getTopColorInt() });

		return gradientDrawable;
	}

	/**
	 * A null visibility counts as not public.
	 */
	public boolean isPublic() {
		return this.getVisibility() != null && this.getVisibility().equals(VISIBILITY_PUBLIC);
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * A missing value comes back as -1, so callers never see null, and a stored -1 looks the same
	 * as a missing one.
	 */
	public Long getUniqueInt() {
		if (uniqueInt == null) return -1L;
		else return uniqueInt;
	}

	public void setUniqueInt(Long uniqueInt) {
		this.uniqueInt = uniqueInt;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public RealmList<PostEffectPointer> getPostEffects() {
		return postEffects;
	}

	public void setPostEffects(RealmList<PostEffectPointer> postEffects) {
		this.postEffects = postEffects;
	}
}
