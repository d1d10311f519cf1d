package cz.obrirel.libmapy.location.provider;

import cz.obrirel.libmapy.location.LocationUpdateCriterion;

/**
 * Told when the location providers or the wanted update criterion change.
 */
public interface ILocationSettingsChangeListener {
    public void onProvidersChanged();

    public void setLocationUpdateCriterion(LocationUpdateCriterion _criterion);
}
