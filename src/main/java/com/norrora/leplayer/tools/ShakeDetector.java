package com.norrora.leplayer.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.norrora.leplayer.R;

/**
 * A simple SensorEventListener that detects device shakes.
 * <p>
 * Shake intensity and min. delay values are standardized in xml values.
 * </p>
 */

public class ShakeDetector implements SensorEventListener{

    private final OnShakeListener listener;

    private final int accelerationThreshold;
    private final int shakeMinDelay;
    private long lastShakeTime;


    /**
     * The threshold is compared with the squared magnitude, so no square root is needed per event.
     */
    public ShakeDetector (Context context, OnShakeListener listener) {

        accelerationThreshold = context.getResources().getInteger(R.integer.shake_sensitivity_squared);
        shakeMinDelay = context.getResources().getInteger(R.integer.shake_delay);
        this.listener = listener;

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Expects at least three values (x, y, z) in each event.
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // Squared length of the acceleration vector. For example, x=3, y=4, z=12 gives 169.
        float accelerationSquared = x * x + y * y + z * z;
        if (accelerationSquared > accelerationThreshold) {
            long actualTime = System.currentTimeMillis();
            // Shakes closer together than shakeMinDelay milliseconds are dropped, so one long
            // shake fires only once. lastShakeTime starts at 0, so the first shake always passes.
            if (actualTime - lastShakeTime > shakeMinDelay) {
                lastShakeTime = actualTime;
                if (listener != null) {
                    listener.onDeviceShook();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Interface definition for a callback to be invoked when the device is shaked.
     */
    public interface OnShakeListener {
        void onDeviceShook();
    }
}
