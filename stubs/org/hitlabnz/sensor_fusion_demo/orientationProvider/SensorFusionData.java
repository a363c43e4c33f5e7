// Stands in for the sensor-fusion library's org.hitlabnz.sensor_fusion_demo.orientationProvider
// .SensorFusionData: one orientation sample (a 4x4 rotation matrix, copied in) with its sensor timestamp.
package org.hitlabnz.sensor_fusion_demo.orientationProvider;

import org.hitlabnz.sensor_fusion_demo.representation.MatrixF4x4;

public class SensorFusionData {

    public final long timestamp;
    public final MatrixF4x4 orientation = new MatrixF4x4();

    /**
     * @param matrix    16 values; they are copied, so the caller may reuse its array
     * @param timestamp sensor event time in nanoseconds
     * @param transpose whether to store the matrix transposed
     */
    public SensorFusionData(float[] matrix, long timestamp, boolean transpose) {
        this.timestamp = timestamp;
        orientation.setMatrix(matrix);
        if (transpose) {
            orientation.transpose();
        }
    }
}
