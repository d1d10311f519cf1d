/*
 * Wraps a native CDataCollection from the mapcontrol_jni library as a JavaCPP Pointer, so every
 * accessor runs in C++ against the object at this wrapper's address. The Java constructor creates
 * that object from a code, name, description and size; the presentable flag and the component
 * flags are changed afterwards through setters and read through the is and has methods.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CDataCollection
 * @see CDataCollection
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CDataCollection")
@Platform(include = "MapApplication/MapData/Catalogue/CDataCollection.h", library = "mapcontrol_jni")
public class NCollection extends Pointer {

    public NCollection(
            final String code,
            final String name,
            final String description,
            final long size
    ) {
        // allocate builds the C++ object and stores its address in this Pointer; every native
        // method below acts on that address.
        allocate(code, name, description, size);
    }

    @StdString
    public native String getCode();

    @StdString
    public native String getName();

    @StdString
    public native String getDescription();

    public native boolean isValid();

    public native long getSize();

    public native void setSize(long size);

    public native boolean isPresentable();

    public native void setPresentable(boolean presentable);

    public native boolean hasOfflineServices();

    public native boolean hasRegionSearchComponent();

    public native boolean hasPlacesComponent();

    public native boolean hasPoiDetailComponent();

    public native boolean hasPoiSearchComponent();

    // Sets four component flags in one call; hasRegionSearchComponent has no parameter here, so
    // this call does not set it.
    public native void setAvailableComponents(
            boolean hasOfflineServices,
            boolean hasPlaces,
            boolean hasPoiDetail,
            boolean hasPoiSearch
    );

    public native void allocate(
            final String code,
            final String name,
            final String description,
            final long size
    );
}
