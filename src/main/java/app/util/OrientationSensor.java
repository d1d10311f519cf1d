/*
 * Produces a compass heading from the accelerometer and magnetometer. start registers this object
 * for both sensors at game rate, and stop unregisters it. Each event updates a low-pass filtered
 * copy of its sensor's vector. Whenever the two vectors yield a rotation matrix, the azimuth in
 * degrees is pushed to the listener.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Both filtered vectors start at zero, so the first readings are pulled towards zero and
     * headings settle only after a number of events.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];

    private float azimuth;
    private float declination;

    private OrientationListener listener;

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public OrientationSensor(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each new reading contributes 3%, so the filtered value reaches about 95% of a step change
     * after roughly 100 events (0.97^98 ≈ 0.05).
     */
    final float alpha = 0.97f;

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // This is an exponential moving average, new = 0.97 × old + 0.03 × reading; for
            // example, old 0 and reading 9.8 give 0.294.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
            geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
            geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
        }

        // Runs on every event of either sensor, using the latest filtered value of the other one.
        // It returns false when the vectors are too small or nearly parallel, and no heading is
        // sent then.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
        if (success) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // getOrientation gives the azimuth in radians from -π to π. After the declination is
            // added, the +360 and %360 map it into 0–360, e.g. -90° becomes 270°.
            azimuth = ((float) Math.toDegrees(orientation[0]) + declination + 360) % 360;
            if (listener != null) {
                listener.onOrientationChanged(azimuth);
            }
        }
    }

    public static interface OrientationListener {
        void onOrientationChanged(float azimuth);
    }
}
