/*
 * Shows a set of IPoi objects on the map as textured images and routes clicks on those images back
 * to the POI. mPois is the lasting record of each POI's image id and order. Native textures and
 * images are created right away when isNativeObjectRegisterAvailable() is true, or else in
 * onCreateNativeObjects, which rebuilds them from mPois. They are released in
 * onDestroyNativeObject. Two maps link each POI and its image in both directions, so removePoi can
 * find the image and InternalImageClickListener can find the POI. An image id must be registered
 * before a POI using it gets a native image, or createPoiImage throws NoImageWithIdException.
 */
package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import cz.obrirel.libmapy.MapController;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.poi.IPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Module to show and manage group of POIs (points of interests) represented with images.
 * Use methods addPoi(IPoi, int), addPoi(IPoi, int, int), setPoiOrder(), removePoi() to create
 * the group.
 * Register images to use with registerImage() before you add POI to group.
 * </p>
 * Every POI has these properties:
 * <ul>
 * <li>position - read from Poi itself</li>
 * <li>imageId, that defines image to use for POI</li>
 * <li>ordering(optional), that defines order of POI in group</li>
 * </ul>
 */
public class PoiImageGroupModule extends MapModule {
    /**
     * The base draw order used until setOrder changes it; each image gets this base plus its own
     * POI order.
     */
    public static final short DEFAULT_ORDER = 31767;

    /**
     * Kept through onDestroyNativeObject, so it is the source from which onCreateNativeObjects
     * rebuilds all images.
     */
    private HashMap<IPoi, PoiInfo> mPois = new HashMap<>();
    private Context mContext;
    private MapController mMapController;
    /**
     * Keyed by the caller's image id; each holder's texture is null until createTexture runs.
     */
    private SparseArray<TextureHolder> mTextures = new SparseArray<>();
    /**
     * This map and the next hold entries only while native images exist; clear and
     * onDestroyNativeObject empty both.
     */
    private HashMap<NTexturedObject, IPoi> mImagePoiMapping = new HashMap<>();
    private HashMap<IPoi, NTexturedObject> mPoiImageMapping = new HashMap<>();
    /**
     * Screen density passed to each NTexturedObject together with the PixelSize mode.
     */
    private float mDensityScale;
    private short mOrder = DEFAULT_ORDER;
    private InternalImageClickListener mInternalImageClickListener = new InternalImageClickListener();
    private OnPoiClickListener mOnPoiClickListener;

    public PoiImageGroupModule(Context context) {
        mContext = context;
        mDensityScale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Registering the same imageId again replaces the holder. The texture is built now only if
     * native objects can be registered; otherwise onCreateNativeObjects builds it later.
     */
    public void registerImage(int imageId, int resId, float leftOffset, float topOffset) {
        TextureHolder textureHolder = new TextureHolder(resId, leftOffset, topOffset);
        mTextures.put(imageId, textureHolder);
        if (isNativeObjectRegisterAvailable()) {
            textureHolder.createTexture(mContext);
        }
    }

    public NTexturedObject addPoi(IPoi poi, int imageId) {
        // The default order is the current POI count, so POIs added in sequence get 0, 1, 2 and so
        // on. After a removal two POIs can share an order: add A (0) and B (1), remove A, and the
        // next POI also gets 1.
        return addPoi(poi, imageId, mPois.size());
    }

    /**
     * Add POI to group with defined order
     *
     * @param poi   POI to add
     * @param imageId   texture id of image associated with POI
     * @param order     order of POI in group
     */
    public NTexturedObject addPoi(IPoi poi, int imageId, int order) {
        // Removing first means that adding a POI already in the group replaces its old image
        // instead of leaving a second native object for it.
        removePoi(poi);
        mPois.put(poi, new PoiInfo(imageId, order));

        if (isNativeObjectRegisterAvailable()) {
            NTexturedObject object = createPoiImage(poi, imageId, order);
            mMapController.addNativeObject(object);
            return object;
        }

        // Returns null when native objects cannot be registered yet; the image is built later in
        // onCreateNativeObjects from the stored PoiInfo.
        return null;
    }

    /**
     * Shared by addPoi and onCreateNativeObjects. It records the new image in both mappings but
     * does not add it to the map controller itself.
     */
    private NTexturedObject createPoiImage(IPoi poi, int imageId, int order) {
        TextureHolder t = mTextures.get(imageId);

        if (t == null) {
            throw new NoImageWithIdException(imageId, poi);
        }

        NTexturedObject image = new NTexturedObject(t.texture, NTexturedObject.SizeMode.PixelSize,
                NTexturedObject.OrientationMode.ToUser, mDensityScale);
        image.setOffset(t.leftOffset, t.topOffset);
        // The sum is cast to short: the default base 31767 plus 5 gives 31772, but plus 1001 gives
        // 32768, which wraps to -32768.
        image.setOrder((short) (mOrder + order));
        // The position is read once here; a later change to the POI's location shows only after
        // the image is recreated.
        image.setPosition(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());

        image.setOnNativeObjectClickListener(mInternalImageClickListener);

        mImagePoiMapping.put(image, poi);
        mPoiImageMapping.put(poi, image);

        return image;
    }

    public void removePoi(IPoi poi) {
        // POIs that are not in the group are ignored.
        if (!mPois.containsKey(poi)) return;

        mPois.remove(poi);

        if (isNativeObjectRegisterAvailable()) {
            NTexturedObject image = mPoiImageMapping.get(poi);
            mPoiImageMapping.remove(poi);
            mImagePoiMapping.remove(image);

            // The image is taken off the map first, and then its native resources are destroyed.
            mMapController.removeNativeObject(image);
            image.destroy();
        }
    }

    public void clear() {
        if (isNativeObjectRegisterAvailable()) {
            // Iterates over images rather than POIs, so only POIs that currently have a native
            // image are touched on the native side.
            for (NTexturedObject image : mImagePoiMapping.keySet()) {
                mMapController.removeNativeObject(image);
                image.destroy();
            }
        }

        mPois.clear();
        mPoiImageMapping.clear();
        mImagePoiMapping.clear();
    }

    public int getPoiCount() {
        return mPois.size();
    }

    public void setPoiOrder(IPoi poi, int newOrder) {
        PoiInfo p = mPois.get(poi);

        if (p == null) return;

        // Storing the new order keeps it for images recreated later; an existing image is also
        // updated immediately, using the current base.
        p.order = newOrder;

        NTexturedObject image = mPoiImageMapping.get(poi);

        if (image != null) {
            image.setOrder((short) (mOrder + newOrder));
        }
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        int n = mTextures.size();

        // Textures are created first because createPoiImage reads t.texture.
        for (int i = 0; i < n; i++) {
            TextureHolder t = mTextures.valueAt(i);
            t.createTexture(mContext);
        }

        List<NTexturedObject> objects = new ArrayList<>(mPois.size());

        // HashMap iteration order is unspecified; stacking comes from each image's order value,
        // not from its position in the list.
        for (IPoi poi : mPois.keySet()) {
            PoiInfo p = mPois.get(poi);
            objects.add(createPoiImage(poi, p.imageId, p.order));
        }

        return objects;
    }

    @Override
    public void onDestroyNativeObject(NMapControl mapControl) {
        // POI data in mPois is kept so the group can be rebuilt; only native images and textures
        // are released.
        for (NTexturedObject image : mImagePoiMapping.keySet()) {
            image.destroy();
        }

        mImagePoiMapping.clear();
        mPoiImageMapping.clear();

        int n = mTextures.size();

        for (int i = 0; i < n; i++) {
            TextureHolder t = mTextures.valueAt(i);
            t.destroyTexture();
        }
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        // Returns a copy, so callers cannot change the mapping's key set through it.
        return new LinkedList<>(mImagePoiMapping.keySet());
    }

    public NTexturedObject getNativeObject(IPoi poi) {
        return mPoiImageMapping.get(poi);
    }

    @Override
    public void onAddedToMapControl(MapController mapController) {
        // addPoi, removePoi and clear use mMapController to add and remove images at runtime; it
        // is null after onRemovedFromMapControl.
        mMapController = mapController;
    }

    @Override
    public void onRemovedFromMapControl(MapController mapController) {
        mMapController = null;
    }

    @Override
    public void setOrder(short order) {
        // Only images created or reordered afterwards use the new base; existing images keep their
        // current order.
        mOrder = order;
    }

    public ArrayList<IPoi> getPois() {
        // A snapshot copy; later changes to the group do not affect it.
        ArrayList<IPoi> result = new ArrayList<>(mPois.size());
        result.addAll(mPois.keySet());

        return result;
    }

    /**
     * Sets listener which notifies of click event on any POI in group
     *
     * @param listener OnPoiClickListener
     */
    public void setOnPoiClickListener(OnPoiClickListener listener) {
        mOnPoiClickListener = listener;
    }

    @Override
    public void setOnMapModuleClickListener(OnMapModuleClickListener onMapModuleClickListener) {
        // Always throws; clicks are reported for each POI through setOnPoiClickListener instead.
        throw new RuntimeException("PoiImageGroupObject doesn't support onMapObjectClickListener. Use setOnPoiClickListener instead.");
    }

    @Override
    public boolean isClickable() {
        // Click listener is set directly to the NTexturedObject created for each POI
        return false;
    }

    public static class NoImageWithIdException extends RuntimeException {

        public NoImageWithIdException(int imageId, IPoi poi) {
            super("There is no image with id " + imageId + " for poi " + poi.toString());
        }
    }

    /**
     * Click listener for POIs in group
     */
    public interface OnPoiClickListener {
        /**
         * Called upon single click of POI
         *
         * @param poi POI that was clicked
         * @return true if click was consumed, otherwise false
         */
        boolean onPoiClick(IPoi poi);

        /**
         * Called upon when user does long click on POI
         *
         * @param poi POI that was clicked
         * @return true if click was consumed, otherwise false
         */
        boolean onPoiLongClick(IPoi poi);
    }

    /**
     * Maps a clicked native object back to its POI through mImagePoiMapping. When no listener is
     * set it returns false, meaning the click is not consumed.
     */
    private class InternalImageClickListener implements NMapObject.OnNativeObjectClickListener {

        @Override
        public boolean onClick(NMapObject nMapObject, double v, double v1) {
            if (mOnPoiClickListener != null) {
                IPoi poi = mImagePoiMapping.get(nMapObject);
                return mOnPoiClickListener.onPoiClick(poi);
            }

            return false;
        }

        @Override
        public boolean onLongClick(NMapObject nMapObject, double v, double v1) {
            if (mOnPoiClickListener != null) {
                IPoi poi = mImagePoiMapping.get(nMapObject);
                return mOnPoiClickListener.onPoiLongClick(poi);
            }

            return false;
        }
    }

    private static class TextureHolder {

        public final int imageResId;
        public final float leftOffset;
        public final float topOffset;

        public NTexture texture;

        private TextureHolder(int imageResId, float leftOffset, float topOffset) {
            this.imageResId = imageResId;
            this.leftOffset = leftOffset;
            this.topOffset = topOffset;
        }

        public void destroyTexture() {
            if (texture != null) {
                texture.destroy();
                texture = null;
            }
        }

        /**
         * Decodes the bitmap from resources and wraps it in a new NTexture on every call.
         */
        public void createTexture(Context c) {
            texture = new NTexture(BitmapFactory.decodeResource(c.getResources(), this.imageResId));
        }
    }

    private static class PoiInfo {
        public final int imageId;
        /**
         * Mutable so setPoiOrder can change it; imageId stays fixed while the POI is in the group.
         */
        public int order;

        private PoiInfo(int imageId, int order) {
            this.imageId = imageId;
            this.order = order;
        }
    }
}
