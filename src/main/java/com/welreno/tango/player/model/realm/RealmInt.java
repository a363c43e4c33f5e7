/*
 * Realm object that holds one int, so an int can be stored as its own object or linked from other
 * objects.
 */
package com.welreno.tango.player.model.realm;

import io.realm.RealmObject;

public class RealmInt extends RealmObject {

    private int val;

    public int getVal() {
        return val;
    }

    public void setVal(int intVal) {
        this.val = intVal;
    }

    public RealmInt(int val) {
        this.val = val;
    }

    public RealmInt() {

    }

}
