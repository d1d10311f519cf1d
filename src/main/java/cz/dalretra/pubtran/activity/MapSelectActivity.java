/*
 * Lets the user pick a location by panning a map under a fixed centre picker, then returns that
 * location as the activity result. setupMap runs on the first onResume and seeds the view model's
 * selected place from the incoming place, the last known location or fixed fallback coordinates.
 * Each map move copies the map centre into that place and clears its name. A 200 ms debounce then
 * runs applySelection, which adopts a POI the user tapped (held as the via place) or starts a
 * reverse geocode for the bare coordinates. The done button hands the selected place back through
 * SelectedPlaceIntent.
 */
package cz.dalretra.pubtran.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.util.ViewFinder;

import app.viewmodel.MapSelectViewModel;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.image.ImageModule;

import java.util.List;

public class MapSelectActivity extends BaseMapActivity
{
    /**
     * Main-thread queue that defers syncCenterToPlace and holds the single pending updateTask for
     * the debounce.
     */
    private final Handler handler = new Handler();
    private MapSelectViewModel viewModel;
    /**
     * Set once in onCreate and reused for every post, because removeCallbacks only cancels the
     * exact Runnable instance that was posted.
     */
    private Runnable updateTask;
    /**
     * onResume runs on every return to the activity, so this flag keeps setupMap, and with it the
     * listener registration and the marker, to once per instance.
     */
    private boolean started = false;

    private ImageModule createMarker(double lat, double lon, int drawable, String tag)
    {
        ImageModule marker = new ImageModule(this, drawable, NTexturedObject.SizeMode.PixelSize, NTexturedObject.OrientationMode.ToMap, tag);
        marker.setPosition(lat, lon);
        return marker;
    }

    private static void moveCameraTo(MapContext mapContext, AnuLocation location)
    {
        mapContext.getMapSpaceController().setLocation(location, 14);
    }

    /**
     * Runs from updateTask only after the map has been still for 200 ms.
     */
    private void applyPendingSelection()
    {
        applySelection();

    }

    private void onPlaceUpdated(Void aVoid) { updatePlaceName(); }

    private void onDoneClicked(View view)
    {
        returnResult();
    }

    /**
     * Posting instead of calling directly moves the sync out of the listener callback and onto the
     * main queue.
     */
    private void onMapSpaceChanged(MapSpaceInfo mapSpaceInfo)
    {
        handler.post(this::syncCenterToPlace);
    }

    /**
     * Used both to launch this activity with a starting place and to build the result intent; both
     * directions use the "place" extra.
     */
    public abstract static class SelectedPlaceIntent
    {
        public static Intent createIntent(Context context, Place selectedPlace)
        {
            Intent intent = new Intent(context, MapSelectActivity.class);
            intent.putExtra("place", selectedPlace);
            return intent;
        }

        public static Place getPlace(Intent intent)
        {
            return intent.getParcelableExtra("place");
        }
    }

    /**
     * Launch extras naming which end is being picked plus both current endpoints, under the keys
     * "startEndVia", "start" and "end".
     */
    public abstract static class StartEndViaIntent
    {
        public static Intent createIntent(Context context, StartEndVia target, Place start, Place end)
        {
            Intent result = new Intent(context, MapSelectActivity.class);
            result.putExtra("startEndVia", target);
            result.putExtra("start", start);
            result.putExtra("end", end);

            return result;
        }

        public static StartEndVia getStartEndVia(Intent intent)
        {
            return (StartEndVia)intent.getSerializableExtra("startEndVia");
        }

        public static Place getStart(Intent intent)
        {
            return intent.getParcelableExtra("start");
        }

        public static Place getEnd(Intent intent)
        {
            return intent.getParcelableExtra("end");
        }
    }

    /**
     * The place is given a generic localized name when geocoding has not yet filled one in, so the
     * caller never receives a nameless place.
     */
    private void returnResult()
    {
        Place place = viewModel.getSelectedPlace();

        if (place.getName() == null)
        {
            place.setName(getString(R.string.map_location));
        }

        setResult(RESULT_OK, SelectedPlaceIntent.createIntent(this, viewModel.getSelectedPlace()));
        finish();
    }

    /**
     * Runs after each map-space change and makes the map centre the selected position.
     */
    private void syncCenterToPlace()
    {
        // Stops any reverse geocode still running for the previous position before the coordinates
        // are overwritten.
        viewModel.cancelGeocode();

        Place place = viewModel.getSelectedPlace();
        MapSpaceInfo center = mapView.getMapContext().getMapSpaceController().getMapSpaceInfo();
        place.setLat(center.getLat());
        place.setLon(center.getLon());

        // A null name makes the label show the loading text and makes applySelection request a
        // fresh geocode; the label is refreshed only when the name actually changes.
        if (place.getName() != null)
        {
            place.setName(null);
            updatePlaceName();
        }

        // resolve the new position only after the map has stopped moving for a while
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 200);
    }

    /**
     * Must run after the view model has its target and places, because showPicker reads them.
     */
    private void setupMap()
    {
        MapContext mapContext = mapView.getMapContext();
        mapContext.getMapSpaceController().addOnMapSpaceChangedListener(this::onMapSpaceChanged);

        mapContext.setOnMapClickListener(new MapContext.OnMapClickListener()
        {
            @Override
            public void onPoisClick(List list, AnuLocation clickLocation)
            {
                // Only the first POI of the click is used; its position arrives in Mercator units
                // and is converted before use.
                MapPoi poi = (MapPoi)list.get(0);
                AnuLocation location = AnuLocation.createLocationFromMercator(poi.getLocationX(), poi.getLocationY(), 0);
                // moveTo recentres the map. If that fires a map-space change, the debounced
                // applySelection then swaps in this via place with its POI title.
                mapContext.getMapSpaceController().moveTo(location);

                // Stored as via rather than selected so that syncCenterToPlace, which clears
                // names, cannot wipe the title before applySelection adopts it.
                Place place = new Place(null, location.getLatitude(), location.getLongitude(), (int)poi.getId(), poi.getTitle(), null, null, Place.Type.LOCATION, "coor");
                viewModel.setVia(place);
            }

            @Override
            public void onMapLongClick(double lat, double lng)
            {
            }

            @Override
            public void onVoidClick(AnuLocation clickLocation)
            {
            }
        });

        Place place = viewModel.getSelectedPlace();

        if (place == null || !place.hasLocation())
        {
            // Falls back to fixed coordinates when the map has no last known location.
            double lat = mapView.lastLocation == null ? 50.080000 : mapView.lastLocation.getLatitude();
            double lon = mapView.lastLocation == null ? 14.420000 : mapView.lastLocation.getLongitude();
            place = new Place(null, lat, lon, null, null, null, null, Place.Type.LOCATION, "coor");
        }
        else
        {
            // Keeps only the coordinates of the incoming place, so the name starts as null and the
            // first applySelection geocodes it.
            place = new Place(null, place.getLat(), place.getLon(), null, null, null, null, Place.Type.LOCATION, "coor");
        }

        viewModel.setSelectedPlace(place);

        showPicker();

        AnuLocation location = AnuLocation.createLocationFromWGS(place.getLat(), place.getLon(), 0);

        // The camera move is delayed 200 ms on a separate Handler and uses zoom 14 through
        // moveCameraTo.
        new Handler().postDelayed(() ->
        {
            moveCameraTo(mapContext, location);
        }, 200);
    }

    /**
     * A pending via (tapped POI) wins over the panned centre and is consumed here. A place without
     * a name triggers a reverse geocode, whose result reaches the label through the view model's
     * change observer.
     */
    private void applySelection()
    {
        if (viewModel.getVia() != null)
        {
            viewModel.setSelectedPlace(viewModel.getVia());
            viewModel.setVia(null);
        }

        Place place = viewModel.getSelectedPlace();
        if (place.getName() == null)
        {
            viewModel.startReverseGeocode(place.getLat(), place.getLon());
        }

        updatePlaceName();
    }

    /**
     * The centre picker is green when choosing the start and red otherwise. A marker for the other
     * endpoint, if it has a location, is drawn in the opposite colour.
     */
    private void showPicker()
    {
        boolean isStart = viewModel.getTarget() == StartEndVia.START;

        ImageView picker = ViewFinder.findView(this, R.id.picker);
        picker.setVisibility(View.VISIBLE);
        picker.setImageResource(isStart ? R.drawable.map_marker_green : R.drawable.map_marker_red);

        Place other = viewModel.getOtherPlace();

        if (other != null && other.hasLocation())
        {
            ImageModule marker = createMarker(other.getLat(), other.getLon(), isStart ? R.drawable.map_marker_red : R.drawable.map_marker_green, "pin");
            MapContext mapContext = mapView.getMapContext();
            mapContext.getMapObjectController().addMapModule(marker);
        }

        updatePlaceName();
    }

    private void updatePlaceName()
    {
        Place place = viewModel.getSelectedPlace();
        TextView textView = ViewFinder.findViewOfClass(TextView.class, this, R.id.place_name);
        // Shows the loading string while the name is null, for example right after a pan.
        textView.setText(place.getName() == null ? getString(R.string.loading) : place.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(MapSelectViewModel.class);
        // Each change notification from the view model only refreshes the name label.
        viewModel.getChanges().observe(this, this::onPlaceUpdated);

        // A fresh launch reads the intent; a recreated activity restores from the bundle written
        // in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            viewModel.initFromIntent(getIntent());
        }
        else
        {
            viewModel.restoreState(savedInstanceState);
        }

        updateTask = this::applyPendingSelection;

        // The title is departure selection for START and arrival selection for any other target.
        setupToolbar(getToolbar(), viewModel.getTarget() == StartEndVia.START ? R.string.departure_selection : R.string.arrival_selection);
        View bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);
        findViewById(R.id.done).setOnClickListener(this::onDoneClicked);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!started)
        {
            started = true;
            setupMap();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }
}
