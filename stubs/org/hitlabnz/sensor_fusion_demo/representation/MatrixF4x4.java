// Stands in for the sensor-fusion library's org.hitlabnz.sensor_fusion_demo.representation.MatrixF4x4:
// a 4x4 float matrix held as 16 floats.
package org.hitlabnz.sensor_fusion_demo.representation;

public class MatrixF4x4 {

    private final float[] matrix = new float[16];

    /** Copies the 16 values in. */
    public void setMatrix(float[] values) {
        if (values.length != 16) {
            throw new IllegalArgumentException("A 4x4 matrix has 16 values, not " + values.length);
        }
        System.arraycopy(values, 0, matrix, 0, 16);
    }

    /** The 16 values (this matrix's own array: read it, do not write into it). */
    public float[] getMatrix() {
        return matrix;
    }

    /** Swaps rows and columns. */
    public void transpose() {
        for (int row = 0; row < 4; row++) {
            for (int col = row + 1; col < 4; col++) {
                float value = matrix[row * 4 + col];
                matrix[row * 4 + col] = matrix[col * 4 + row];
                matrix[col * 4 + row] = value;
            }
        }
    }
}
