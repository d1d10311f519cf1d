package cz.obrirel.libmapy.mapmodule.image;

import android.content.Context;

import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.util.ReferenceCache;

/**
 * consumer of Resource identificator to obtain and unobtain texture object
 * resources
 * <P>
 * <B>Example:</B>
 * 
 * <pre>
 * {@code
 * mImage = new ResourceTextureSource(this, R.drawable.location_user_gps, "id-user-image");
 * mImageModule = new ImageModule(mImage);
 * }
 * </pre>
 * 
 * 
 * @see ReferenceCache
 * @see AbstractTextureSource
 */
public class ResourceTextureSource extends AbstractTextureSource
		implements ReferenceCache.CacheItemCreator<NTexture> {

	/**
	 * Shared by all instances and keyed by resource id. Sources with the same resource therefore
	 * share one NTexture, created with the context and tag of whichever source asked first.
	 */
	private static final ReferenceCache<NTexture> sCache = new ReferenceCache<>();

	private Context mContext;
	private int mResId;
	private float mDensityScale;

	// orientation mode reported to image modules
	private NTexturedObject.OrientationMode mOrientationMode = NTexturedObject.OrientationMode.ToUser;

	private String mTag;

	public ResourceTextureSource(Context context, int resourceId,
			String tag) {

		this.mContext = context;
		this.mResId = resourceId;
		// Display density is read once at construction, for example 2.0 on a 320 dpi screen.
		this.mDensityScale = context.getResources().getDisplayMetrics().density;
		this.mTag = tag;
	}

	@Override
	public float getDensityScale() {
		return this.mDensityScale;
	}

	@Override
	public NTexturedObject.OrientationMode getOrientationMode() {
		return this.mOrientationMode;
	}

	@Override
	public NTexture getTexture() {
		// Each call obtains a cache reference, and onTextureUnbind releases one.
		return sCache.obtain("res_" + this.mResId, this);
	}

	@Override
	public void onTextureUnbind() {
		// decrement cache reference count
		sCache.release("res_" + this.mResId, this);
	}

	public void setOrientationMode(NTexturedObject.OrientationMode mode) {
		this.mOrientationMode = mode;
	}

	@Override
	public NTexture createItem(String key) {
		return new NTexture(this.mContext, this.mResId, this.mTag);
	}

	@Override
	public void deleteItem(NTexture resource) {
		// Called by the cache when it drops the texture, and frees its native memory.
		resource.deallocate();
	}
}
