package cz.telsavan.location;

/**
 * Location update listener for {@link AnuLocationManager}
 */
public interface AnuLocationChangeListener {
    void onLocationChanged(AnuLocation whereAml);

    /**
     * This takes no arguments, so the change carries no provider details.
     */
    void onLocationProvidersChanged();
}
