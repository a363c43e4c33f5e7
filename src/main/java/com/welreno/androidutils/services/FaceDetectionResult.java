/*
 * Wraps an array of detected faces and exposes the face count, each face's bounding-box edges as
 * whole pixels, and its Euler Y angle, all looked up by index.
 */
package com.welreno.androidutils.services;

import com.google.android.gms.vision.face.Face;

public class FaceDetectionResult {
	private Face[] detectedFaces;

	public FaceDetectionResult(Face[] detectedFaces) {
		this.detectedFaces = detectedFaces;
	}

	public int getFaceCount() {
		// A null array counts as zero faces, but every other getter indexes the array directly, so
		// callers must keep indices below this count.
		return (this.detectedFaces != null) ? this.detectedFaces.length : 0;
	}

	public Face getFace(int faceIndex) {
		return this.detectedFaces[faceIndex];
	}

	public int getFaceLeft(int faceIndex) {
		return (int) this.detectedFaces[faceIndex].getPosition().x;
	}

	public int getFaceRight(int faceIndex) {
		// The right edge is x plus width, truncated toward zero by the cast: x 10.7 and width 20.6
		// give 31.3, returned as 31.
		return (int) (this.detectedFaces[faceIndex].getPosition().x + this.detectedFaces[faceIndex].getWidth());
	}

	public int getFaceTop(int faceIndex) {
		return (int) this.detectedFaces[faceIndex].getPosition().y;
	}

	public int getFaceBottom(int faceIndex) {
		return (int) (this.detectedFaces[faceIndex].getPosition().y + this.detectedFaces[faceIndex].getHeight());
	}

	public float getFaceEulerY(int faceIndex) {
		return this.detectedFaces[faceIndex].getEulerY();
	}

}
