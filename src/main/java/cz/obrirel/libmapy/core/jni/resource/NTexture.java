package cz.obrirel.libmapy.core.jni.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Texture for map objects, made by native code from an image in the assets or from a bitmap (a
 * drawable resource is decoded here). getTexturePointer gives the native texture it holds. The
 * project names no C++ class or header for it: @Name and the include below are assumed.
 */
@Name("MapControl::Android::CAndroidTexture")
@Platform(include = "Android/MapControl/Resource/CAndroidTexture.h", library = "mapcontrol_jni",
    not = "android/graphics/Bitmap")
public class NTexture extends NPointer {

    public NTexture(AssetManager assetManager, String assetName) {
        allocate(assetManager, assetName);
    }

    /**
     * The tag names the texture for the native side (e.g. in its logs).
     */
    public NTexture(Context context, int resId, String tag) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        allocate(bitmap, tag);
    }

    @Raw(withEnv = true)
    private native void allocate(AssetManager assetManager, @StdString String assetName);

    private native void allocate(Object bitmap, @StdString String tag);

    public native TexturePointer getTexturePointer();
}
