/*
 * Realm record of four float components, x, y, z and w, with a fixed-format text form.
 */
package com.welreno.holo.data.model.scene;

import io.realm.RealmObject;

import java.util.Locale;

public class Vector4 extends RealmObject {
    private float x;
    private float y;
    private float z;
    private float w;

    public Vector4() {
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    @Override
    public String toString() {
        // Locale.US keeps "." as the decimal separator on every device locale. %f prints six
        // decimals, so (1.5, 0, 0, 1) gives "[1.500000,0.000000,0.000000,1.000000]".
        return "["
                + String.format(Locale.US, "%f", getX()) + ","
                + String.format(Locale.US, "%f", getY()) + ","
                + String.format(Locale.US, "%f", getZ()) + ","
                + String.format(Locale.US, "%f", getW()) + "]";
    }
}
