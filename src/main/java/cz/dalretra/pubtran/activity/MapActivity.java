/*
 * Base for map screens: it hosts a map fragment in the layout's map container, feeds device
 * locations into a GPS position module and a location arrow, and wires the two zoom buttons. The
 * map controller is taken from the fragment in onResume, so zoom clicks, surface callbacks and
 * location callbacks rely on onResume having run first. Location updates start after onResume and
 * stop before onPause completes, and only when location permission is granted. The GPS and ruler
 * modules are added when the map surface is created; the arrow is built on the first location fix.
 */
package cz.dalretra.pubtran.activity;

import android.os.Bundle;
import android.view.View;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.Utils;
import cz.obrirel.libmapy.MapController;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.MapStateChangeListener;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.AnuLocationChangeListener;
import cz.obrirel.libmapy.location.AnuLocationManager;
import cz.obrirel.libmapy.mapmodule.GpsLocationModule;
import cz.obrirel.libmapy.mapmodule.LocationArrowModule;
import cz.obrirel.libmapy.mapmodule.MapModule;
import cz.obrirel.libmapy.mapmodule.MapScaleRulerModule;

/**
 * Base activity that adds a map fragment and some location handling.
 */
public abstract class MapActivity extends BaseActivity implements MapStateChangeListener, AnuLocationChangeListener {
	MapFragmentV4 fragment;
	MapController controller;

	GpsLocationModule gpsModule;
	LocationArrowModule arrowModule;
	MapScaleRulerModule scaleModule;
	AnuLocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// attach map fragment
		if (savedInstanceState==null) {
			// On recreation the fragment manager has already restored the fragment, so this branch
			// only looks it up instead of adding a second map to the container.
			fragment = new MapFragmentV4();
			getSupportFragmentManager().beginTransaction().add(R.id.mapcontainer, fragment).commit();
		} else {
			fragment = (MapFragmentV4) getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
		}

		// initiate location handling
		locationManager = new AnuLocationManager(this);
		locationManager.addOnMapLocationChangeListener(this);

		// location modules
		gpsModule = new GpsLocationModule(this);
		scaleModule = new MapScaleRulerModule();

		// zoom buttons
		View.OnClickListener zoomListener = view -> {
			float x = fragment.getMapView().getWidth() * .5f;
			float y = fragment.getMapView().getHeight() * .5f;
			// Zooms about the map view's centre, by +1 for the zoom-in button and by -1 for any
			// other view using this listener; the controller is read at click time, not when the
			// listener is made.
			controller.animateZoom(x, y, view.getId()==R.id.mapZoomInButton ? 1 : -1);
		};
		Find.find(this, R.id.mapZoomInButton).setOnClickListener(zoomListener);
		Find.find(this, R.id.mapZoomOutButton).setOnClickListener(zoomListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		controller = fragment.getMapController();

		if (Utils.hasLocationPermission()) {
			locationManager.onResume();
			locationManager.enableLocationUpdates();
		}
	}

	@Override
	protected void onPause() {
		if (Utils.hasLocationPermission()) {
			locationManager.disableLocationUpdates();
			locationManager.onPause();
		}

		super.onPause();
	}

	// -------------------------------------------------------------------------

	@Override
	public void onMapControllerCreated(MapController mapController) {
	}

	@Override
	public void onMapControllerDestroyed(MapController oldController) {
	}

	@Override
	public void onMapSurfaceCreated() {
		// Runs each time the map surface is created; both setters remove a module before adding
		// it, so a repeated call does not attach a module twice.
		setGpsModule();
		setRulerModule();
	}

	@Override
	public void onMapSizeChanged() {
	}

	@Override
	public void onLocationChanged(AnuLocation location) {
		// Built lazily on the first fix, when the container and the zoom buttons have been laid
		// out and report their real sizes.
		if (arrowModule==null) {
			setLocationArrow();
		}

		gpsModule.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
		arrowModule.setPosition(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onLocationProvidersChanged() {
	}

	/**
	 * (Re)attaches the GPS position module to the map.
	 */
	private void setGpsModule() {
		gpsModule.disable();
		controller.removeMapModule(gpsModule);
		gpsModule.enable();
		controller.addMapModule(gpsModule);
	}

	/** Map scale ruler. */
	private void setRulerModule() {
		controller.removeMapModule(scaleModule);
		controller.addMapModule(scaleModule);
	}

	private void setLocationArrow() {
		// Example with a 1080 by 1920 container and zoom buttons at left 900, top 800 and bottom
		// 1100: the points run (0,0), (1080,0), (1080,800), (900,800), (900,1100), (1080,1100),
		// (1080,1920), (0,1920), tracing the map edge with a notch around the buttons.
		int w = Find.find(this, R.id.mapcontainer).getWidth();
		int h = Find.find(this, R.id.mapcontainer).getHeight();
		int zoomButtonsLeftX = Find.find(this, R.id.mapZoomButtons).getLeft();
		int zoomButtonsTopY = Find.find(this, R.id.mapZoomButtons).getTop();
		int zoomButtonsBottomY = Find.find(this, R.id.mapZoomButtons).getBottom();

		arrowModule = new LocationArrowModule(this);
		arrowModule.clearObstacles();
		arrowModule.addObstacle(0, 0);
		arrowModule.addObstacle(w, 0);
		arrowModule.addObstacle(w, zoomButtonsTopY);
		arrowModule.addObstacle(zoomButtonsLeftX, zoomButtonsTopY);
		arrowModule.addObstacle(zoomButtonsLeftX, zoomButtonsBottomY);
		arrowModule.addObstacle(w, zoomButtonsBottomY);
		arrowModule.addObstacle(w, h);
		arrowModule.addObstacle(0, h);
		arrowModule.enable();
		arrowModule.setOnMapModuleClickListener(new MapModule.OnMapModuleClickListener() {
			@Override
			public boolean onLongClick(MapModule module, double x, double y) {
				return false;
			}

			@Override
			public boolean onClick(MapModule module, double x, double y) {
				// Tapping the arrow animates the map to the current location; returning true
				// consumes the tap, while long clicks return false and are passed on.
				controller.animateTo(locationManager.getCurrentLocation());
				return true;
			}
		});
		controller.addMapModule(arrowModule);
		controller.requestRenderDraw();
	}
}
