package com.welreno.tango.player.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers for the pose images (sprites, previews, thumbnails).
 */
public class BitmapUtilities {

    private static final String TAG = BitmapUtilities.class.getSimpleName();

    private BitmapUtilities() {
    }

    /**
     * Writes the bitmap as PNG (the pose image files are .png), making the parent folders first.
     * Returns false, and leaves no partial file, when it could not be written.
     */
    public static boolean writeBitmapToFile(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "Cannot create " + parent);
            return false;
        }

        boolean written = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    written = false;
                }
            }
        }

        if (!written) {
            file.delete();
        }
        return written;
    }

    /**
     * Glide transformation that blurs the image: it is scaled down by DOWNSCALE, box-blurred three
     * times (close to a gaussian blur) and scaled back to the size Glide asked for.
     */
    public static class BlurTransform extends BitmapTransformation {
        private static final int DOWNSCALE = 4;
        private static final int RADIUS = 6;
        private static final int PASSES = 3;

        public BlurTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = Math.max(1, toTransform.getWidth() / DOWNSCALE);
            int height = Math.max(1, toTransform.getHeight() / DOWNSCALE);

            Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
            // The pixels are blurred in place, so they must be a mutable ARGB_8888 bitmap of this
            // transformation's own, never Glide's source.
            if (small == toTransform || small.getConfig() != Bitmap.Config.ARGB_8888 || !small.isMutable()) {
                Bitmap copy = small.copy(Bitmap.Config.ARGB_8888, true);
                if (small != toTransform) {
                    small.recycle();
                }
                small = copy;
            }

            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < PASSES; pass++) {
                boxBlur(pixels, buffer, width, height, RADIUS, true);
                boxBlur(buffer, pixels, width, height, RADIUS, false);
            }
            small.setPixels(pixels, 0, width, 0, 0, width, height);

            int targetWidth = outWidth > 0 ? outWidth : toTransform.getWidth();
            int targetHeight = outHeight > 0 ? outHeight : toTransform.getHeight();
            Bitmap result = Bitmap.createScaledBitmap(small, targetWidth, targetHeight, true);
            if (result != small) {
                small.recycle();
            }
            return result;
        }

        /**
         * One box blur along rows (horizontal) or columns, from src into dst, with the edge pixels
         * repeated past the border. Each of the four channels is averaged over 2 * radius + 1
         * pixels with a running sum.
         */
        private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            int step = horizontal ? 1 : width;
            int window = 2 * radius + 1;

            for (int line = 0; line < lines; line++) {
                int start = horizontal ? line * width : line;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    int p = src[start + clamp(i, length) * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                            | ((g / window) << 8) | (b / window);

                    int out = src[start + clamp(i - radius, length) * step];
                    int in = src[start + clamp(i + radius + 1, length) * step];
                    a += (in >>> 24) - (out >>> 24);
                    r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                    g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                    b += (in & 0xff) - (out & 0xff);
                }
            }
        }

        private static int clamp(int index, int length) {
            return index < 0 ? 0 : (index >= length ? length - 1 : index);
        }

        @Override
        public String getId() {
            return BlurTransform.class.getName() + "(" + DOWNSCALE + "," + RADIUS + "," + PASSES + ")";
        }
    }
}
