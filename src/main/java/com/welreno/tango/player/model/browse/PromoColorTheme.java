/*
 * Realm-stored pair of integer colours, bottom and top, filled from the JSON keys bottom_color_int
 * and top_color_int, the same two values PoseDisplayProperties holds for a pose gradient.
 */
package com.welreno.tango.player.model.browse;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class PromoColorTheme extends RealmObject {

    @SerializedName("bottom_color_int")
    private int bottomColorInt;

    @SerializedName("top_color_int")
    private int topColorInt;

    public int getBottomColorInt() {
        return bottomColorInt;
    }

    public void setBottomColorInt(int bottomColorInt) {
        this.bottomColorInt = bottomColorInt;
    }

    public int getTopColorInt() {
        return topColorInt;
    }

    public void setTopColorInt(int topColorInt) {
        this.topColorInt = topColorInt;
    }

}
