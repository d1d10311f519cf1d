package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;

import java.util.List;

/**
 * Class for defining feature which add more functionality to {@link MapControl}.
 */
public abstract class MapModule {

    /**
     * Starts true in the constructor and outlives create/destroy cycles, so objects created later
     * are disabled to match it.
     */
    private boolean mEnabled;

    /**
     * True only between the start of createNativeObjects and the start of destroyNativeObjects;
     * enable and disable call getNativeObjects only while it is true.
     */
    private boolean mNativeObjectRegisterAvailable;

    /**
     * Optional tag, which can be used to identificate this module.
     */
    private Object mTag;

    protected OnMapModuleClickListener mOnMapModuleClickListener;

    /**
     * Reads the module listener at click time, so a listener set after creation still gets clicks;
     * without one, clicks report false (not handled).
     */
    protected class InternalClickListener implements NMapObject.OnNativeObjectClickListener {
        @Override
        public boolean onLongClick(NMapObject nativeObject, double x, double y) {
            if(mOnMapModuleClickListener != null) {
                return mOnMapModuleClickListener.onLongClick(MapModule.this, x, y);
            }
            return false;
        }

        @Override
        public boolean onClick(NMapObject nativeObject, double x, double y) {
            if(mOnMapModuleClickListener != null) {
                return mOnMapModuleClickListener.onClick(MapModule.this, x, y);
            }
            return false;
        }
    }

    public interface OnMapModuleClickListener {
        /**
         * This method will be called, if long click was happen to this module
         *
         * @param mapModule module where click listener was attached
         * @param mapX X coordinate of clicked place
         * @param mapY Y coordinate of clicked place
         * @return {@code} true if you processed the press
         */
        boolean onLongClick(MapModule mapModule, double mapX, double mapY);

        /**
        * This method will be called, if click was happen to this module
        *
        * @param mapModule module where click listener was attached
        * @param mapX X coordinate of clicked place
        * @param mapY Y coordinate of clicked place
        * @return {@code} true if you processed the press
        */
        boolean onClick(MapModule mapModule, double mapX, double mapY);

    }

    public MapModule() {
        mEnabled = true;
    }

    /**
     *
     * @param mapControl current placed mapControl
     * @return returns list with drawed nativeobjects
     */
    public final List<? extends NMapObject> createNativeObjects(NMapControl mapControl) {
        // Set before the subclass callback, so enable or disable called from inside
        // onCreateNativeObjects already reach the objects.
        mNativeObjectRegisterAvailable = true;
        List<? extends NMapObject> nativeObjects = onCreateNativeObjects(mapControl);
        // A disable before creation only cleared the flag, so freshly created objects are switched
        // off here to match it.
        if(!mEnabled && nativeObjects != null) {
            for(NMapObject nativeObject : nativeObjects) {
                nativeObject.disable();
            }
        }
        // One listener instance is shared by all objects; it passes this module rather than the
        // clicked native object.
        if(nativeObjects != null && isClickable()) {
            NMapObject.OnNativeObjectClickListener clickListener = new InternalClickListener();
            for(NMapObject nativeObject : nativeObjects) {
                nativeObject.setOnNativeObjectClickListener(clickListener);
            }
        }
        return nativeObjects;
    }

    /**
     *
     * @param mapControl current placed mapControl
     * @return returns list with drawed nativeobjects
     */
    public abstract List<? extends NMapObject> onCreateNativeObjects(NMapControl mapControl);

    /**
     * Destroys native objects of this module.
     *
     * @param mapControl current placed mapControl
     */
    public final void destroyNativeObjects(NMapControl mapControl) {
        // Cleared before the subclass destroys its objects, so enable or disable from then on only
        // change the flag.
        mNativeObjectRegisterAvailable = false;
        onDestroyNativeObject(mapControl);
    }

    /**
     * Destroys native objects created by this module.
     *
     * @param mapControl current placed mapControl
     */
    public abstract void onDestroyNativeObject(NMapControl mapControl);

    /**
     * Call immediately after this module was added to {@link MapControl} object.
     */
    public void onAddedToMapControl() {

    }

    /**
     * Call immediately before this module is removed from {@link MapControl} object.
     */
    public void onRemovedFromMapControl() {

    }

    /**
     *
     * @return list of currently drawed nativeObjects
     */
    public abstract List<? extends NMapObject> getNativeObjects();

    /**
     * Disables module
     */
    public void disable() {
        mEnabled = false;
        if (mNativeObjectRegisterAvailable) {
            // While the flag is set, getNativeObjects must not return null; the list is iterated
            // without a check.
            List<? extends NMapObject> nativeObjects = getNativeObjects();
            for (NMapObject nativeObject : nativeObjects) {
                nativeObject.disable();
            }
        }
    }

    /**
     * Enables module
     */
    public void enable() {
        mEnabled = true;
        if (mNativeObjectRegisterAvailable) {
            List<? extends NMapObject> nativeObjects = getNativeObjects();
            for (NMapObject nativeObject : nativeObjects) {
                nativeObject.enable();
            }
        }
    }

    /**
     *
     * @return current tag
     */
    public Object getTag() {
        return mTag;
    }

    /**
     * Set new tag
     *
     * @param tag any object which you like to save like tag
     */
    public void setTag(Object tag) {
        // Null is rejected, so a null tag only means none was ever set.
        if(tag == null) {
            throw new RuntimeException("TAG IS NULL!");
        }
        mTag = tag;
    }

    /**
     *
     * @return if list of native object can be access
     */
    public boolean isNativeObjectRegisterAvailable() {
        return mNativeObjectRegisterAvailable;
    }

    public abstract void setOrder(short order);

    public abstract boolean isClickable();

    /**
     * Set on map module click listener for this module
     *
     * @param mapModuleClickListener listener notified about clicks on this module
     */
    public void setOnMapModuleClickListener(OnMapModuleClickListener mapModuleClickListener) {
        mOnMapModuleClickListener = mapModuleClickListener;
    }
}
