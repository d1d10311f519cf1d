/*
 * Keeps a list of map modules and mirrors their native objects onto whichever NMapControl is
 * connected. Connecting calls onAddedToMapControl on each module, creates its native objects and
 * adds them to the control. Disconnecting removes and destroys those objects, so the modules
 * outlive any one control. Modules can be added or removed at any time, and their objects reach a
 * control at once only while one is connected. Every use of the module list, and each read of the
 * control, happens under a lock on that list.
 */
package cz.obrirel.libmapy.controller;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.mapmodule.MapModule;

import java.util.LinkedList;
import java.util.List;

/**
 * Controller that takes care of adding MapObjects to the MapControl and removing them from it.
 */
public class MapObjectController implements INativeController {
    /**
     * Also serves as the lock for every method that touches the modules.
     */
    private final LinkedList<MapModule> mRegisteredMapModules = new LinkedList<MapModule>();
    /**
     * Null while no control is connected.
     */
    private NMapControl mMapControl;

    private void pauseMapObjects() {
        synchronized (mRegisteredMapModules) {
            final NMapControl mapControl = mMapControl;

            if (mapControl != null) {
                for (MapModule mapModule : mRegisteredMapModules) {
                    final List<? extends NMapObject> nativeObjects = mapModule.getNativeObjects();

                    if (nativeObjects != null) {
                        // Each object is removed from the control before the module destroys its
                        // native objects and is told it was removed.
                        for (NMapObject mapObject : nativeObjects) {
                            mapControl.removeMapObject(mapObject);
                        }
                    }
                    mapModule.destroyNativeObjects(mapControl);
                    mapModule.onRemovedFromMapControl();
                }
            }
        }
    }

    private void resumeMapObjects() {
        synchronized (mRegisteredMapModules) {
            final NMapControl mapControl = mMapControl;

            if (mapControl != null) {
                for (MapModule mapModule : mRegisteredMapModules) {
                    // The module is notified before its native objects are created, the reverse of
                    // the order used in pauseMapObjects.
                    mapModule.onAddedToMapControl();
                    final List<? extends NMapObject> nativeObjects = mapModule.createNativeObjects(mapControl);

                    if (nativeObjects != null) {
                        for (NMapObject mapObject : nativeObjects) {
                            mapControl.addMapObject(mapObject);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void connectMapControl(NMapControl control) {
        mMapControl = control;

        // Runs after the field is set so that resumeMapObjects finds the control.
        resumeMapObjects();
    }

    @Override
    public void disconnectMapControl(NMapControl control) {
        // Must run before the field is cleared, or pauseMapObjects would find no control and leave
        // the objects on it.
        pauseMapObjects();
        mMapControl = null;
    }

    public void addMapModule(MapModule module) {
        synchronized (mRegisteredMapModules) {
            // The module is notified and listed even with no control; its objects are created
            // later in resumeMapObjects once a control connects.
            module.onAddedToMapControl();
            mRegisteredMapModules.add(module);

            final NMapControl mapControl = mMapControl;
            if (mapControl != null) {
                final List<? extends NMapObject> mapObjects = module.createNativeObjects(mapControl);

                if (mapObjects != null) {
                    for (NMapObject mapObject : mapObjects) {
                        mapControl.addMapObject(mapObject);
                    }
                }
            }
        }
    }

    public void removeMapModule(MapModule module) {
        synchronized (mRegisteredMapModules) {
            module.onRemovedFromMapControl();
            // If the module was not registered, the list stays unchanged, but the notification and
            // the cleanup below still run.
            mRegisteredMapModules.remove(module);

            final NMapControl mapControl = mMapControl;
            if (mapControl != null) {
                final List<? extends NMapObject> nativeObjects = module.getNativeObjects();
                if (nativeObjects != null) {
                    for (NMapObject mapObject : nativeObjects) {
                        mapControl.removeMapObject(mapObject);
                    }
                }
                // Destruction happens only with a control connected; without one, the objects were
                // either never created or already destroyed by pauseMapObjects.
                module.destroyNativeObjects(mapControl);
            }
        }
    }

}
