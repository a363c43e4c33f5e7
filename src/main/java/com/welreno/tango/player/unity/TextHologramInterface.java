/*
 * Hologram handle for a text object: keeps the shown text locally for HologramManager's analytics,
 * passes each update to Unity, and empties it on any clear. The latest instance is held as a
 * static singleton.
 */
package com.welreno.tango.player.unity;

import com.unity3d.player.UnityPlayer;

public class TextHologramInterface extends HologramInterface {

    public static final String ANALYTICS_NAME = "Text Hologram";

    private static TextHologramInterface sInstance;

    private String mText = "";

    public TextHologramInterface(String unityObjectName) {
        super(unityObjectName);
        sInstance = this;
    }

    public void setText(String text) {
        mText = text;
        UnityPlayer.UnitySendMessage(getUnityObjectName(), "SetText", text);
    }

    public String getText() {
        return mText;
    }

    @Override
    public void clearHologram(boolean silent) {
        // Reset before the parent clear, so the text is empty even after a silent clear.
        mText = "";
        super.clearHologram(silent);
    }

    @Override
    public void setSelected() {
        super.setSelected();
    }

    public static TextHologramInterface getInstance() {
        return sInstance;
    }

}
