/*
 * Describes one downloadable scene file as a Realm record: its name, size in bytes, URL, etag and
 * last-modified text. It also maps the name to a file under the app's internal assets/scenes
 * folder. getLocalFile is the base for isDownloaded and getDownloadedSize, so its path check
 * applies to both.
 */
package com.welreno.holo.data.model.scene;

import com.welreno.tango.player.Paths;

import io.realm.RealmObject;

import java.io.File;
import java.io.IOException;

public class SceneFileDescription extends RealmObject {
    private String etag;
    private String lastModified;
    private String name;
    private long size;
    private String url;

    public SceneFileDescription() {
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return this.url;
    }

    // Only spaces are escaped
    public String getEncodedUrl() {
        // The url must be non-null, since replace is called on it directly. For example, "a b.mp4"
        // becomes "a%20b.mp4".
        return this.url.replace(" ", "%20");
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public File getLocalFile() {
        // Both paths are built from the same internal storage root, so base is the folder that the
        // named file must resolve inside.
        String folder = Paths.getInternalStorage();
        File base = new File(folder + "/assets/scenes");
        File file = new File(folder + "/assets/scenes/" + getName());
        try {
            // Canonical paths resolve "..", "." and symbolic links. The appended separator stops a
            // sibling such as "scenes2/x" from passing the prefix test. A name like "../x"
            // resolves outside and raises IllegalArgumentException.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Scene file name outside scenes folder: " + getName());
            }
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers of isDownloaded and
            // getDownloadedSize may receive IllegalArgumentException.
            throw new IllegalArgumentException("Cannot resolve scene file: " + getName(), e);
        }
        return file;
    }

    public boolean isDownloaded() {
        // A file counts as downloaded only when its length equals size exactly. A partial file,
        // for example 500 bytes against a size of 1000, returns false.
        return (getLocalFile().exists() && getLocalFile().length() == getSize());
    }

    public long getDownloadedSize() {
        // A missing file reports 0. Otherwise the current length is returned, which can be a
        // partial download.
        if (!getLocalFile().exists()) {
            return 0;
        }
        return getLocalFile().length();
    }
}
