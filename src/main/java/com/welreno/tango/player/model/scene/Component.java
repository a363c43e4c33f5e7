/*
 * Realm-stored record for one scene component. It holds a base path and separate URLs for mesh,
 * material, audio and hvr content. It also holds file descriptions for the audio and hvr files, a
 * list of all files, an eid and a type string. All members are plain accessors with no checks or
 * derived values. The SceneFileDescription members are stored as Realm links rather than copies.
 */
package com.welreno.tango.player.model.scene;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Component extends RealmObject {
    private String basePath;
    private String meshURL;
    private String materialURL;
    private String audioURL;
    private String hvrURL;

    /**
     * Kept as a free-form string; nothing here checks it for uniqueness or format.
     */
    private String eid;
    private SceneFileDescription audioFile;
    private SceneFileDescription hvrFile;
    /**
     * Stays null until setAllFiles is called, unless Realm supplies a managed list when the object
     * is read back.
     */
    private RealmList<SceneFileDescription> allFiles;
    private String type;

    /**
     * Realm needs a public no-argument constructor to build instances when it reads them.
     */
    public Component() {
    }

    public SceneFileDescription getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(SceneFileDescription audioFile) {
        this.audioFile = audioFile;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public SceneFileDescription getHvrFile() {
        return hvrFile;
    }

    public void setHvrFile(SceneFileDescription hvrFile) {
        this.hvrFile = hvrFile;
    }

    public String getHvrURL() {
        return hvrURL;
    }

    public void setHvrURL(String hvrURL) {
        this.hvrURL = hvrURL;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RealmList<SceneFileDescription> getAllFiles() {
        return allFiles;
    }

    public void setAllFiles(RealmList<SceneFileDescription> allFiles) {
        this.allFiles = allFiles;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        // No normalisation happens here, so callers must join this path with the URLs themselves.
        this.basePath = basePath;
    }

    public String getMaterialURL() {
        return materialURL;
    }

    public void setMaterialURL(String materialURL) {
        this.materialURL = materialURL;
    }

    public String getMeshURL() {
        return meshURL;
    }

    public void setMeshURL(String meshURL) {
        this.meshURL = meshURL;
    }
}
