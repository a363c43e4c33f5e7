/*
 * A Java-side handle to a named Unity object that shows a hologram. Each action sends a message to
 * that object through UnityPlayer.UnitySendMessage and keeps local selection and "new" flags in
 * step. The public selection methods also update HologramManager's current hologram with a forced
 * broadcast. The protected Internal variants only message Unity and set the flag, so
 * HologramManager can call them without calling back into itself. Transform state changes are
 * passed on as a local broadcast that carries the new state and the object name.
 */
package com.welreno.tango.player.unity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.StringDef;
import android.support.v4.content.LocalBroadcastManager;

import com.welreno.tango.player.utilities.Event;
import com.unity3d.player.UnityPlayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HologramInterface {
    public static final Event<HologramInterface> HOLOGRAM_TRANSFORM_MOVE_STARTED = new Event<>();
    public static final Event<HologramInterface> HOLOGRAM_TRANSFORM_MOVE_IMMEDIATE = new Event<>();
    public static final Event<HologramInterface> HOLOGRAM_TRANSFORM_ZOOM_STARTED = new Event<>();
    public static final Event<HologramInterface> HOLOGRAM_TRANSFORM_ROTATE_STARTED = new Event<>();

    public static final String TRANSFORM_NONE            = "NONE";
    public static final String TRANSFORM_MOVE            = "MOVE";
    public static final String TRANSFORM_ZOOMING         = "ZOOMING";
    public static final String TRANSFORM_READY_TO_ROTATE = "READY_TO_ROTATE";
    public static final String TRANSFORM_ROTATE          = "ROTATE";

    /**
     * Limits onControlStateChanged's state argument to these five strings at lint time only;
     * source retention means nothing is checked at runtime.
     */
    @StringDef({TRANSFORM_NONE, TRANSFORM_MOVE, TRANSFORM_ZOOMING, TRANSFORM_READY_TO_ROTATE, TRANSFORM_ROTATE})
    @Retention(RetentionPolicy.SOURCE)
    @interface TransformState {}

    private String mUnityObjectName;
    private boolean mIsSelected;
    /**
     * Starts true and goes back to true only on a non-silent clear; enterPlacementMode and
     * recenter set it false.
     */
    private boolean mIsNew = true;

    public HologramInterface(String unityObjectName) {
        mUnityObjectName = unityObjectName;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    /**
     * Messages Unity, then registers this as the current hologram with a forced broadcast; if
     * selection is disabled, HologramManager deselects it again at once.
     */
    public void setSelected() {
        setSelectedInternal();
        HologramManager.setCurrentHologram(this, true);
    }

    /**
     * Changes only Unity and the flag, never HologramManager, so setCurrentHologram can use it
     * without recursing.
     */
    protected void setSelectedInternal() {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "SetSelected", "");
        mIsSelected = true;
    }

    public void deselectHologram() {
        deselectHologramInternal();
        HologramManager.setCurrentHologram(null, true);
    }

    protected void deselectHologramInternal() {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "DeselectHologram", "");
        mIsSelected = false;
    }

    /**
     * Sends a different Unity message from deselectHologram but clears the current hologram in the
     * same way.
     */
    public void deselectIfAndroid() {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "DeselectIfAndroid", "");
        mIsSelected = false;
        HologramManager.setCurrentHologram(null, true);
    }

    /**
     * @param silent don't reset the new flag or update the current hologram
     */
    public void clearHologram(boolean silent) {
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "ClearHologram", "");
        mIsSelected = false;
        // A silent clear keeps mIsNew and leaves HologramManager untouched, so the cleared
        // hologram can stay current.
        if (!silent) {
            mIsNew = true;
            HologramManager.setCurrentHologram(null, true);
        }
        // Goes to the fixed "CaptureManager" object, whichever hologram was cleared, on both the
        // silent and non-silent paths.
        UnityPlayer.UnitySendMessage("CaptureManager", "LoadWatermarkConfig", "");
    }

    /**
     * Clear the hologram and deselect
     */
    public void clearHologram() {
        clearHologram(false);
    }

    public void enterPlacementMode() {
        // Registering first deselects any other current hologram before placement starts.
        HologramManager.setCurrentHologram(this, true);
        mIsNew = false;
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "EnterPlacementMode", "");
    }

    /**
     * Enter placement only
     */
    public void recenter() {
        // Sends the same placement message as enterPlacementMode but leaves the current hologram
        // and the selection flag unchanged.
        mIsNew = false;
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "EnterPlacementMode", "");
    }

    public String getUnityObjectName() {
        return mUnityObjectName;
    }

    @Keep
    public void onControlStateChanged(Context context, @TransformState String newState) {
        // LocalBroadcastManager delivers only inside this app's process; receivers match
        // ACTION_HOLO_TRANSFORM_CHANGED and read the state and Unity name extras.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        Intent intent = new Intent(HologramManager.ACTION_HOLO_TRANSFORM_CHANGED);
        intent.putExtra(HologramManager.EXTRA_NEW_STATE, newState);
        intent.putExtra(HologramManager.EXTRA_UNITY_NAME, getUnityObjectName());

        manager.sendBroadcast(intent);
    }
}
