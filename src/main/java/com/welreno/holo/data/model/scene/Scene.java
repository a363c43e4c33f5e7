/*
 * Realm record that roots a scene as a list of scene objects and exposes that list read-only.
 */
package com.welreno.holo.data.model.scene;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Scene extends RealmObject {
    private RealmList<SceneObject> sceneObjects;

    public Scene() {
        sceneObjects = null;
    }

    public RealmList<SceneObject> getSceneObjects() {
        return sceneObjects;
    }
}
