/*
 * Realm record grouping three Vector4 links for position, rotation quaternion and scale. Each link
 * reads as null until set.
 */
package com.welreno.holo.data.model.scene;

import io.realm.RealmObject;

public class Transform extends RealmObject  {
    private Vector4 position;
    private Vector4 quaternion;
    private Vector4 scale;

    public Transform() {
    }

    public Vector4 getPosition() {
        return position;
    }

    public void setPosition(Vector4 position) {
        this.position = position;
    }

    public Vector4 getQuaternion() {
        return quaternion;
    }

    public void setQuaternion(Vector4 quaternion) {
        this.quaternion = quaternion;
    }

    public Vector4 getScale() {
        return scale;
    }

    public void setScale(Vector4 scale) {
        this.scale = scale;
    }
}
