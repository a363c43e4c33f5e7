// Stands in for Google Play services' com.google.android.gms.vision.Frame: an image given to a Detector,
// either a Bitmap or raw image data with its size and ImageFormat.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {

    /** Size and format of the frame's image. */
    public static class Metadata {
        private final int width;
        private final int height;
        private final int format;

        Metadata(int width, int height, int format) {
            this.width = width;
            this.height = height;
            this.format = format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** An ImageFormat constant, or ImageFormat.UNKNOWN for a bitmap frame. */
        public int getFormat() {
            return format;
        }
    }

    private final Metadata metadata;
    private final Bitmap bitmap;
    private final ByteBuffer imageData;

    private Frame(Metadata metadata, Bitmap bitmap, ByteBuffer imageData) {
        this.metadata = metadata;
        this.bitmap = bitmap;
        this.imageData = imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The bitmap of a bitmap frame, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;
        private ByteBuffer imageData;
        private int width;
        private int height;
        private int format = ImageFormat.UNKNOWN;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.imageData = null;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.format = ImageFormat.UNKNOWN;
            return this;
        }

        /** Raw image data of the given size in the given ImageFormat (NV16, NV21 or YV12). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data is smaller than " + width + "x" + height);
            }
            this.imageData = data;
            this.bitmap = null;
            this.width = width;
            this.height = height;
            this.format = format;
            return this;
        }

        public Frame build() {
            if (bitmap == null && imageData == null) {
                throw new IllegalStateException("Missing image data. Call either setBitmap or setImageData.");
            }
            return new Frame(new Metadata(width, height, format), bitmap, imageData);
        }
    }
}
