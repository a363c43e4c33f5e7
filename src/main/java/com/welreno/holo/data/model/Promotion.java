/*
 * Holds one promotion as a Realm-stored record whose fields Gson fills from snake_case JSON keys
 * through @SerializedName. The record groups carousel text, image, URL and position, a cover image
 * and tagline, a color theme, and lists of cover actions and pose pointers. getAlignment is the
 * only method with logic: it reduces the free-form carousel_content_position string to one of the
 * three alignment constants. The static Event fields belong to the class rather than to any
 * record, so every Promotion shares them.
 */
package com.welreno.holo.data.model;

import com.welreno.tango.player.utilities.Event;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Promotion extends RealmObject {

    public static final String PUSH_LINK_TARGET_PROMOTION = "PROMOTION";

    /**
     * These strings are both the values getAlignment returns and the exact
     * carousel_content_position values it recognises. Matching is case-sensitive, so "Center" is
     * not treated as "center".
     */
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";

    /**
     * Realm ignores static fields, so these events are not stored with the record. Every instance,
     * managed or not, refers to the same three Event objects.
     */
    public static final Event<Pose> PROMOTION_POSE_DOWNLOAD = new Event<>();
    public static final Event<Promotion> PROMOTION_SELECTED = new Event<>();
    public static final Event<Promotion> PROMOTION_ACTION_SELECTED = new Event<>();

    @interface PromotionAlignment {}

    /**
     * Realm allows at most one stored Promotion per id value.
     */
    @PrimaryKey
    private String id;
    private String name;
    /**
     * A primitive int, so a record whose JSON has no "order" key reads back as 0 rather than null.
     */
    private int order;
    private String description;
    @SerializedName("carousel_action")
    private String carouselAction;
    @SerializedName("carousel_headline")
    private String carouselHeadline;
    @SerializedName("carousel_subline")
    private String carouselSubline;
    @SerializedName("carousel_image")
    private String carouselImage;
    @SerializedName("carousel_content_position")
    private String carouselContentPosition;
    @SerializedName("carousel_url")
    private String carouselUrl;
    @SerializedName("color_theme")
    private PromoColorTheme colorTheme;
    @SerializedName("cover_image")
    private String coverImage;
    @SerializedName("cover_tagline")
    private String coverTagLine;
    @SerializedName("unique_name")
    private String uniqueName;

    @SerializedName("cover_actions")
    private RealmList<PromotionAction> coverActions;
    private RealmList<PosePointer> poses;

    public Promotion() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCarouselAction() {
        return carouselAction;
    }

    public void setCarouselAction(String carouselAction) {
        this.carouselAction = carouselAction;
    }

    public String getCarouselHeadline() {
        return carouselHeadline;
    }

    public void setCarouselHeadline(String carouselHeadline) {
        this.carouselHeadline = carouselHeadline;
    }

    public String getCarouselSubline() {
        return carouselSubline;
    }

    public void setCarouselSubline(String carouselSubline) {
        this.carouselSubline = carouselSubline;
    }

    public String getCarouselImage() {
        return carouselImage;
    }

    public void setCarouselImage(String carouselImage) {
        this.carouselImage = carouselImage;
    }

    public PromoColorTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(PromoColorTheme colorTheme) {
        this.colorTheme = colorTheme;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getCoverTagLine() {
        return coverTagLine;
    }

    public void setCoverTagLine(String coverTagLine) {
        this.coverTagLine = coverTagLine;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public RealmList<PosePointer> getPoses() {
        return poses;
    }

    public void setPoses(RealmList<PosePointer> poses) {
        this.poses = poses;
    }

    public String getCarouselContentPosition() {
        return carouselContentPosition;
    }

    public void setCarouselContentPosition(String carouselContentPosition) {
        this.carouselContentPosition = carouselContentPosition;
    }

    public String getCarouselUrl() {
        return carouselUrl;
    }

    public void setCarouselUrl(String carouselUrl) {
        this.carouselUrl = carouselUrl;
    }

    // Unknown or missing positions fall back to left alignment
    public @PromotionAlignment String getAlignment() {
        String position;

        // The null check must come first, because a switch on a null String throws
        // NullPointerException.
        if(getCarouselContentPosition() == null) {
            position = ALIGN_LEFT;
        } else {
            // A String switch compares with equals. For example, "right" maps to ALIGN_RIGHT,
            // while "RIGHT" or " right" falls through to default.
            switch (getCarouselContentPosition()) {
                case ALIGN_LEFT:
                    position = ALIGN_LEFT;
                    break;
                case ALIGN_CENTER:
                    position = ALIGN_CENTER;
                    break;
                case ALIGN_RIGHT:
                    position = ALIGN_RIGHT;
                    break;
                default:
                    position = ALIGN_LEFT;
            }
        }
        return position;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public RealmList<PromotionAction> getCoverActions() {
        return coverActions;
    }

    public void setCoverActions(RealmList<PromotionAction> coverActions) {
        this.coverActions = coverActions;
    }
}
