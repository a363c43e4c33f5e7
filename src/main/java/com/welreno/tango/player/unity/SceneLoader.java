/*
 * Sends reset and renderer-load commands to Unity's SceneLoader object, holding them back until a
 * scene is reported active. Only one deferred command is kept, so a later request replaces an
 * earlier one. updateActiveScene runs the pending command when a scene name arrives.
 */
package com.welreno.tango.player.unity;

import com.unity3d.player.UnityPlayer;

public class SceneLoader {

    private static final String SCENE_LOADER_OBJECT = "SceneLoader";

    private static final String METHOD_RESET = "Reset";
    private static final String METHOD_LOAD_RENDERER = "LoadRenderer";

    private static String activeScene = null;
    private static Runnable onSceneLoad;

    public static void reset() {
        // Defer until a scene is active
        if (activeScene == null) {
            // Stores itself to rerun; once activeScene is set, the rerun takes the else branch,
            // sends the message and clears the pending command.
            onSceneLoad = SceneLoader::reset;
        }
        else {
            onSceneLoad = null;
            UnityPlayer.UnitySendMessage(SCENE_LOADER_OBJECT, METHOD_RESET, "");
        }
    }

    public static void loadRenderer() {
        if (activeScene == null) {
            onSceneLoad = SceneLoader::loadRenderer;
        }
        else {
            onSceneLoad = null;
            UnityPlayer.UnitySendMessage(SCENE_LOADER_OBJECT, METHOD_LOAD_RENDERER, "");
        }
    }

    public static void updateActiveScene(String activeScene) {
        // Called with null, the pending command runs, finds no scene and defers itself again.
        SceneLoader.activeScene = activeScene;

        if (onSceneLoad != null) {
            onSceneLoad.run();
        }
    }
}
