package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.obrirel.libmapy.MapController;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Module displays World Coordinates Image on the map in desired position.
 */
public class ImageModule extends MapModule {
    /**
     * Position, offsets, order and alignment are cached here so onCreateNativeObjects can apply
     * them to each new native object. The setters forward to the native object only while it
     * exists.
     */
    private double mLat, mLon;
    private float mOffsetX, mOffsetY;
    /**
     * Center by default, so a new module's image is centered on its position.
     */
    private VAlign mVAlign = VAlign.Center;
    private HAlign mHAlign = HAlign.Center;
    /**
     * User defined implementation of BitmapSource.
     */
    private IBitmapSource mBitmapSource;
    /**
     * Defaults to 0 until setOrder is called.
     */
    private short mOrder;
    private NTexturedObject.SizeMode mSizeMode;
    private NTexturedObject.OrientationMode mOrientationMode;

    /**
     * Create image module with desired image resource. Supplied {@link NTexturedObject.SizeMode} and {@link
     * NTexturedObject.OrientationMode} specify logic of transformations applied to the image when
     * a map view is changing.
     *
     * @param context           Context of the image (necessary for getting resources).
     * @param imageResId        Image resource Id from the <code>R</code>.
     * @param sizeMode          Specify {@link NTexturedObject.SizeMode}
     * @param orientationMode   Specify {@link NTexturedObject.OrientationMode}
     */
    public ImageModule(Context context, int imageResId, NTexturedObject.SizeMode sizeMode, NTexturedObject.OrientationMode orientationMode) {
        mBitmapSource = new ResourceBitmapSource(context, imageResId);
        mSizeMode = sizeMode;
        mOrientationMode = orientationMode;
    }

    /**
     * Create image module with special {@link IBitmapSource} to fill the image with the {@link
     * Bitmap}. Supplied {@link NTexturedObject.SizeMode} and {@link NTexturedObject.OrientationMode}
     * specify logic of transformations applied to the image when a map view is changing.
     *
     * @param bitmapSource      User defined implementation of {@link IBitmapSource}.
     * @param sizeMode          Specify {@link NTexturedObject.SizeMode}
     * @param orientationMode   Specify {@link NTexturedObject.OrientationMode}
     */
    public ImageModule(ImageModule.IBitmapSource bitmapSource, NTexturedObject.SizeMode sizeMode, NTexturedObject.OrientationMode orientationMode) {
        mBitmapSource = bitmapSource;
        mSizeMode = sizeMode;
        mOrientationMode = orientationMode;
    }

    /**
     * Create image module with desired image resource, using {@link NTexturedObject.SizeMode#PixelSize}
     * and {@link NTexturedObject.OrientationMode#ToUser}.
     *
     * @param context       Context of the image (necessary for getting resources).
     * @param imageResId    Image resource Id from the <code>R</code>.
     */
    public ImageModule(Context context, int imageResId) {
        this(context, imageResId, NTexturedObject.SizeMode.PixelSize, NTexturedObject.OrientationMode.ToUser);
    }

    @Override
    public void onAddedToMapControl(MapController mapControl) {
    }

    @Override
    public void onRemovedFromMapControl(MapController mapControl) {
    }

    /**
     * This order is used while rendering the module objects. Objects with higher order value will
     * be drawn above the objects with lower order value.
     * @param order specify {@link NTexturedObject} object order
     */
    @Override
    public void setOrder(short order) {
        mOrder = order;
        if (mTexturedObject != null)
            mTexturedObject.setOrder(order);
    }

    /**
     * {@link cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject} which displays this module on
     * the map.
     */
    private NTexturedObject mTexturedObject;

    @Override
    public List<? extends NMapObject> onCreateNativeObjects() {
        // The bitmap source is queried on every creation. ResourceBitmapSource decodes the
        // resource again each time.
        mTexturedObject = new NTexturedObject(mBitmapSource.getBitmap(), mSizeMode, mOrientationMode, mBitmapSource.getDensityScale());
        mTexturedObject.setPosition(mLat, mLon);
        mTexturedObject.setOrder(mOrder);
        // Must follow the assignment above, because applyOffset dereferences mTexturedObject and
        // reads its width and height.
        applyOffset();
        List<NMapObject> nativeMapObjects = new ArrayList<NMapObject>(1);
        nativeMapObjects.add(mTexturedObject);
        return nativeMapObjects;
    }

    @Override
    public void onDestroyNativeObject() {
        // The null check lets this run twice without error. Afterwards getWidth, getHeight and
        // getScale return 0.
        if (mTexturedObject != null) {
            mTexturedObject.destroy();
            mTexturedObject = null;
        }
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        // Returns null, not an empty list, when no native object exists.
        List<NMapObject> objects = null;
        if(mTexturedObject != null) {
            objects = new ArrayList<NMapObject>(1);
            objects.add(mTexturedObject);
        }
        return objects;
    }

    /**
     * Display the image in desired position on the map. If changed the image will be moved without
     * any animations.
     *
     * @param latitude      Latitude coordinate of the image position on the map.
     * @param longitude     Longitude coordinate of the image position on the map.
     */
    public void setPosition(double latitude, double longitude) {
        mLat = latitude;
        mLon = longitude;
        if (mTexturedObject != null)
            mTexturedObject.setPosition(latitude, longitude);
    }

    /**
     * Set the offset to the actual image size to move image pivot on desired place.
     *
     * @param offsetX   Horizontal offset.
     * @param offsetY   Vertical offset.
     */
    public void setOffset(float offsetX, float offsetY) {
        // Both alignments switch to Custom so applyOffset keeps these values instead of
        // recomputing them. A later setAlignment call replaces them.
        mVAlign = VAlign.Custom;
        mHAlign = HAlign.Custom;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        if (mTexturedObject != null) {
            applyOffset();
        }
    }

    /**
     * Get the actual image scaled bitmap width in pixels. Will return 0 if called before
     * onCreateNativeObject and after onDestroyNativeObject.
     *
     * @return Bitmap width in pixels.
     */
    public int getWidth() {
        return mTexturedObject!=null? mTexturedObject.getWidth() : 0;
    }

    /**
     * Get the actual image scaled bitmap height in pixels. Will return 0 if called before
     * onCreateNativeObject and after onDestroyNativeObject.
     *
     * @return Bitmap height in pixels.
     */
    public int getHeight() {
        return mTexturedObject!=null? mTexturedObject.getHeight() : 0;
    }

    /**
     * Get the applied scale of the image. Will return 0 if called before the
     * onCreateNativeObjects and after the onDestroyNativeObject.
     *
     * @return Bitmap scale.
     */
    public float getScale() {
        return mTexturedObject!=null? mTexturedObject.getScale() : 0f;
    }

    /**
     * Set one of the predefined alignments of the image. Alignment options are specified
     * horizontally by HAlign and vertically by VAlign.
     *
     * @param hAlign        Horizontal alignment.
     * @param vAlign        Vertical alignment.
     */
    public void setAlignment(HAlign hAlign, VAlign vAlign) {
        mHAlign = hAlign;
        mVAlign = vAlign;
        if (mTexturedObject != null) {
            applyOffset();
        }
    }

    /**
     * Precondition: mTexturedObject is non-null. For example, with a 64x32 image, Center gives
     * (32, 16), Left/Top gives (64, 32), and Right/Bottom gives 0. Computed values are stored in
     * mOffsetX and mOffsetY.
     */
    private void applyOffset() {
        switch (mHAlign) {
            case Left:
                mOffsetX = getWidth();
                break;
            case Right:
                mOffsetX = 0;
                break;
            case Center:
                // Integer division rounds odd sizes down, so a width of 65 gives 32.
                mOffsetX = getWidth()/2;
                break;
            case Custom:
                break;
        }
        switch (mVAlign) {
            case Top:
                mOffsetY = getHeight();
                break;
            case Bottom:
                mOffsetY = 0;
                break;
            case Center:
                mOffsetY = getHeight()/2;
                break;
            case Custom:
                break;

        }
        mTexturedObject.setOffset(mOffsetX, mOffsetY);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Set new bitmap to the module's {@link NTexturedObject}.
     *
     * @param bitmap Image bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        // Neither bitmap nor size is cached, so both are dropped when no native object exists, and
        // a recreated object uses the bitmap source again. Alignment offsets are not recomputed
        // here.
        if (mTexturedObject != null)
            mTexturedObject.setBitmap(bitmap);
    }

    /**
     * Resize image to the desired size.
     *
     * @param width     New width of the image.
     * @param height    New height of the image.
     */
    public void setSize(int width, int height) {
        if (mTexturedObject != null)
            mTexturedObject.setSize(width, height);
    }

    /**
     * Enumerator specifying horizontal alignment of the image.
     */
    public static enum HAlign {
        Custom,
        Left,
        Right,
        Center
    }

    /**
     * Enumerator specifying vertical alignment of the image.
     */
    public static enum VAlign {
        Custom,
        Top,
        Bottom,
        Center
    }

    /**
     * An {@link ImageModule} bitmap accessing interface. Custom implementations provide
     * flexibility in getting bitmaps from various sources i.e. from application resources, downloading
     * or modification on the fly.
     */
    public static interface IBitmapSource {

        /**
         * Should return a bitmap which will be displayed by the image module.
         *
         * @return Image bitmap.
         */
        public Bitmap getBitmap();

        /**
         * Should return a density scale of supplied bitmap.
         *
         * @return Density scale of bitmap.
         */
        public float getDensityScale();
    }

    /**
     * Implementation of {@link IBitmapSource} interface for accessing image bitmaps from the
     * application resources.
     */
    public static class ResourceBitmapSource implements ImageModule.IBitmapSource {
        private Context mContext;
        private int mResId;
        private float mDensityScale;

        public ResourceBitmapSource(Context context, int resId) {
            mContext = context;
            mResId = resId;
            // Density is read once at construction and reused for every decoded bitmap.
            mDensityScale = mContext.getResources().getDisplayMetrics().density;
        }

        @Override
        public Bitmap getBitmap() {
            Resources resources = mContext.getResources();
            return BitmapFactory.decodeResource(resources, mResId);
        }

        @Override
        public float getDensityScale() {
            return mDensityScale;
        }
    }
}
