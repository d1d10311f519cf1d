/*
 * Decodes an encoded line string into a list of points using native code. The constructor
 * registers this object as the native callback target. decodeLine replaces the list and runs the
 * native decoder, and each onPointDecoded call appends one point, so getDecodedLine reflects the
 * latest decode.
 */
package cz.obrirel.mapapp.utils;

import cz.telsavan.location.AnuLocation;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapApp::Android::CLineDecoder")
@Platform(include = { "MapApplication/Android/Utils/CLineDecoder.h" }, library = "mapcontrol_jni")
public class LineDecoder extends Pointer {
    private ArrayList<Point> mLine = new ArrayList<Point>();

    public LineDecoder() {
        allocate(this);
    }

    public void onPointDecoded(double lat, double lon) {
        AnuLocation location = AnuLocation.createLocationFromWGS(lat, lon, 0);
        location.getMercatorX();
        location.getMercatorY();
        mLine.add(new Point(lat, lon));
    }

    public void decodeLine(String encodedLine) {
        // A fresh list rather than clear(), so a list returned by an earlier getDecodedLine stays
        // unchanged.
        mLine = new ArrayList<Point>();
        decode(encodedLine);
    }

    public ArrayList<Point> getDecodedLine() {
        return mLine;
    }

    private native void allocate(Object callback);

    private native void decode(String encodedLine);
}
