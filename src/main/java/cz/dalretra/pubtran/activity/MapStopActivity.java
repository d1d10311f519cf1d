/*
 * Shows one stop on a map: the stop name from the launch intent becomes the toolbar title, and a
 * green pin is placed at the stop coordinates with the camera centred there at zoom 16. Placing
 * the pin waits until the map context reports the Resumed state. The pinPlaced flag keeps later
 * Resumed notifications from adding a second pin.
 */
package cz.dalretra.pubtran.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dalretra.pubtran.R;
import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.image.ImageModule;

public class MapStopActivity extends BaseMapActivity
{
    /**
     * Set after the first pin so repeated Resumed states do not stack pins.
     */
    private boolean pinPlaced = false;

    private ImageModule createPinModule(double lat, double lon, int drawable)
    {
        ImageModule pin = new ImageModule(this, drawable, NTexturedObject.SizeMode.PixelSize, NTexturedObject.OrientationMode.ToMap, "pin");
        pin.setPosition(lat, lon);
        return pin;
    }

    private void showStopPin()
    {
        Intent intent = getIntent();
        double lat = StopIntent.getLat(intent);
        double lon = StopIntent.getLon(intent);

        ImageModule pin = createPinModule(lat, lon, R.drawable.map_marker_green);
        mapView.getMapContext().getMapObjectController().addMapModule(pin);
        mapView.getMapContext().getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(lat, lon, 0), 16);
    }

    public abstract static class StopIntent
    {
        public static Intent createIntent(Context context, String name, double lat, double lon)
        {
            Intent result = new Intent(context, MapStopActivity.class);
            result.putExtra("name", name);
            result.putExtra("lat", lat);
            result.putExtra("lon", lon);
            return result;
        }

        /**
         * A missing extra yields 0 for both coordinates.
         */
        public static double getLat(Intent intent)
        {
            return intent.getDoubleExtra("lat", 0);
        }

        public static double getLon(Intent intent)
        {
            return intent.getDoubleExtra("lon", 0);
        }

        public static String getName(Intent intent)
        {
            return intent.getStringExtra("name");
        }
    }

    /**
     * Pin placement waits for the Resumed state, presumably so the map can accept objects and
     * camera changes.
     */
    private void onMapStateChanged(MapContext.MapContextState state)
    {
        if (state == MapContext.MapContextState.Resumed && !pinPlaced)
        {
            showStopPin();
            pinPlaced = true;
        }
    }

    private void observeMapState()
    {
        mapView.getMapContext().getMapContextState().observe(this, this::onMapStateChanged);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setupToolbar(getToolbar(), StopIntent.getName(intent));

        // Observation starts from a task posted to the content view, which runs after onCreate
        // returns rather than during it.
        findViewById(android.R.id.content).post(this::observeMapState);
    }
}
