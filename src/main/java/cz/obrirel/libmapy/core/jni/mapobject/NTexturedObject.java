/*
 * Wraps a native textured map object whose image comes from an Android Bitmap, a decoded resource
 * or an NTexture. It is drawn with a size mode and an orientation mode and placed by latitude and
 * longitude. Each constructor allocates the native object first and only then registers this
 * object as its own click listener. The two convenience constructors delegate, defaulting to pixel
 * sizing oriented to the user. Appearance and collision behaviour are then adjusted through native
 * setters.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.obrirel.libmapy.core.jni.resource.NTexture;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Name("MapControl::Android::TexturedMapObject")
@Platform(include="Android/MapControl/MapObject/TexturedMapObject.h", library="mapcontrol_jni",
    not="android/graphics/Bitmap")
public class NTexturedObject extends NMapObject {
    /**
     * The mode is passed to native code as its ordinal, with ToUser as 0 and ToMap as 1.
     * Reordering the constants would change the values native code receives.
     */
    public enum OrientationMode {
        ToUser,
        ToMap
    }

    /**
     * The ordinal is also used here, with PixelSize as 0 and MapSize as 1.
     */
    public enum SizeMode {
        PixelSize,
        MapSize
    }

    public NTexturedObject(Bitmap bitmap, SizeMode mode, OrientationMode omode, float density) {
        // A null mode or omode throws NullPointerException on ordinal before any native
        // allocation.
        allocate(bitmap, mode.ordinal(), omode.ordinal(), density);

        this.setOnClickListener(this);
    }

    public NTexturedObject(NTexture texture, SizeMode mode, OrientationMode omode,
                           float density, FrameDescriptor clipBuffer, ArrowMapping clipScale) {
        // The frame descriptor and arrow mapping go to the six-argument native allocate together
        // with the texture.
        allocate(texture, mode.ordinal(), omode.ordinal(), density, clipBuffer, clipScale);

        this.setOnClickListener(this);
    }

    public NTexturedObject(Bitmap bmp, float density) {
        this(bmp, SizeMode.PixelSize, OrientationMode.ToUser, density);
    }

    /**
     * The density comes from the display metrics instead of from the caller. A resource that fails
     * to decode yields a null bitmap, which is passed on to native allocate as is.
     */
    public NTexturedObject(Context ctx, int bitmapResId, SizeMode mode, OrientationMode omode) {
        Resources res = ctx.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, bitmapResId);
        allocate(bitmap, mode.ordinal(), omode.ordinal(), res.getDisplayMetrics().density);

        this.setOnClickListener(this);
    }

    public NTexturedObject(Context ctx, int bitmapResId) {
        this(ctx, bitmapResId, SizeMode.PixelSize, OrientationMode.ToUser);
    }

    /**
     * The bitmap is declared as Object, so native code receives the Java Bitmap as a plain object
     * reference.
     */
    private native void allocate(Object bitmap, int mode, int omode, float density);

    private native void allocate(NTexture texture, int mode, int omode, float density);

    private native void allocate(NTexture texture, int mode, int omode, float density,
                                 FrameDescriptor clipBuffer, ArrowMapping clipScale);

    public native void setBitmap(Object bitmap);

    public native void setOffset(float x, float y);

    public native void setAngle(float angle);

    public native void setScale(float scale);

    public native float getScale();

    public native void setRotation(float rotation);

    public native void setSize(int w, int h);

    public native void setArrowAngle(float angle);

    public native void setPosition(double latitude, double longitude);

    public native int getWidth();

    public native int getHeight();

    /**
     * Passing the setup as a shared pointer lets the native object share ownership of the
     * CollisionSetup.
     */
    public native void setCollisionSetup(@SharedPtr CollisionSetup setup);

    public native void setTexture(NTexture texture);
}
