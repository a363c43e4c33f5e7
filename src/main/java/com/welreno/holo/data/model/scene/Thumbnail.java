/*
 * Realm record holding a single thumbnail reference read from the JSON key "default".
 */
package com.welreno.holo.data.model.scene;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class Thumbnail extends RealmObject {
    @SerializedName("default")
    private String _default;

    public Thumbnail() {
    }

    public String getDefault() {
        return _default;
    }

    public void setDefault(String _default) {
        this._default = _default;
    }
}
