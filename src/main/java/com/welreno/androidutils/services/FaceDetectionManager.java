/*
 * Runs Play Services vision face detection on frames read back from GL textures. One shared
 * detector and the latest result live in static fields, and initialise must be called first to
 * create the detector, the texture converter and an empty result. The synchronous methods read the
 * textures and detect on the calling GL thread. detectPackedYV12Async reads the pixels on the GL
 * thread, then detects on a new thread under detectionLock and stores the result for
 * getLastDetectionResult. Whenever the frame size changes, the detector is released and rebuilt.
 */
package com.welreno.androidutils.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Class responsible for detecting faces from frames of the scene
 * Performs async detection and provides a method to access the latest faces
 */
public class FaceDetectionManager {

    private static final String TAG = "FaceDetectionManager";

    private static Detector<Face> safeFaceDetector;
    private static int lastFrameWidth;
    private static int lastFrameHeight;
    private static FaceDetectionResult lastDetectionResult;
    private static final Object detectionLock = new Object();
    private static Context context;
    private static GLTextureBitmapConverter bitmapConverter;

    private static Runnable detectCallback;

    public static void initialise(Context inputContext) {
        context = inputContext;

        safeFaceDetector = createFaceDetector();

        // Starting at -1 means the first frame always differs in size, so the detector is rebuilt
        // on the first detection.
        lastFrameWidth = -1;
        lastFrameHeight = -1;

        // Starts with an empty result so getLastDetectionResult() never returns null.
        lastDetectionResult = new FaceDetectionResult(null);

        bitmapConverter = new GLTextureBitmapConverter();
    }

    private static Detector<Face> createFaceDetector() {
        // Tracking is enabled so the same face keeps its id across frames, and accurate mode is
        // chosen over fast mode.
        FaceDetector detector = new FaceDetector.Builder(context.getApplicationContext())
                .setTrackingEnabled(true)
                .setLandmarkType(FaceDetector.NO_LANDMARKS) //eyes, ear, mouth... are not detected
                .setMode(FaceDetector.ACCURATE_MODE)
                .build();

        return new SafeFaceDetector(detector);
    }

    /**
     * Performs face detection using the RGBA texture passed as parameter
     *
     * @param textureHandle
     * @param width
     * @param height
     *
     * @return the detected faces; must be running on the thread of the gl context
     */
    public static FaceDetectionResult detectRGBA(int textureHandle, int width, int height) throws Exception {
        long time = System.nanoTime();

        int[] colors = bitmapConverter.readRGBATexture(textureHandle, width, height);

        Bitmap bmpOut = bitmapConverter.createBitmapFromIntArray(colors, width, height, true);

        // The RGBA pixels are read into a bitmap first, and the bitmap overload of detect is used.
        return detect(bmpOut);
    }

    /**
     * Performs face detection using the packed 4bpp YV12 format
     *
     * @param texHandleY
     * @param texHandleCr
     * @param texHandleCb
     * @param width
     * @param height
     *
     * @return the detected faces; must be running on the thread of the gl context
     */
    public static FaceDetectionResult detectPackedYV12(int texHandleY, int texHandleCr, int texHandleCb,
                                                       int width, int height) throws Exception
    {
        long time = System.nanoTime();

        byte[] byteArray = bitmapConverter.readPackedYCrCb420Texture(texHandleY, texHandleCr, texHandleCb,
                width, height);

        // The packed data holds four luma bytes per texel, so the detector's frame is four times
        // the texture width: a 320×240 texture gives a 1280×240 YV12 frame.
        return detect(byteArray, width*4, height);
    }

    public static void detectPackedYV12Async(int texHandleY, int texHandleCr, int texHandleCb,
                                             final int width, final int height, final Runnable callback) {

        final long time = System.nanoTime();

        // The pixels are read here on the GL thread before the worker starts, since texture reads
        // need the GL context; the worker only gets the byte array.
        final byte[] byteArray = bitmapConverter.readPackedYCrCb420Texture(texHandleY, texHandleCr, texHandleCb,
                width, height);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long time = System.nanoTime();

                try {

                    // One fixed lock, so detections on the shared detector run one at a time and
                    // readers wait for the result being written.
                    synchronized (detectionLock) {
                        lastDetectionResult = detect(byteArray, width * 4, height);
                    }

                } catch (Exception e)
                {
                    // On failure lastDetectionResult keeps its previous value, and the callback
                    // below still runs.
                    Log.e(TAG, "Exception in face detection: " + e.getLocalizedMessage());
                }

                // The callback runs on the worker thread after the lock has been released, whether
                // or not detection succeeded.
                callback.run();
            }
        });

        thread.start();
    }

    /**
     * Waits while an async detection holds the lock, so it never returns a result that is still
     * being written.
     */
    public static FaceDetectionResult getLastDetectionResult() {
        synchronized (detectionLock) {
            return lastDetectionResult;
        }
    }

    private static FaceDetectionResult detect(Bitmap bitmap) throws Exception
    {
        // A size change releases the old detector and builds a new one, so each detector only sees
        // frames of one size.
        if (lastFrameWidth != bitmap.getWidth()
            || lastFrameHeight != bitmap.getHeight())
        {
            lastFrameWidth = bitmap.getWidth();
            lastFrameHeight = bitmap.getHeight();

            if (safeFaceDetector != null)
                safeFaceDetector.release();

            safeFaceDetector = createFaceDetector();
        }

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray faces = safeFaceDetector.detect(frame);

        // A detector that is not operational raises an exception instead of returning an empty
        // result, so callers can tell "no faces" from "no working detector".
        if (!safeFaceDetector.isOperational()) {
            throw new Exception("FaceDetector malfunction");
        }


        // The SparseArray values are copied in key order into a plain array; with no faces the
        // array is empty, not null.
        Face detectedFaces[] = new Face[faces.size()];

        for (int i = 0; i < faces.size(); ++i)
        {
            Face currentFace = (Face)faces.valueAt(i);
            detectedFaces[i] = currentFace;
        }

        return new FaceDetectionResult(detectedFaces);
    }

    private static FaceDetectionResult detect(byte[] byteArrayYV12, int width, int height) throws Exception
    {
        if (lastFrameWidth != width
                || lastFrameHeight != height)
        {
            lastFrameWidth = width;
            lastFrameHeight = height;

            if (safeFaceDetector != null)
                safeFaceDetector.release();

            safeFaceDetector = createFaceDetector();
        }

        // The byte array is wrapped without copying and described to the detector as a YV12 image
        // of the packed width passed in.
        ByteBuffer byteBufferYV12 = ByteBuffer.wrap(byteArrayYV12);
        Frame frame = new Frame.Builder().setImageData(byteBufferYV12,width, height, ImageFormat.YV12).build();
        SparseArray faces = safeFaceDetector.detect(frame);

        if (!safeFaceDetector.isOperational()) {
            throw new Exception("FaceDetector malfunction");
        }


        Face detectedFaces[] = new Face[faces.size()];

        for (int i = 0; i < faces.size(); ++i)
        {
            Face currentFace = (Face)faces.valueAt(i);
            detectedFaces[i] = currentFace;
        }

        return new FaceDetectionResult(detectedFaces);
    }

    /**
     * Output Y Cr Cb packed image into 3 different images for testing
     *
     * @param texHandleY
     * @param texHandleCr
     * @param texHandleCb
     * @param width
     * @param height
     */
    public static void __testOutputYCrCb(int texHandleY, int texHandleCr, int texHandleCb,
                                         int width, int height, String pathY, String pathCr, String pathCb)
    {
        // Writes each plane of the packed buffer as a greyscale image. The layout is a Y plane of
        // (width*4)×height bytes, then a Cr plane of (width/2*4)×(height/2) bytes, then a Cb plane
        // of the same size. For width 320 and height 240, Y is 307200 bytes from offset 0, Cr is
        // 76800 bytes from 307200, and Cb starts at 384000.
        byte[] packedData = bitmapConverter.readPackedYCrCb420Texture(texHandleY, texHandleCr, texHandleCb, width, height);

        int outputWidth = width*4;
        IntBuffer intBuffer = IntBuffer.allocate(outputWidth*height);

        for (int row = 0; row < height; ++row)
        {
            for (int col = 0; col < outputWidth; ++col)
            {
                // Each byte is copied into red, green and blue with opaque alpha. The masks strip
                // Java's sign extension: byte -56 becomes 0xFFFFFFC8, shifted and masked to
                // 0x00C80000, giving grey level 200.
                byte greyLevel = packedData[row * outputWidth + col];
                int alpha = 255 << 24;
                int red = (( greyLevel << 16) & 0x00ff0000);
                int green = (( greyLevel << 8) & 0x0000ff00);
                int blue = ( greyLevel & 0x000000ff);
                int intColor = alpha | red | green | blue;
                intBuffer.put(intColor);
            }
        }

        Bitmap bitmapY = Bitmap.createBitmap(intBuffer.array(), outputWidth, height, Bitmap.Config.ARGB_8888);

        bitmapConverter.saveBitmap(bitmapY, pathY);

        //Set up for grabbing CR
        int crWidth = width / 2;
        // The chroma planes are half the width and half the height, still four bytes per texel,
        // and integer division rounds odd sizes down.
        int crHeight = height / 2;

        int crOutputWidth = crWidth * 4;

        int cbWidth = width/2;
        int cbHeight = height/2;
        int cbOutputWidth = cbWidth * 4;


        //Manual addressing of pixel bytes:
        int crStartAddress = outputWidth * height;
        IntBuffer crIntBuffer = IntBuffer.allocate(crOutputWidth*crHeight);
        for (int row = 0; row < crHeight; ++row)
        {
            for (int col = 0; col < crOutputWidth; ++col) {

                byte greyLevel = packedData[crStartAddress + row * crOutputWidth + col];

                int alpha = 255 << 24;
                int red = (( greyLevel << 16) & 0x00ff0000);
                int green = (( greyLevel << 8) & 0x0000ff00);
                int blue = ( greyLevel & 0x000000ff);
                int intColor = alpha | red | green | blue;
                crIntBuffer.put(intColor);
            }
        }

        Bitmap bitmapCr = Bitmap.createBitmap(crIntBuffer.array(), crOutputWidth, crHeight, Bitmap.Config.ARGB_8888);
        bitmapConverter.saveBitmap(bitmapCr, pathCr);





        // The Cb plane starts right after the Cr plane, which is crHeight rows of crOutputWidth
        // bytes.
        int cbStartAddress = crStartAddress + (crHeight * crOutputWidth);
        IntBuffer cbIntBuffer = IntBuffer.allocate(cbOutputWidth*cbHeight);
        for (int row = 0; row < cbHeight; ++row)
        {
            for (int col = 0; col < cbOutputWidth; ++col) {

                byte greyLevel = packedData[cbStartAddress + row * cbOutputWidth + col];

                int alpha = 255 << 24;
                int red = (( greyLevel << 16) & 0x00ff0000);
                int green = (( greyLevel << 8) & 0x0000ff00);
                int blue = ( greyLevel & 0x000000ff);
                int intColor = alpha | red | green | blue;
                cbIntBuffer.put(intColor);
            }
        }

        Bitmap bitmapCb = Bitmap.createBitmap(cbIntBuffer.array(), cbOutputWidth, cbHeight, Bitmap.Config.ARGB_8888);

        bitmapConverter.saveBitmap(bitmapCb, pathCb);
    }




}
