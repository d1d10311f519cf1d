package cz.obrirel.libmapy.controller;

import cz.obrirel.libmapy.core.jni.NMapControl;

/**
 * Interface for an abstract native controller class.
 */
public interface INativeController {

    /**
     * Is invoked when a MapControl is available for use with the INativeController.
     * @param control an available MapControl.
     */
    public void connectMapControl(NMapControl control);

    /**
     * Is invoked when a MapControl is no longer available for use with the INativeController.
     * @param control the MapControl being disconnected.
     */
    public void disconnectMapControl(NMapControl control);
}
