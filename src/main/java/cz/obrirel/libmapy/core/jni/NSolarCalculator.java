/*
 * Static binding to a native solar calculation that reports whether it is daylight at a given
 * latitude, longitude, time and elevation in meters.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Utils::CSolarCalculator")
@Platform(include = "Utils/CSolarCalculator.h", library = "mapcontrol_jni")
public class NSolarCalculator extends NPointer {

    public static native boolean isDayLight(double lat, double lon, long unixTime, double elevationInMeters);
}
