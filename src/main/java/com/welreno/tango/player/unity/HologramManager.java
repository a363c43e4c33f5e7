/*
 * Holds the single current hologram as static state shared by all callers and keeps Unity's
 * selection in step with it. setCurrentHologram deselects the previous hologram in Unity and
 * selects the new one. It fires HOLOGRAM_STATE_UPDATED when the choice changes or a broadcast is
 * forced. A global disable flag turns any selection request into a deselection. Also collects
 * analytics identifiers from the HVR and text hologram singletons.
 */
package com.welreno.tango.player.unity;

import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.utilities.Event;

import io.realm.Realm;

import java.util.HashSet;
import java.util.Set;

public class HologramManager {

    public static final Event<Void> HOLOGRAM_STATE_UPDATED = new Event<>();

    public static final String ACTION_HOLO_TRANSFORM_CHANGED = "ACTION_HOLO_TRANSFORM_CHANGED";
    public static final String EXTRA_NEW_STATE = "EXTRA_NEW_STATE";

    public static final String EXTRA_UNITY_NAME = "EXTRA_UNITY_NAME";

    private static HologramInterface sCurrentHologram;
    private static HologramInterface sLastHologram;
    private static boolean sSelectionDisabled;

    public static HologramInterface getCurrentHologram() {
        return sCurrentHologram;
    }

    public static void setCurrentHologram(HologramInterface hologram) {
        setCurrentHologram(hologram, false);
    }

    /**
     * @param hologram the hologram to be interacted with
     * @param forceBroadcast broadcast state change even if the current hologram is unchanged
     */
    public static void setCurrentHologram(HologramInterface hologram, boolean forceBroadcast) {
        // With selection disabled, the requested hologram is deselected in Unity and treated as
        // null, so the call acts as a plain deselect.
        if (hologram != null && HologramManager.isSelectionDisabled()) {
            hologram.deselectHologramInternal();
            hologram = null;
        }

        sLastHologram = sCurrentHologram;

        sCurrentHologram = hologram;

        // Choosing the same hologram again skips the deselect, so calling with h twice sends h no
        // DeselectHologram.
        if (sLastHologram != null && sCurrentHologram != sLastHologram) {
            sLastHologram.deselectHologramInternal();
        }

        if (sCurrentHologram != null) {
            if (sCurrentHologram instanceof HvrHologramInterface) {
                // An empty HVR hologram never becomes current: it drops to null unselected, even
                // though the previous hologram was already deselected.
                if( ((HvrHologramInterface) sCurrentHologram).isEmpty() ) {
                    sCurrentHologram = null;
                }
                else {
                    sCurrentHologram.setSelectedInternal();
                }
            }
            else {
                sCurrentHologram.setSelectedInternal();
            }
        }

        // Example: previous null and request null fires nothing unless forceBroadcast is true;
        // previous A and request B always fires.
        if (sLastHologram != sCurrentHologram || forceBroadcast) {
            HOLOGRAM_STATE_UPDATED.invoke();
        }
    }

    public static boolean isSelectionDisabled() {
        return sSelectionDisabled;
    }

    public static void setSelectionDisabled(boolean selectionDisabled) {
        sSelectionDisabled = selectionDisabled;
    }

    public static Set<String> getHologramIdentifiers() {
        Set<String> analyticsIdentifiers = new HashSet<>();

        if (HvrHologramInterface.getInstance() != null) {
            String activePoseId = HvrHologramInterface.getInstance().getPoseId();
            // A Realm instance is opened for each call and closed once the pose's analytics name
            // has been read.
            Realm realm = Realm.getDefaultInstance();
            Pose activePose = realm.where(Pose.class)
                    .equalTo("id", activePoseId)
                    .findFirst();

            if (activePose != null) {
                analyticsIdentifiers.add(activePose.getAnalyticsName());
            }
            realm.close();
        }

        if (TextHologramInterface.getInstance() != null) {
            String txt = TextHologramInterface.getInstance().getText();

            // Text is recorded by trimmed length, not content: "  hi " gives "Text/2", and
            // whitespace-only text adds nothing.
            if (txt.trim().length() > 0) {
                analyticsIdentifiers.add("Text/" + txt.trim().length());
            }
        }

        return analyticsIdentifiers;
    }
}
