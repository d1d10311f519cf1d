package cz.obrirel.libmapy;

/**
 * Map state change callback.
 */
public interface MapStateChangeListener {
	/** Called when the map controller is created. */
	void onMapControllerCreated(MapController mapController);

	/** Called when the map controller is destroyed. */
	void onMapControllerDestroyed(MapController mapController);

	/** Map view size has changed. */
	void onMapSizeChanged();

	/** Called when the map surface is created. */
	void onMapSurfaceCreated();
}
