/*
 * Realm object that holds one long, so a long can be stored as its own object or linked from other
 * objects.
 */
package com.welreno.tango.player.model.realm;

import io.realm.RealmObject;

public class RealmLong extends RealmObject {

    private long val;

    public long getVal() {
        return val;
    }

    public void setVal(long longVal) {
        this.val = longVal;
    }

    public RealmLong(long val) {
        this.val = val;
    }

    public RealmLong() {

    }


}
