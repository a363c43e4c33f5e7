/*
 * Realm record for one named object in a scene. It pairs a Transform with a list of Component
 * records.
 */
package com.welreno.holo.data.model.scene;

import io.realm.RealmList;
import io.realm.RealmObject;

public class SceneObject extends RealmObject {
    private RealmList<Component> components;
    private String name;
    /**
     * A single linked Transform, which is null until set.
     */
    private Transform transform;

    public SceneObject() {
        // Explicitly null, which matches the field's default.
        components = null;
    }

    public RealmList<Component> getComponents() {
        return components;
    }

    public void setComponents(RealmList<Component> components) {
        this.components = components;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }
}
