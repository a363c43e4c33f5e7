// Stands in for Google Play services' com.google.android.gms.vision.face.Face: one detected face (its box
// in frame pixels and its head turn).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {

    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final float eulerY;

    /**
     * @param position top-left corner of the face box
     * @param eulerY   turn of the head about the vertical axis, in degrees
     */
    public Face(int id, PointF position, float width, float height, float eulerY) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEulerY() {
        return eulerY;
    }
}
