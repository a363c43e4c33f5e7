/*
 * Realm object that refers to a pose only by id; equality and hash code compare just that id, so
 * two pointers with the same id, or both with null, are equal.
 */
package com.welreno.tango.player.model.browse;

import io.realm.RealmObject;

public class PosePointer extends RealmObject {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PosePointer)) return false;

        PosePointer that = (PosePointer) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
