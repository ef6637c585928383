// A plain stand-in for the Cardboard SDK's HeadTracker, which no registry serves: the head view
// from the phone's rotation-vector sensor.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTracker implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] rotation = new float[16];
    private final float[] origin = new float[16];

    private HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(rotation, 0);
        Matrix.setIdentityM(origin, 0);
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker(context);
    }

    /** The rotation-vector sensor is already corrected, so there is no bias to estimate. */
    public void setGyroBiasEstimationEnabled(boolean enabled) {
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    /** Makes the current pose the new origin. */
    public synchronized void resetTracker() {
        System.arraycopy(rotation, 0, origin, 0, 16);
    }

    /** The view matrix of the head: the inverse of its rotation since the origin. */
    public synchronized void getLastHeadView(float[] headView, int offset) {
        float[] inverse = new float[16];
        Matrix.transposeM(inverse, 0, rotation, 0);
        Matrix.multiplyMM(headView, offset, inverse, 0, origin, 0);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
