/*
 * Shows the distance and an arrow pointing from the device's current location to a fixed target
 * given by Props. Location updates arrive through LocationTool and device orientation through the
 * rotation vector sensor; both only write into State and call updateUi, which redraws from State
 * and props. The owner must call onResume and onPause to start and stop both sources, and must set
 * props before a location and an azimuth are both known, since updateUi then reads props.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.LocationTool;
import cz.dalretra.pubtran.utils.Utils;

public class CompassView extends ComponentView implements LocationTool.LocationListener, SensorEventListener {

    private LocationTool locationTool;
    private Props props;

    /**
     * Scratch buffers reused by onSensorChanged on every sensor event.
     */
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];

    private State state = new State();

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.compass_view, this);
        locationTool = new LocationTool(this);
        // Both State fields are still null here, so this only hides the view until location and
        // azimuth are known.
        updateUi();
    }

    @Override
    public void onResume() {
        locationTool.resume();

        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        locationTool.pause();

        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
    }

    @Override
    public void onLocationUpdated(Location currentBestLocation) {
        state.location = currentBestLocation;
        updateUi();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

            double azimuth = Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientation)[0]);
            // getOrientation gives the azimuth in radians within -pi..pi, so after conversion it
            // is shifted into 0..360; -30 becomes 330.
            azimuth = (azimuth + 360) % 360;

            state.azimuth = azimuth;
            updateUi();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setProps(CompassView.Props props) {
        this.props = props;
        updateUi();
    }

    private void updateUi()
    {
        // azimuth is a boxed Double so that null can mean no sensor reading yet.
        final boolean show = state.location != null && state.azimuth != null;
        setVisibility(show ? View.VISIBLE : View.GONE);

        if(show) {
            final double distance = Utils.distance(
                    props.lat, props.lon,
                    state.location.getLatitude(), state.location.getLongitude());
            final String distanceText = Math.round(distance) + " m";
            Find.textView(this, R.id.distance).setText(distanceText);

            // arrow angle: heading to the target relative to the device azimuth
            double ang1 = -90 - state.azimuth;
            double ang2 = Utils.heading(
                    state.location.getLatitude(), state.location.getLongitude(),
                    props.lat, props.lon);

            // Worked case: azimuth 90 and a heading of 45 give -90 - 90 + 45 = -45 degrees.
            float angle = (float) (ang1 + ang2);

            final ImageView imageView = (ImageView) Find.view(this, R.id.arrow);

            // A zero-length rotation from angle to angle, kept with fill-after, just sets the
            // arrow's rotation around its centre with no visible animation.
            RotateAnimation animation = new RotateAnimation(
                    angle, angle,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(0);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            imageView.startAnimation(animation);
        }
    }


    public static class Props {
        private final double lat;
        private final double lon;

        public Props(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    private static class State {
        private Location location;
        private Double azimuth;
    }

}
