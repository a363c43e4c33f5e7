/*
 * Realm-stored scene that holds a list of SceneObject links, reachable only through its getter.
 */
package com.welreno.tango.player.model.scene;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Scene extends RealmObject {

    private RealmList<SceneObject> sceneObjects = null;

    public Scene() {
    }

    public RealmList<SceneObject> getSceneObjects() {
        return sceneObjects;
    }
}
