package cz.obrirel.libmapy.mapmodule.image;

import android.graphics.Bitmap;

import cz.obrirel.libmapy.core.jni.mapobject.ArrowMapping;
import cz.obrirel.libmapy.core.jni.mapobject.FrameDescriptor;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.mapmodule.image.ImageModule.HAlign;
import cz.obrirel.libmapy.mapmodule.image.ImageModule.State;
import cz.obrirel.libmapy.mapmodule.image.ImageModule.VAlign;

import java.util.LinkedList;

/**
 * Class represents a general source of data for new viewport item. To use
 * Object with {@link ImageModule}
 */
public abstract class AbstractTextureSource {

	/**
	 * Modules currently showing this source; notifyBitmapChanged pushes to each one. A module
	 * connected twice is notified twice and needs two disconnects, because LinkedList.remove drops
	 * only one occurrence.
	 */
	private LinkedList<ImageModule> mLinkedImageModules = new LinkedList<>();

	private VAlign mVAlign = VAlign.Center;
	private HAlign mHAlign = HAlign.Center;

	private State mState = State.Normal;

	private float mOffsetX;
	private float mOffsetY;

	/**
	 * True between bindTexture and unbindTexture; setState checks it before calling
	 * onStateChanged.
	 */
	private boolean mBinded = false;

	/** inform the texture source, that texture will be used in viewport */
	void bindTexture() {
		this.mBinded = true;
		onTextureBind();
	}

	/**
	 * Entry point for image module, for marking in which image module is
	 * the source used
	 * 
	 * @param item
	 */
	synchronized void connectImageModule(ImageModule item) {
		mLinkedImageModules.add(item);
	}
	synchronized void disconnectImageModule(ImageModule item) {
		mLinkedImageModules.remove(item);
	}

	/**
	 * 
	 * @return horizontal alignment of texture
	 */
	public HAlign getHorizontalAlign(){
		return this.mHAlign;
	}

	/**
	 * get the horizontal offset of the image
	 * 
	 * @return the horizontal offset of the image in pixels
	 */
	public float getOffsetX() {
		return this.mOffsetX;
	}

	/**
	 * get the vertical offset of the image
	 * 
	 * @return the vertical offset of the image in pixels
	 */
	public float getOffsetY() {
		return this.mOffsetY;
	}

	/** Get Orientation of texture object */
	public NTexturedObject.OrientationMode getOrientationMode() {
		return NTexturedObject.OrientationMode.ToUser;
	}

	/** get SizeMode of texture object */
	public NTexturedObject.SizeMode getSizeMode() {
		return NTexturedObject.SizeMode.PixelSize;
	}

	/**
	 * Scale of texture image
	 * @return scale factor
	 */
	abstract public float getDensityScale();

	/**
	 * 
	 * @return state of texture image
	 */
	public State getState() {
		return this.mState;
	}

	/**
	 * Method return texture object to be used as ImageModule image source
	 * 
	 * @return texture source object
	 */
	abstract public NTexture getTexture();

	/**
	 * Return frame description
	 * 
	 * @return frame description, or <b>null</b> if the texture has none
	 */
	public TextureFrame getTextureFrame() {
		// With no frame, ImageModule creates the native object with a null frame descriptor and a
		// null arrow mapping.
		return null;
	}

	/**
	 * @return vertical aligment of texture
	 */
	public VAlign getVerticalAlign() {
		return this.mVAlign;
	}

	/**
	 * Get if, as source texture will be updated with getTexture after
	 * StateChange
	 * 
	 * @return true if the texture should be obtained again after a state change
	 */
	public boolean updateTextureOnStateChange() {
		// When true, ImageModule.setState calls getTexture again and reapplies the offset after a
		// real state change. False keeps the current texture.
		return false;
	}

	/**
	 * Holds the same lock as connect and disconnect, so the list cannot change while it is being
	 * iterated.
	 */
	public synchronized void notifyBitmapChanged(Bitmap bitmap) {
		for (ImageModule image : mLinkedImageModules)
			image.onBitmapSourceChanged(bitmap);
	}

	protected void onStateChanged(State newState) {

	}

	/** inform the texture source, that texture will be used in viewport */
	public void onTextureBind() {

	}

	/**
	 * inform the texture source, that texture won't be used in viewport anymore
	 */

	public void onTextureUnbind() {

	}

	/**
	 * Set alignment of texture for ImageModule
	 * 
	 * @param horizontalAlign
	 * @param verticalAlign
	 */
	public void setAlignment(HAlign horizontalAlign, VAlign verticalAlign) {
		this.mHAlign = horizontalAlign;
		this.mVAlign = verticalAlign;
	}

	/**
	 * Set custom pixel offset. Applies to image objects with pixel size mode
	 * only.
	 * 
	 * @param offX
	 *            horizontal offset of image
	 * @param offY
	 *            vertical offset of image
	 */
	public void setOffset(float offX, float offY) {
		// An explicit offset switches both axes to Custom, because ImageModule ignores the stored
		// offsets under any other alignment. A later setAlignment call overrides this again.
		this.mVAlign = VAlign.Custom;
		this.mHAlign = HAlign.Custom;

		this.mOffsetX = offX;
		this.mOffsetY = offY;
	}

	/**
	 * Set state of texture source
	 * 
	 * @param newState
	 *            new state of texture source
	 */
	public void setState(State newState) {

		State oldState = this.mState;
		this.mState = newState;

		// onStateChanged fires only while bound and only on a real change. A state set while
		// unbound is kept but never reported, and bindTexture does not report it later.
		if (mBinded && oldState != newState)
			onStateChanged(newState);
	}

	void unbindTexture() {
		this.mBinded = false;
		this.onTextureUnbind();
	}

	public static class TextureFrame {

    public final FrameDescriptor frameDescriptor;
    public final ArrowMapping arrowMapping;

    public TextureFrame(FrameDescriptor frameDescriptor, ArrowMapping arrowMapping) {
      this.frameDescriptor = frameDescriptor;
      this.arrowMapping = arrowMapping;
    }

    /**
     * Frees the native memory of both parts, so both must be non-null, and the frame must not be
     * used afterwards.
     */
    public void release() {
      frameDescriptor.deallocate();
      arrowMapping.deallocate();
    }
  }
}
