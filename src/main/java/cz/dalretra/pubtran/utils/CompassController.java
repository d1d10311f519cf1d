/*
 * Fuses accelerometer and magnetometer readings into device orientation and pushes it to
 * registered listeners. start registers this object for both sensors. Each onSensorChanged keeps
 * the latest reading from each sensor, builds a rotation matrix, remaps it for the current display
 * rotation and extracts azimuth, pitch and roll. Azimuth is smoothed by a circular mean over
 * recent readings, and notifications are throttled to one per NOTIFICATION_FREQUENCY milliseconds.
 * After each start, listeners get onCompassVerified once at the first usable matrix, then
 * onAzimuthChange updates.
 */
package cz.dalretra.pubtran.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

public class CompassController implements SensorEventListener {

    /**
     * Number of past azimuth readings kept for smoothing. The mean briefly spans one more reading
     * before the oldest is dropped.
     */
    private static final int ANGLE_STACK_SIZE = 50;
    public static final int NOTIFICATION_FREQUENCY = 33; // ms

    private WindowManager mWindowManager;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private boolean mStarted = false;
    /**
     * Set after the first successful rotation matrix and cleared by stop, so onCompassVerified
     * fires again after a restart.
     */
    private boolean mVerified = false;
    /**
     * Starts at zero, so the first complete reading always notifies.
     */
    private long mLastNotificationTime;

    private ArrayList<Float> mAzimuthStack;

    private float[] mGravity;
    private float[] mGeomagnetic;

    private ArrayList<AnuCompassListener> mCompassListeners = new ArrayList<>();

    public CompassController(Activity activity) {
        mAzimuthStack = new ArrayList<>();
        mWindowManager = activity.getWindow().getWindowManager();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Both sensors must register. If either fails, every registration of this listener is removed
     * and false is returned, so no half-started state remains.
     */
    public synchronized boolean start() {
        boolean started1;
        boolean started2;
        started1 = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        started2 = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        mStarted = started1 && started2;

        if (!mStarted) {
            mSensorManager.unregisterListener(this);
        }

        return mStarted;
    }

    public synchronized void stop() {
        mSensorManager.unregisterListener(this);
        mStarted = false;
        mVerified = false;
    }

    public synchronized boolean isStared() {
        return mStarted;
    }

    public synchronized boolean isVerified() {
        return mVerified;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public synchronized void onSensorChanged(SensorEvent sensorEvent) {
        long currentTimestamp = System.currentTimeMillis();
        long msFromLastNotification = currentTimestamp - mLastNotificationTime;

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = sensorEvent.values;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = sensorEvent.values;
        }

        if ((mGravity == null) || (mGeomagnetic == null)) {
            return;
        }

        float[] appliedOrientation;
        float[] adjustedRotationMatrix = new float[9];
        float[] rotationMatrix = new float[9];
        // Events are dropped when the two readings cannot yield a matrix. adjustedRotationMatrix
        // receives the inclination matrix here and is overwritten by the remap below.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, adjustedRotationMatrix, mGravity,
                mGeomagnetic);

        if (!success) {
            return;
        }

        if (!mVerified) {
            if (!mCompassListeners.isEmpty()) {
                for (AnuCompassListener compassListener : mCompassListeners) {
                    if (compassListener != null) {
                        compassListener.onCompassVerified();
                    }
                }
            }

            mVerified = true;
        }

        int xAxis = SensorManager.AXIS_X;
        int yAxis = SensorManager.AXIS_Y;

        int rotationAxisX = 0;
        int rotationAxisY = 0;

        // Remaps device axes so orientation is measured against the screen as currently rotated.
        // For ROTATION_90, device Y becomes the new X and device minus X the new Y. Unknown
        // rotations keep the identity mapping.
        switch (mWindowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotationAxisX = xAxis;
                rotationAxisY = yAxis;
                break;
            case Surface.ROTATION_90:
                rotationAxisX = yAxis;
                rotationAxisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                rotationAxisX = SensorManager.AXIS_MINUS_X;
                rotationAxisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                rotationAxisX = SensorManager.AXIS_MINUS_Y;
                rotationAxisY = xAxis;
                break;
            default:
                rotationAxisX = xAxis;
                rotationAxisY = yAxis;
                break;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, rotationAxisX, rotationAxisY, adjustedRotationMatrix);

        appliedOrientation = new float[3];

        SensorManager.getOrientation(adjustedRotationMatrix, appliedOrientation);

        // Every complete event feeds the smoothing stack before the throttle check, so the mean
        // also tracks readings that are never notified.
        float radianAzimuth = appliedOrientation[0];

        // NORTH = 0.000000 EAST = 1.570796 SOUTH = 3.141593 WEST = -1.570796
        float degreeAzimuth = ((float) weightedAzimutInDeg(radianAzimuth));

        // With NOTIFICATION_FREQUENCY 33, events at 0, 20 and 40 ms notify at 0 and 40 only. The
        // timestamp advances only when a notification goes out.
        if (msFromLastNotification < NOTIFICATION_FREQUENCY) {
            return;
        }
        mLastNotificationTime = currentTimestamp;

        // Index 1 is pitch and index 2 is roll. Both are converted to degrees without smoothing.
        radianAzimuth = appliedOrientation[1];

        // HORIZONTALLY = 0.000000 VERTICALLY = 1.570796 BOTTOM = 0.0 TOP = 1.570796
        float degreeToVertical = ((float) Math.toDegrees(radianAzimuth));

        radianAzimuth = appliedOrientation[2];

        // HORIZONTALLY = 0.000000 VERTICALLY = 1.570796 LEFT = 1.570796 RIGHT = -1.570796
        float degreeToHorizontal = ((float) Math.toDegrees(radianAzimuth));

        if (!mCompassListeners.isEmpty()) {
            for (AnuCompassListener compassListener : mCompassListeners) {
                if (compassListener != null) {
                    compassListener.onAzimuthChange(degreeAzimuth, degreeToVertical, degreeToHorizontal);
                }
            }
        }
    }

    public synchronized void addCompassListener(AnuCompassListener listener) {
        mCompassListeners.add(listener);
    }

    public synchronized void removeCompassListener(AnuCompassListener listener) {
        mCompassListeners.remove(listener);
    }

    /**
     * Averages sines and cosines rather than raw angles, so readings either side of north don't
     * cancel: −179° and 179° average to 180°, not 0. The result is normalized to [0, 360) and
     * returned negated, so east (π/2) gives −90.
     */
    private double weightedAzimutInDeg(float azimuth) {
        // circular mean over the last azimuth values
        double sumsin = 0, sumcos = 0, resultradians, resultdegrees;
        int stackSize;

        mAzimuthStack.add(azimuth);
        stackSize = mAzimuthStack.size();

        for (int i = 0; i < stackSize; i++) {
            sumsin += Math.sin(mAzimuthStack.get(i));
            sumcos += Math.cos(mAzimuthStack.get(i));
        }

        resultradians = Math.atan2(sumsin / stackSize, sumcos / stackSize);

        resultdegrees = (Math.toDegrees(resultradians) + 360) % 360;

        // Trimming after the mean lets the stack reach 51 entries during the calculation and
        // settle back at 50.
        if (mAzimuthStack.size() > ANGLE_STACK_SIZE) {
            mAzimuthStack.remove(0);
        }

        return -resultdegrees;
    }

	/**
	 * Static check that both sensors exist, usable before constructing a controller. It registers
	 * nothing.
	 */
	public static boolean isAvailable(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		return (accelerometer != null) && (magnetometer != null);
	}

	/**
	 * Returns the display rotation in degrees (0, 90, 180 or 270). Any other rotation value gives
	 * 0.
	 */
	public static float getInitialDisplayOrientationOffset(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90f;
		case Surface.ROTATION_180:
			return 180f;
		case Surface.ROTATION_270:
			return 270f;
		}
		return 0f;
	}

    /**
     * horizontalAngle receives the smoothed, negated azimuth; the other two receive pitch and roll
     * in degrees.
     */
    public interface AnuCompassListener {
        void onCompassVerified();
        void onAzimuthChange(float horizontalAngle, float degreeToVertical, float degreeToHorizontal);
    }

}
