/*
 * Extends the hologram handle for pose content made of HVR actors, background audio and meshes.
 * Adding any content marks it non-empty; the no-argument clear marks it empty again, and
 * HologramManager refuses to select an empty one. Pose ids are tracked in a static list, with
 * events raised on add, remove, select and deselect. setPlaying and setMuted push state to Unity.
 * unitySetPlaying and unitySetMuted record state reported back and fire events only on change. The
 * most recently constructed instance is exposed statically.
 */
package com.welreno.tango.player.unity;

import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.scene.Transform;
import com.welreno.tango.player.utilities.Event;
import com.unity3d.player.UnityPlayer;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class HvrHologramInterface extends HologramInterface {

    public static final Event<String> POSE_HOLOGRAM_ADDED = new Event<>();
    public static final Event<String> POSE_HOLOGRAM_REMOVED = new Event<>();

    public static final Event<String> POSE_HOLOGRAM_SELECTED = new Event<>();
    public static final Event<String> POSE_HOLOGRAM_DESELECTED = new Event<>();

    public static final Event<Boolean> POSE_HOLOGRAM_PLAY_STATE_CHANGED = new Event<>();
    public static final Event<Boolean> POSE_HOLOGRAM_MUTE_STATE_CHANGED = new Event<>();

    private static HvrHologramInterface sInstance;
    private boolean mIsEmpty = true;

    private static List<String> sPoseIds = new ArrayList<>();

    private String mPoseId;
    private String mLastPoseId;

    private boolean mIsPlaying = true;
    private boolean mIsMuted = false;

    public HvrHologramInterface(String unityObjectName) {
        super(unityObjectName);
        // Each new instance replaces sInstance, so earlier ones can no longer be reached through
        // getInstance.
        sInstance = this;
    }

    @Override
    public void clearHologram(boolean silent) {
        // The parent clears Unity, and the selection unless silent, first; then the active list is
        // emptied and the events fire for the pose still held in mPoseId.
        super.clearHologram(silent);

        sPoseIds.clear();

        Realm realm = Realm.getDefaultInstance();
        Pose pose = realm.where(Pose.class).equalTo("id", mPoseId).findFirst();

        // If mPoseId is null or matches no Pose, no events fire, but mLastPoseId is still updated
        // below.
        if (pose != null) {
            POSE_HOLOGRAM_REMOVED.invoke(pose.getId());
            POSE_HOLOGRAM_DESELECTED.invoke(pose.getId());
        }
        realm.close();

        // Keeping the cleared id lets setPoseId skip POSE_HOLOGRAM_ADDED when the same pose is set
        // again after a clear.
        mLastPoseId = mPoseId;
        mPoseId = null;
    }

    @Override
    public void clearHologram() {
        // Only this path marks the hologram empty; clearHologram(true) called directly leaves
        // mIsEmpty as it was.
        mIsEmpty = true;
        super.clearHologram();
    }

    public void setMuted(boolean muted) {
        // Booleans and floats reach Unity as their Java string forms, e.g. "true" or "1.5".
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "SetMuted", muted + "");
        mIsMuted = muted;
    }

    public void seek(float seconds) {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "Seek", seconds + "");
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public void addHvrActor(String jsonPath, String wavPath, Transform transform) {
        // Fields are joined by '|' in this order: json path, wav path, position, quaternion,
        // scale, each as its toString; a '|' inside a path would shift every later field.
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "AddHvrActor", jsonPath + "|" +
            wavPath + "|" + transform.getPosition() + "|" + transform.getQuaternion() + "|" + transform.getScale());
        mIsEmpty = false;
    }

    public void addBackgroundAudio(String wavPath) {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "AddBackgroundAudio", wavPath);
        mIsEmpty = false;
    }

    public void addMesh(String path) {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "AddMesh", path);
        mIsEmpty = false;
    }

    public void setPlaying(boolean playing) {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "SetPlaying", playing + "");
        mIsPlaying = playing;
    }

    public void unitySetPlaying(boolean playing) {
        // Records a state that Unity reports, without messaging Unity back; repeating the current
        // value fires nothing.
        if (playing != mIsPlaying) {
            mIsPlaying = playing;
            POSE_HOLOGRAM_PLAY_STATE_CHANGED.invoke(mIsPlaying);
        }
    }

    public void unitySetMuted(boolean muted) {
        if (muted != mIsMuted) {
            mIsMuted = muted;
            POSE_HOLOGRAM_MUTE_STATE_CHANGED.invoke(mIsMuted);
        }
    }

    /**
     * The active list holds the newly set pose id.
     */
    public void setPoseId(String poseId) {
        // After this call the static list holds exactly one id, the latest.
        sPoseIds.clear();
        sPoseIds.add(poseId);

        mPoseId = poseId;

        // poseId must be non-null, since equals is called on it. Example: set "a", clear, set "a"
        // fires only SELECTED; setting "b" fires ADDED and then SELECTED.
        if (!mPoseId.equals(mLastPoseId)) {
            POSE_HOLOGRAM_ADDED.invoke(poseId);
        }

        POSE_HOLOGRAM_SELECTED.invoke(poseId);
    }

    /**
     * Ask Unity to reapply the hologram's state
     */
    public void reapplyState() {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "ReapplyState", "");
    }

    public String getPoseId() {
        return mPoseId;
    }

    public static List<String> getActivePosedIds() {
        // Returns the live static list rather than a copy, so later changes show through it.
        return sPoseIds;
    }

    public static HvrHologramInterface getInstance() {
        return sInstance;
    }
}
