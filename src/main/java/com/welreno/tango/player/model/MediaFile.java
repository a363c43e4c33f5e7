/*
 * Extends File with a MIME type guessed once, at construction, from the path's file name, and
 * classes the file as image or video by that type's prefix.
 */
package com.welreno.tango.player.model;

import java.io.File;
import java.net.URLConnection;

public class MediaFile extends File {

	private String inferredMimeType;

	public MediaFile(String path) {
		super(path);
		// The guess is null for an unrecognized name, which makes both checks below false.
		inferredMimeType = URLConnection.guessContentTypeFromName(getPath());
	}

	public boolean isImageFile() {
		return (inferredMimeType != null && inferredMimeType.startsWith("image"));
	}

	public boolean isVideoFile() {
		return (inferredMimeType != null && inferredMimeType.startsWith("video"));
	}

	public String getInferredMimeType() {
		return inferredMimeType;
	}
}
