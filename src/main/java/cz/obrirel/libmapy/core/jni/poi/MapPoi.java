/*
 * JavaCPP view of a native POI object with read-only accessors: a long id, an x and y location as
 * doubles, four texts converted from std::string, and an icon source returned by value.
 */
package cz.obrirel.libmapy.core.jni.poi;

import cz.obrirel.libmapy.core.jni.image.NImageSource;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Platform(include = "Android/MapControl/Poi/CPoi.h", library = "mapcontrol_jni")
@Name("MapControl::Android::Poi::CPoi")
public class MapPoi extends Pointer {

    public native long getId();

    public native double getLocationX();

    public native double getLocationY();

    public native @StdString String getTitle();

    public native @StdString String getSubtitle();

    public native @StdString String getSubtitle2();

    public native @StdString String getNote();

    public native @ByVal NImageSource getIconSource();

}
