package cz.obrirel.libmapy.location;

/**
 * Receives new locations and notice of location provider changes.
 */
public interface AnuLocationChangeListener {
    /**
     * @param location The new location, as an AnuLocation object.
     */
    void onLocationChanged(final AnuLocation location);

    /**
     * Callback which is invoked when location providers are changed.
     */
    void onLocationProvidersChanged();
}
