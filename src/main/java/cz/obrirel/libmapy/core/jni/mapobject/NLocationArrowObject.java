/*
 * Java side of a native location-arrow map object, bound through JavaCPP. The constructor
 * allocates the native object first, because setTexture then calls native setters on it.
 * setTexture builds the arrow and icon textures with LocationArrowHelper and hands their sizes to
 * those setters. The position and obstacle methods pass their arguments straight to native code.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import android.content.Context;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::LocationArrowObject")
@Platform(
	include = "Android/MapControl/MapObject/LocationArrowObject.h",
	library = "mapcontrol_jni"
)
public class NLocationArrowObject extends NMapObject {

	public NLocationArrowObject(Context context, int iconId, int circleWidth, float circleOpacity) {
		super();
		allocate();
		// This call must come after allocate(), because it reaches the native setArrow and
		// setArrowIcon on the allocated object.
		setTexture(context, iconId, circleWidth, circleOpacity);
		setOnClickListener(this);
	}

	public void setTexture(Object context, int iconId, int circleWidth, float circleOpacity) {
		LocationArrowHelper.ArrowTexture arrowTexture = LocationArrowHelper.prepareTexture(context, iconId, circleWidth);
		this.setArrow(arrowTexture.arrowTexture, arrowTexture.arrowWidth, arrowTexture.arrowHeight);
		this.setArrowIcon(arrowTexture.arrowIcon, arrowTexture.arrowMarkWidth, arrowTexture.arrowMarkHeight, circleOpacity);
	}

	private native void allocate();
	private native void setArrow(Object context, float pixelWidth, float pixelHeight);
	private native void setArrowIcon(Object context, float pixelWidth, float pixelHeight, float circleOpacity);

	public native void setPosition(double latDegrees, double lonDegrees);
	public native void addObstacle(float pixelXY, float pixelYX);
	public native void clearObstacles();
	public native void applyObstacles();

}
