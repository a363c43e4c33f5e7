// Stands in for grafika's com.android.grafika.gles.GlUtil (GL helpers): checkGlError.
package com.android.grafika.gles;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtil {

    private static final String TAG = "GlUtil";

    private GlUtil() {
    }

    /** Throws if the last GL call left an error, naming the operation. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }
}
