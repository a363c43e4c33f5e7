/*
 * Realm record that wraps a Scene with an id, a duration in milliseconds and a total download size
 * in bytes. Gson maps these from JSON keys duration_ms, download_size_bytes and scene.
 */
package com.welreno.holo.data.model.scene;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class SceneWrapper extends RealmObject {
    private String id;
    /**
     * Primitive long fields default to 0 when their key is absent from the JSON.
     */
    @SerializedName("duration_ms")
    private long durationMs;
    @SerializedName("download_size_bytes")
    private long downloadSizeBytes;
    @SerializedName("scene")
    private Scene scene;

    public SceneWrapper() {
    }

    public long getDownloadSizeBytes() {
        return this.downloadSizeBytes;
    }

    public void setDownloadSizeBytes(long downloadSizeBytes) {
        this.downloadSizeBytes = downloadSizeBytes;
    }

    public long getDurationMs() {
        return this.durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }
}
