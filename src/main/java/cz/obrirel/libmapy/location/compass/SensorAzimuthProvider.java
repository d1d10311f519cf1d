/*
 * Derives a heading from the accelerometer and magnetometer. A private LiveData listens to both
 * sensors only while it has active observers, turns the latest pair of readings into a rotation
 * matrix adjusted for screen rotation, smooths the azimuth with a circular moving average and
 * posts azimuth, pitch and roll in degrees. onActive fetches the services and sensors that
 * listening needs, and onInactive unregisters and clears them again.
 */
package cz.obrirel.libmapy.location.compass;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

public class SensorAzimuthProvider implements IAzimuthProvider {

    private final AzimuthLiveData mAzimuthLiveData;

    public SensorAzimuthProvider(Context context) {
        mAzimuthLiveData = new AzimuthLiveData(context);
    }

    @Override
    public LiveData getAzimuthInfo() {
        return mAzimuthLiveData;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Queries the hardware directly instead of the LiveData's fields, so it answers correctly
        // before any observer has made the LiveData active.
        SensorManager sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        return accelerometer != null && compass != null;
    }

    private static class AzimuthLiveData extends LiveData implements SensorEventListener {

        /**
         * Most samples kept between calls; the average itself can cover one more, because the new
         * sample is added before the oldest is removed.
         */
        private static final int ANGLE_STACK_SIZE = 50;
        private static final String TAG = "AzimuthProvider:Sensor";

        // Application context is kept instead of an activity context
        private Context mContext;
        private SensorManager mSensorManager;
        private Sensor mAccelerometer;
        private Sensor mMagnetometer;
        private WindowManager mWindowManager;

        /**
         * Latest vector from each sensor; both must be set before a heading is computed, so
         * nothing is posted until each sensor has reported at least once.
         */
        private float[] mGravity;
        private float[] mGeomagnetic;

        private ArrayList<Float> mAzimuthStack = new ArrayList<>();

        private boolean mActive = false;
        /**
         * Starts at zero, so the first computed heading always passes the throttle.
         */
        private long mLastNotificationTime;
        /**
         * Minimum gap in milliseconds between posted readings, not a rate: 33 ms caps posting at
         * roughly 30 readings per second.
         */
        static final int NOTIFICATION_FREQUENCY = 33;

        AzimuthLiveData(Context context) {
            if (context instanceof Activity) {
                mContext = context.getApplicationContext();
            } else {
                mContext = context;
            }
        }

        private int getDisplayRotation() {
            try {
                // On SecurityException the rotation falls back to ROTATION_0, so the sensor axes
                // are used without remapping.
                return mWindowManager.getDefaultDisplay().getRotation();
            } catch (SecurityException se) {
                return Surface.ROTATION_0;
            }
        }

        /**
         * Uses the moving average method to return azimuth. This avoids sudden changes from lowest value 0 to 360
         *
         * @param azimuth in radians
         * @return weighted azimuth in degrees
         */
        private double weightedAzimuthInDeg(float azimuth) {
            mAzimuthStack.add(azimuth);

            // Averages unit vectors instead of raw angles so the wrap at 0/360 does no harm: 359°
            // and 1° give a sine sum near 0 and a cosine sum near 2, so atan2 yields 0° rather
            // than the arithmetic mean of 180°.
            double xC = 0.0;
            double yC = 0.0;

            int size = mAzimuthStack.size();
            for (int i = 0; i < size; i++) {
                double value = mAzimuthStack.get(i);
                xC += Math.sin(value);
                yC += Math.cos(value);
            }

            xC /= size;
            yC /= size;

            double angle = Math.atan2(xC, yC);

            // After conversion atan2 gives -180 to 180 degrees; adding 360 and taking the
            // remainder maps, for example, -90 to 270, so results lie in 0 up to 360.
            angle =  (Math.toDegrees(angle) + 360) % 360;

            if (mAzimuthStack.size() > ANGLE_STACK_SIZE) {
                mAzimuthStack.remove(0);
            }

            return angle;
        }

        @Override
        protected void onActive() {
            Log.d(TAG, "On active");

            // Fetched on every activation and released in onInactive, so these fields are non-null
            // only while observed; getDefaultSensor may return null, which
            // startListeningToSensorChanges checks.
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            mActive = true;

            startListeningToSensorChanges();
        }

        @Override
        protected void onInactive() {
            Log.d(TAG, "On inactive");

            mActive = false;

            stopListeningToSensorChanges();

            // Cleared only after stopListeningToSensorChanges, which still needs mSensorManager to
            // unregister.
            mWindowManager = null;
            mSensorManager = null;
            mAccelerometer = null;
            mMagnetometer = null;
        }

        @Override
        public synchronized void onSensorChanged(SensorEvent event) {
            // Ignore events delivered after the live data became inactive
            if (!mActive) {
                return;
            }

            long timeNow = System.currentTimeMillis();
            long elapsedTime = timeNow - mLastNotificationTime;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each event replaces only its own sensor's vector; the heading is then computed
                // from the newest of each, whichever sensor fired.
                mGravity = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values;
            }

            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    int xaxis = SensorManager.AXIS_X;
                    int yaxis = SensorManager.AXIS_Y;

                    // Remaps device axes to the current screen rotation so the azimuth follows the
                    // displayed orientation; ROTATION_0 and unknown values keep X and Y unchanged.
                    switch (getDisplayRotation()) {
                        case Surface.ROTATION_90:
                            xaxis = SensorManager.AXIS_Y;
                            yaxis = SensorManager.AXIS_MINUS_X;
                            break;
                        case Surface.ROTATION_180:
                            xaxis = SensorManager.AXIS_MINUS_X;
                            yaxis = SensorManager.AXIS_MINUS_Y;
                            break;
                        case Surface.ROTATION_270:
                            xaxis = SensorManager.AXIS_MINUS_Y;
                            yaxis = SensorManager.AXIS_X;
                            break;
                        default:
                            break;
                    }

                    float[] orientation = new float[3];
                    float[] outR = new float[9];
                    SensorManager.remapCoordinateSystem(R, xaxis, yaxis, outR);
                    SensorManager.getOrientation(outR, orientation);

                    // Every event feeds the moving average, including those the throttle does not
                    // post, so throttling does not thin the smoothing samples.
                    float azimuth = (float) weightedAzimuthInDeg(orientation[0]);
                    // Throttle notifications, sensor values come too frequently
                    if (elapsedTime >= NOTIFICATION_FREQUENCY) {
                        mLastNotificationTime = timeNow;

                        float pitch = (float) Math.toDegrees(orientation[1]);
                        float roll = (float) Math.toDegrees(orientation[2]);
                        postValue(new AzimuthInfo(azimuth, pitch, roll));
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not needed
        }

        synchronized void startListeningToSensorChanges() {
            // If sensors are not available, do not try to register
            if (mAccelerometer == null || mMagnetometer == null) {
                return;
            }
            // &= does not short-circuit, so the magnetometer registration is still attempted after
            // an accelerometer failure, and a failure of either is recorded.
            boolean success = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            success &= mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            if (!success) {
                // Registration failed for some sensor, release the listener completely
                mSensorManager.unregisterListener(this);
            }
        }

        synchronized void stopListeningToSensorChanges() {
            // Removes this listener from both sensors at once.
            mSensorManager.unregisterListener(this);
        }
    }
}
