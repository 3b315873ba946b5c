package com.rd.live.ijk.util;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class SensorMath {
    /**
     * Turns a rotation-vector reading into a 4x4 view rotation: the device's azimuth turns about
     * the vertical axis scaled by sensitivityX, its pitch about the horizontal axis scaled by
     * sensitivityY, and its roll about the view axis.
     */
    public static void computeRotation(SensorEvent event, float[] output, float sensitivityX,
                                       float sensitivityY) {
        float[] rotation = new float[16];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        Matrix.setIdentityM(output, 0);
        Matrix.rotateM(output, 0, (float) Math.toDegrees(orientation[2]), 0, 0, 1);
        Matrix.rotateM(output, 0, (float) Math.toDegrees(orientation[1]) * sensitivityY, 1, 0, 0);
        Matrix.rotateM(output, 0, (float) Math.toDegrees(orientation[0]) * sensitivityX, 0, 1, 0);
    }
}
