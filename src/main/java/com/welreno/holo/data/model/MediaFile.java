package com.welreno.holo.data.model;

import java.io.File;
import java.net.URLConnection;

/**
 * Wrapper of a regular file. This instance remembers the media type of the file
 */
public class MediaFile extends File {

    private String inferredMimeType;

    public MediaFile(String path) {
        super(path);
        // Guessed once from the file name's extension only, never from content; null when the
        // extension is unknown, so both type checks then return false.
        inferredMimeType = URLConnection.guessContentTypeFromName(getPath());
    }

    public boolean isImageFile() {
        return inferredMimeType != null && inferredMimeType.startsWith("image");
    }

    public boolean isVideoFile() {
        return inferredMimeType != null && inferredMimeType.startsWith("video");
    }

    public String getInferredMimeType() {
        return inferredMimeType;
    }
}
