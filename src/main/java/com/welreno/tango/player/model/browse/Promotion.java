/*
 * Stores one promotion as a Realm record, filled from JSON by Gson under the snake_case keys given
 * in the SerializedName annotations, with id as the primary key. It holds carousel and cover text
 * and images, a colour theme, a sort order, pose pointers and cover actions. getAlignment reduces
 * the free-form carousel_content_position value to one of the three ALIGN_ constants. The static
 * Event fields are shared channels, one per class rather than per record, for pose-download
 * requests, promotion selection and promotion-action selection.
 */
package com.welreno.tango.player.model.browse;

import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PosePointer;
import com.welreno.tango.player.utilities.Event;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Promotion extends RealmObject {
    /**
     * These three strings are the only values getAlignment can return, and they are also the case
     * labels it matches against.
     */
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";

    public static final String PUSH_LINK_TARGET_PROMOTION = "PROMOTION";

    public static final Event<Pose> PROMOTION_POSE_DOWNLOAD = new Event<>();
    public static final Event<Promotion> PROMOTION_SELECTED = new Event<>();
    public static final Event<Promotion> PROMOTION_ACTION_SELECTED = new Event<>();

    /**
     * Primary key, so at most one stored Promotion exists per id in a Realm.
     */
    @PrimaryKey
    private String id;
    @SerializedName("carousel_action")
    private String carouselAction;
    @SerializedName("carousel_headline")
    private String carouselHeadline;
    @SerializedName("carousel_subline")
    private String carouselSubline;
    @SerializedName("carousel_image")
    private String carouselImage;
    /**
     * Nested object read from the color_theme key. It is stored as a linked Realm object, not as
     * text.
     */
    @SerializedName("color_theme")
    private PromoColorTheme colorTheme;
    @SerializedName("cover_image")
    private String coverImage;
    @SerializedName("cover_tagline")
    private String coverTagLine;
    private String description;
    private String name;
    /**
     * There is no SerializedName here, so Gson reads the JSON key that matches the field name
     * exactly, "order"; the same applies to id, description, name and poses.
     */
    private int order;
    /**
     * Holds pointers to poses rather than the Pose objects themselves; a pointer has to be
     * resolved separately to reach the full pose.
     */
    private RealmList<PosePointer> poses;
    @SerializedName("carousel_content_position")
    private String carouselContentPosition;
    @SerializedName("unique_name")
    private String uniqueName;
    @SerializedName("cover_actions")
    private RealmList<PromotionAction> coverActions;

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

    /**
     * The stored value is not checked here; any string is accepted, and getAlignment handles
     * values it does not recognise.
     */
    public void setCarouselContentPosition(String alignment) {
        this.carouselContentPosition = alignment;
    }

    /**
     * Returns left when the stored position is null or matches no label. The null check comes
     * first because a Java switch on a null String throws a NullPointerException. The match is
     * case-sensitive: "Center" falls to the default and yields "left", while "center" yields
     * "center".
     */
    @PromotionAlignment()
    public String getAlignment() {
        String alignment;

        if (getCarouselContentPosition() == null) {
            alignment = Promotion.ALIGN_LEFT;
        } else {
            switch (getCarouselContentPosition()) {
                case Promotion.ALIGN_CENTER:
                    alignment = Promotion.ALIGN_CENTER;
                    break;
                case Promotion.ALIGN_RIGHT:
                    alignment = Promotion.ALIGN_RIGHT;
                    break;
                case Promotion.ALIGN_LEFT:
                default:
                    alignment = Promotion.ALIGN_LEFT;
                    break;
            }
        }

        return alignment;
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

    public void setCoverActions(RealmList<PromotionAction> actions) {
        this.coverActions = actions;
    }


    /**
     * Marker annotation with no members; it only tags getAlignment. With no Retention given,
     * Java's default CLASS retention applies, so it is not visible through reflection at run time.
     */
    @interface PromotionAlignment {
    }
}
