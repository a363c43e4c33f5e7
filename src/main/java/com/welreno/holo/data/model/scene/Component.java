/*
 * Describes one component of a scene object as a Realm record. It holds plain URL strings for
 * audio, material, mesh and hvr content, a base path and a type, plus links to
 * SceneFileDescription records for the audio file, the hvr file and a list of all files. The class
 * has only accessors; nothing here derives one field from another.
 */
package com.welreno.holo.data.model.scene;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Component extends RealmObject {

    /**
     * The URL strings are stored independently of the SceneFileDescription links below. Setting
     * one does not update the other.
     */
    private String audioURL;
    private String eid;
    private String materialURL;
    private String meshURL;
    private String hvrURL;
    private String basePath;
    private String type;
    /**
     * These are single links to other Realm objects and read back as null when unset.
     */
    private SceneFileDescription audioFile;
    private SceneFileDescription hvrFile;

    /**
     * A separate list from audioFile and hvrFile. This class does not check whether those two also
     * appear in it.
     */
    private RealmList<SceneFileDescription> allFiles;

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
        return this.hvrFile;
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
