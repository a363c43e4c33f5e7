package com.welreno.androidutils.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

public class RotationSensorServiceTest extends HoloTestCase {

    private static final float HALF_SQRT2 = (float) Math.sqrt(0.5);

    /**
     * The game rotation vector MainActivity's sensor service listens to becomes the column-major (GL)
     * rotation matrix Unity reads, and a camera frame between two samples gets their mean.
     */
    @Test
    public void rotationVectorBecomesTheMatrixUnityReads() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowSensors.addSensor(rotation);
        launchToArScreen();
        RotationSensorService service = RotationSensorService.instance;

        // A quarter turn about z (x, y, z, w of the unit quaternion), at 1 ms.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, HALF_SQRT2, HALF_SQRT2}).setTimestamp(1000000).build());
        float[] aboutZ = {
                0, 1, 0, 0,
                -1, 0, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1};
        assertArrayEquals(aboutZ, service.getRotationMatrix(), 1e-6f);

        // A quarter turn about x, at 3 ms.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{HALF_SQRT2, 0, 0, HALF_SQRT2}).setTimestamp(3000000).build());
        float[] aboutX = {
                1, 0, 0, 0,
                0, 0, 1, 0,
                0, -1, 0, 0,
                0, 0, 0, 1};
        assertArrayEquals(aboutX, service.getRotationMatrix(), 1e-6f);

        float[] between = new float[16];
        for (int i = 0; i < 16; i++) {
            between[i] = (aboutZ[i] + aboutX[i]) / 2;
        }
        assertArrayEquals(between, service.fetchBestRotationMatrixByRetValAndTrim(2000000), 1e-6f);
        assertArrayEquals(aboutX, service.fetchBestRotationMatrixByRetValAndTrim(-1), 1e-6f);
    }
}
