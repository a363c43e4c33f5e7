package com.welreno.androidutils.services;

import android.graphics.PointF;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FaceDetectionManagerTest extends HoloTestCase {

    /**
     * Unity hands the manager its camera textures on the GL thread; the faces the vision detector finds
     * in the frame come back as boxes in frame pixels, and faces outside the frame are not reported.
     */
    @Test
    public void facesInTheFrameAreReported() throws Exception {
        FaceDetector.setFacesToFind(new Face(1, new PointF(10.7f, 5f), 20.5f, 30f, 12f),
                new Face(2, new PointF(300f, 10f), 20f, 20f, 0f));
        FaceDetectionManager.initialise(app());

        FaceDetectionResult rgba = FaceDetectionManager.detectRGBA(7, 64, 48);
        assertEquals(1, rgba.getFaceCount());
        assertEquals(10, rgba.getFaceLeft(0));
        assertEquals(31, rgba.getFaceRight(0));
        assertEquals(5, rgba.getFaceTop(0));
        assertEquals(35, rgba.getFaceBottom(0));
        assertEquals(12f, rgba.getFaceEulerY(0), 0f);

        // The packed YV12 planes are read as RGBA, four bytes a pixel: a 80 px wide frame is 320 wide.
        CountDownLatch detected = new CountDownLatch(1);
        FaceDetectionManager.detectPackedYV12Async(1, 2, 3, 80, 48, detected::countDown);
        assertTrue(detected.await(10, TimeUnit.SECONDS));
        assertEquals(2, FaceDetectionManager.getLastDetectionResult().getFaceCount());
    }
}
