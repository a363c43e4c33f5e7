/*
 * Realm-stored transform made of a position, a rotation quaternion and a scale. Each is linked as
 * a Vector4. The class has only plain accessors and does no normalisation.
 */
package com.welreno.tango.player.model.scene;

import io.realm.RealmObject;

public class Transform extends RealmObject {

    private Vector4 position;
    /**
     * Rotation uses all four Vector4 components as a quaternion.
     */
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
