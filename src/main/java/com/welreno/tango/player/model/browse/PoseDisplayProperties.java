/*
 * Realm-stored display settings for a pose, mapped from JSON by the serialized snake_case names:
 * image references, an image sprite and two gradient colours. Pose.getGradientDrawable reads
 * bottomColorInt and topColorInt and forces full alpha on each, so only their low 24 bits affect
 * the gradient it builds.
 */
package com.welreno.tango.player.model.browse;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class PoseDisplayProperties extends RealmObject {

    @SerializedName("background_image")
    private String backgroundImage;
    @SerializedName("bottom_color_int")
    private int bottomColorInt;

    /**
     * No serialized name is given, so this field is read from the JSON key with the field's own
     * name.
     */
    private String image;

    @SerializedName("image_sprite")
    private ImageSprite imageSprite;

    @SerializedName("top_color_int")
    private int topColorInt;

    public String getBackgroundImage() { return backgroundImage; }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public int getBottomColorInt() {
        return bottomColorInt;
    }

    public void setBottomColorInt(int bottomColorInt) {
        this.bottomColorInt = bottomColorInt;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ImageSprite getImageSprite() {
        return imageSprite;
    }

    public void setImageSprite(ImageSprite imageSprite) {
        this.imageSprite = imageSprite;
    }

    public int getTopColorInt() {
        return topColorInt;
    }

    public void setTopColorInt(int topColorInt) {
        this.topColorInt = topColorInt;
    }
}
