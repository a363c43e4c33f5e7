/*
 * Upgrades a stored Realm database from an older schema version to the current one by editing its
 * schema through a DynamicRealm. The switch enters at the stored version and falls through every
 * later step, so a file at version 2 receives steps 2 through 6 in order. Each step looks up or
 * creates object schemas and adds fields to them. A class whose lookup returns null is skipped by
 * that step.
 */
package com.welreno.tango.player.model;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class HoloRealmMigration implements RealmMigration {

    /**
     * Case 6 is the last step and takes a version 6 file to this version 7, so adding a step means
     * adding a case 7 and raising this to 8.
     */
    public static final long REALM_SCHEMA_VERSION = 7L;

    @Override
    public void migrate(DynamicRealm dynamicRealm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema;
        // These are shared across all cases, and each case assigns the ones it uses before reading
        // them, so no step depends on a value left by an earlier step.
        RealmObjectSchema objectSchema;
        RealmObjectSchema composedObjectSchema;
        RealmObjectSchema composedObjectSchema2;
        RealmObjectSchema composedObjectSchema3;
        RealmObjectSchema composedObjectSchema4;
        RealmObjectSchema composedObjectSchema5;
        RealmObjectSchema composedObjectSchema6;

        // cases fall through so every step after the old version is applied in order
        switch ((int) oldVersion) {
            // newVersion is never read: the stored version picks the entry case and fall-through
            // carries it to the end, while a stored version of 7 or more matches no case and
            // changes nothing.
            case 0:
                // Schema change: Add group field to user object schema.
                objectSchema = dynamicRealm.getSchema().get("User");
                if (objectSchema != null) {
                    objectSchema.addField("group", String.class);
                }
            case 1:
                // Schema change: Add uniqueInt field to Pose
                objectSchema = dynamicRealm.getSchema().get("Pose");
                if (objectSchema != null) {
                    // The boxed Long makes this column nullable, which fits Pose.uniqueInt being a
                    // Long that getUniqueInt turns from null into -1.
                    objectSchema.addField("uniqueInt", Long.class);
                }
            case 2:
                // Schema change: Add HoloCollection, PostEffect, PostEffectPointer and WatermarkAsset
                schema = dynamicRealm.getSchema();
                // All four new classes are created before any field is added, so the list fields
                // below can link to PostEffectPointer and WatermarkAsset, while poses and
                // downloadedPoses link to the existing PosePointer looked up here.
                composedObjectSchema = schema.create("HoloCollection");
                composedObjectSchema2 = schema.create("PostEffect");
                composedObjectSchema3 = schema.create("PostEffectPointer");
                composedObjectSchema4 = schema.create("WatermarkAsset");
                objectSchema = schema.get("PosePointer");

                if (composedObjectSchema != null) {
                    // id is the primary key, so every HoloCollection row needs a distinct id;
                    // uniqueInt here is a primitive long, unlike the nullable one on Pose.
                    composedObjectSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                    composedObjectSchema.addField("uniqueInt", long.class);
                    composedObjectSchema.addField("datetimeUpdated", String.class);
                    composedObjectSchema.addField("name", String.class);
                    composedObjectSchema.addRealmListField("poses", objectSchema);
                    composedObjectSchema.addRealmListField("postEffects", composedObjectSchema3);
                    composedObjectSchema.addField("uniqueName", String.class);
                }

                if (composedObjectSchema2 != null) {
                    composedObjectSchema2.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                    composedObjectSchema2.addField("uniqueInt", long.class);
                    composedObjectSchema2.addField("datetimeUpdated", String.class);
                    composedObjectSchema2.addField("effectType", String.class);
                    composedObjectSchema2.addField("uniqueName", String.class);
                    composedObjectSchema2.addRealmListField("watermarkAssets", composedObjectSchema4);
                    composedObjectSchema2.addRealmListField("downloadedWatermarkAssets", composedObjectSchema4);
                    composedObjectSchema2.addRealmListField("downloadedPoses", objectSchema);
                }

                if (composedObjectSchema3 != null) {
                    // PostEffectPointer holds only an id with no primary key, so several pointers
                    // may carry the same id.
                    composedObjectSchema3.addField("id", String.class);
                }

                if (composedObjectSchema4 != null) {
                    composedObjectSchema4.addField("apply_to", String.class);
                    composedObjectSchema4.addField("image", String.class);
                    // Primitive float columns, so these fields cannot hold null.
                    composedObjectSchema4.addField("landscape_fill", float.class);
                    composedObjectSchema4.addField("portrait_fill", float.class);
                    composedObjectSchema4.addField("position", String.class);
                }
            case 3:
                // Schema change: Add PromotionAction and cover actions on Promotion
                schema = dynamicRealm.getSchema();
                // PromotionAction is new, while Promotion is looked up from the existing schema
                // and gains a list of these actions.
                composedObjectSchema = schema.create("PromotionAction");
                composedObjectSchema2 = schema.get("Promotion");

                if (composedObjectSchema != null) {
                    composedObjectSchema.addField("action", String.class);
                    composedObjectSchema.addField("url", String.class);
                }

                if (composedObjectSchema2 != null) {
                    composedObjectSchema2.addRealmListField("coverActions", composedObjectSchema);
                }
            case 4:
                // Schema change: Add state field to Pose
                objectSchema = dynamicRealm.getSchema().get("Pose");

                if (objectSchema != null) {
                    objectSchema.addField("state", String.class);
                }
            case 5:
                // Schema change: Add post effects to Pose, index to WatermarkAsset and priority to PostEffect
                schema = dynamicRealm.getSchema();
                // Pose gains a postEffects list of PostEffectPointer, matching the post_effects
                // field in Pose; a file reaching this step from version 2 or lower got that class
                // in case 2.
                composedObjectSchema = schema.get("Pose");
                composedObjectSchema4 = schema.get("PostEffectPointer");

                if (composedObjectSchema != null) {
                    composedObjectSchema.addRealmListField("postEffects", composedObjectSchema4);
                }

                composedObjectSchema5 = schema.get("WatermarkAsset");

                if (composedObjectSchema5 != null) {
                    // Primitive int, so existing WatermarkAsset rows read index 0.
                    composedObjectSchema5.addField("index", int.class);
                }

                composedObjectSchema6 = schema.get("PostEffect");

                if (composedObjectSchema6 != null){
                    // Existing PostEffect rows start with priority 0.
                    composedObjectSchema6.addField("priority", long.class);
                }

            case 6:
                // Schema change: Add id and image size to WatermarkAsset
                composedObjectSchema5 = dynamicRealm.getSchema().get("WatermarkAsset");

                if (composedObjectSchema5 != null){
                    // id is a plain String column without a primary key, so null or repeated ids
                    // are allowed here.
                    composedObjectSchema5.addField("id", String.class);
                    composedObjectSchema5.addField("imageSize", long.class);
                }
        }
    }
}
