package cz.obrirel.libmapy.mapmodule.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.Keep;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.CollisionSetup;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.mapmodule.MapModule;

import java.util.ArrayList;
import java.util.List;

/**
 * MapModule wrapper to show image objects.
 * <p>
 * Modes:
 * <ul>
 * <li>GltSize, ToGlt - Image size and rotation will be set in ground
 * coordinates as seen from the top down view.</li>
 * <li>PixelSize, ToGlt - Image size is fixed in pixels and rotation is set in
 * ground coordinates for the whole image.</li>
 * <li>PixelSize, ToUser - Image size is fixed in pixels and rotation is set in
 * screen coordinates for the whole image.</li>
 * </ul>
 * <p>
 * Implementation of {@link MapModule}
 * 
 * <pre>
 * mImage = new ImageModule(mContext, icon, SizeMode.PixelSize, OrientationMode.ToUser, tag);
 * </pre>
 * 
 * 
 * @see NTexturedObject
 * 
 */
public class ImageModule extends MapModule {

	/**
	 * Horizontal align mode for the texture
	 * <p>
	 * Options are:
	 * <ul>
	 * <li>Center - to position center
	 * <li>Left - to position left from anchor point
	 * <li>Right - to position right from anchor point
	 * <li>Custom - to position offset from anchor point
	 * </ul>
	 * <p>
	 * <b> Default value for every texture source is Center </b>
	 * 
	 * 
	 * @see AbstractTextureSource#setAlignment(HAlign, VAlign)
	 */
	public static enum HAlign {
		/** show texture with offset from ImageModule anchor point */
		Custom,
		/** show texture with left aligned to ImageModule anchor point */
		Left,
		/** show texture with right aligned to ImageModule anchor point */
		Right,
		/** show texture centered on ImageModule anchor point */
		Center
	}

	public static final int NO_COLLISION = -1;

	/**
	 * Vertical align mode for the texture.
	 * 
	 * @see ImageModule.HAlign
	 * @see AbstractTextureSource#setAlignment(HAlign, VAlign)
	 */
	public static enum VAlign {
		Custom, Top, Bottom, Center
	}

	/**
	 * State of image in ImageModule
	 * <p>
	 * Predefined states are:
	 * <ul>
	 * <li>Normal
	 * <li>Highlight
	 * <li>Selected
	 * </ul>
	 * <p>
	 * <b> Initial state of ImageModule is Highlight </b>
	 * 
	 * @see ImageModule.HAlign
	 * @see ImageModule.VAlign
	 * 
	 */
	public static enum State {
		Normal, Highlight, Selected
	}

	private short mOrder = 0;
	private NTexturedObject mTexturedObject;
	private NTexturedObject.SizeMode mSizeMode;
	private NTexturedObject.OrientationMode mOrientationMode;
	private AbstractTextureSource mTextureSource;
	private double mLat, mLon;
	private float mRotation;
	private float mScale = 1.0f;
	/**
	 * Starts at Highlight while the source starts at Normal. The two match only after setState is
	 * called.
	 */
	private State mState = State.Highlight;
	/**
	 * NO_COLLISION or any negative value leaves the object without a collision setup.
	 */
	private int mCollisionOrder = NO_COLLISION;
	private CollisionSetup mCollisionSetup = null;
	/**
	 * NaN means the angle was never set, so the native default stays until setArrowAngle is
	 * called.
	 */
	private float mArrowAngle = Float.NaN;

	/**
	 * Method to apply alignment offset of source object to the image
	 */
	private void applyOffset() {
		// Alignment turns into an anchor offset. For a 40x30 texture: Center gives (20, 15), Left
		// gives x 40, Right gives x 0, Top gives y 30 and Bottom gives y 0. Integer division
		// truncates, so a width of 41 gives 20. Custom keeps the source's offsets unchanged.
		float off_x = this.mTextureSource.getOffsetX();
		float off_y = this.mTextureSource.getOffsetY();

		HAlign align_x = this.mTextureSource.getHorizontalAlign();
		VAlign align_y = this.mTextureSource.getVerticalAlign();

		// compute x offsets
		switch (align_x) {
		case Custom:
			break;
		case Left:
			off_x = this.getWidth();
			break;
		case Right:
			off_x = 0;
			break;
		// Any value not listed falls through to Center.
		default:
		case Center:
			off_x = this.getWidth() / 2;
		}

		// compute y offsets
		switch (align_y) {
		case Custom:
			break;
		case Top:
			off_y = this.getHeight();
			break;
		case Bottom:
			off_y = 0;
			break;
		default:
		case Center:
			off_y = this.getHeight() / 2;
		}

		this.mTexturedObject.setOffset(off_x, off_y);
	}

	/**
	 * Method to set current state in source object
	 */
	private void updateTextureState() {
		// Does nothing before native creation. onCreateNativeObjects later fetches the texture for
		// the current state.
		if (this.mTexturedObject != null
				&& (!this.mTexturedObject.isNull())) {
			this.mTexturedObject.setTexture(this.mTextureSource.getTexture());
			this.applyOffset();
		}
	}

	/**
	 * Image Module construction for image source
	 * 
	 * @param source
	 *            object, texture is loaded from
	 */
	public ImageModule(AbstractTextureSource source) {

		this.mTextureSource = source;
		// Modes come from the source here. The Context constructors take them as arguments and
		// ignore the source's modes.
		this.mSizeMode = source.getSizeMode();
		this.mOrientationMode = source.getOrientationMode();
	}

	public ImageModule(Context context, int icon, String tag) {
		this(context, icon, NTexturedObject.SizeMode.PixelSize, NTexturedObject.OrientationMode.ToUser, tag);
	}

	public ImageModule(Context context, int icon, NTexturedObject.SizeMode sizeMode,
			NTexturedObject.OrientationMode orientationMode, String tag) {
		this.mSizeMode = sizeMode;
		this.mOrientationMode = orientationMode;

		this.mTextureSource = new ResourceTextureSource(context, icon, tag);
	}

	/**
	 * Get height of image for correct offset application
	 * 
	 * @return pixel height of loaded texture
	 */
	public int getHeight() {
		if (this.mTexturedObject == null || this.mTexturedObject.isNull()) {
			return 0;
		}
		return this.mTexturedObject.getHeight();
	}

	@Override
	public List<? extends NMapObject> getNativeObjects() {
		if (this.mTexturedObject == null || this.mTexturedObject.isNull()) {
			// Returns null, not an empty list, while no native object exists.
			return null;
		}
		List<NTexturedObject> list = new ArrayList<NTexturedObject>(1);
		list.add(this.mTexturedObject);
		return list;
	}

	@Keep
	public float getScale() {
		return mScale;
	}

	/**
	 * Get width of image for correct offset application
	 * 
	 * @return pixel width of loaded texture
	 */
	public int getWidth() {
		if (this.mTexturedObject == null || this.mTexturedObject.isNull()) {
			return 0;
		}
		return this.mTexturedObject.getWidth();
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public void onAddedToMapControl() {
		// Ties the bitmap notifications to map control membership. onBitmapSourceChanged ignores
		// them while no native object exists.
		this.mTextureSource.connectImageModule(this);
	}

	void onBitmapSourceChanged(Bitmap bitmap) {
		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setBitmap(bitmap);
		}
	}

	@Override
	public List<? extends NMapObject> onCreateNativeObjects(
			NMapControl mapControl) {
		Log.i("ImageModule", "Creating module: " + this);

		NTexture texture = this.mTextureSource.getTexture();
		AbstractTextureSource.TextureFrame textureFrame = this.mTextureSource.getTextureFrame();

		this.mTexturedObject = new NTexturedObject(texture, mSizeMode,
				mOrientationMode, this.mTextureSource.getDensityScale(),
				textureFrame != null ? textureFrame.frameDescriptor : null,
				textureFrame != null ? textureFrame.arrowMapping : null);

		// Setters called before creation only store their values in fields. They are replayed here
		// because the setters forward only to an existing native object.
		this.mTexturedObject.setPosition(this.mLat, this.mLon);
		// apply order from ImageModule
		this.mTexturedObject.setOrder(this.mOrder);
		this.mTexturedObject.setRotation(this.mRotation);
		this.mTexturedObject.setScale(this.mScale);

		if (!Float.isNaN(mArrowAngle)) {
			this.mTexturedObject.setArrowAngle(mArrowAngle);
		}

		// inform the texture source, that texture was bound
		this.mTextureSource.bindTexture();
		// Runs only after the native object exists. Before that, getWidth and getHeight return 0,
		// and every alignment except Custom would collapse to (0, 0).
		this.applyOffset();

		List<NTexturedObject> list = new ArrayList<NTexturedObject>(1);
		list.add(this.mTexturedObject);

		// Read only here, so setCollisionOrder after creation has no effect until the object is
		// recreated.
		if (mCollisionOrder > -1) {
			mCollisionSetup = new CollisionSetup();
			mCollisionSetup.setCollisionOrder(mCollisionOrder);

			mTexturedObject.setCollisionSetup(mCollisionSetup);
		}

		return list;
	}

	@Override
	public void onDestroyNativeObject(NMapControl mapControl) {
		Log.i("ImageModule", "Destroying module: " + this);

		// inform texture source, that texture is no longer used
		this.mTextureSource.unbindTexture();

		// destroy native image instance
		if (this.mTexturedObject != null && !this.mTexturedObject.isNull()) {
			this.mTexturedObject.destroy();
			// Cleared so that later setters only store values for the next creation.
			this.mTexturedObject = null;
		}
		
		mCollisionSetup = null;
	}

	@Override
	public void onRemovedFromMapControl() {
		this.mTextureSource.disconnectImageModule(this);
	}

	void onTextureChanged(NTexture texture) {
		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setTexture(texture);
		}
	}

	public void setArrowAngle(float angle) {
		this.mArrowAngle = angle;

		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setArrowAngle(angle);
		}
	}
	
	public void setCollisionOrder(int order) {
		mCollisionOrder = order;
	}

	/**
	 * Set order of image in viewport.
	 * 
	 * @param order
	 *            order of image
	 */
	@Override
	public void setOrder(short order) {
		this.mOrder = order;

		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setOrder(order);
		}
	}

	/**
	 * Set new image position in viewport.
	 * 
	 * @param lat
	 *            latitude of updated image
	 * @param lon
	 *            longitude of updated image
	 */
	public void setPosition(final double lat, final double lon) {
		this.mLat = lat;
		this.mLon = lon;

		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setPosition(this.mLat, this.mLon);
		}
	}

	/**
	 * Set rotation of image in viewport.
	 * 
	 * @param rotation
	 *            Rotation degree
	 */
	public void setRotation(float rotation) {
		this.mRotation = rotation;

		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setRotation(rotation);
		}
	}

	/**
	 * Set scale of image inside viewport. E.g. value of 2.0f will increase size
	 * of image to double, value of 0.5f will reduce it into half.
	 */
	@Keep
	public void setScale(float scale) {
		this.mScale = scale;

		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setScale(scale);
		}
	}

	/**
	 * Set fixed size to image instance
	 * 
	 * @param width
	 *            width of image
	 * @param height
	 *            height of image
	 */
	public void setSize(int width, int height) {
		// The size is not stored, so a size set before creation is not replayed.
		if (this.mTexturedObject != null
				&& !this.mTexturedObject.isNull()) {
			this.mTexturedObject.setSize(width, height);
		}
	}

	/**
	 * Method for setting state of ImageModule.
	 * <p>
	 * The state is passed to the texture source, which may provide a new
	 * texture for it.
	 * 
	 * @param state
	 *            new state of the image
	 */
	public void setState(State state) {

		State oldState = this.mState;
		this.mState = state;

		// The source is updated before the texture is fetched, so getTexture sees the new state.
		// The source is told even when nothing changed; its own setState filters out repeats.
		this.mTextureSource.setState(this.mState);

		if (this.mState != oldState && this.mTextureSource.updateTextureOnStateChange())
			this.updateTextureState();
	}
}
