/*
 * Holds the style and point list of one polyline and hands them to a native line object created in
 * onCreateNativeObjects. Afterwards only the draw order can be changed, through setOrder. The cap,
 * joint and layer choices reach the native side as enum ordinal numbers.
 */
package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NLineObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Module which draws a line with given width, color, outline, dash, cap and joint style
 */

public class LineModule extends MapModule {

    /**
     * The native object receives ordinal(), so reordering or inserting constants changes the
     * values sent; the same holds for LineJoint and Layer.
     */
    public enum LineCap {
        Butt, Round, Square
    }

    public enum LineJoint {
        Miter, Round, Bevel
    }

    public enum Layer {
        Map, Pois, UserObject
    }

    private Layer mLayer;

    private float mLineWidth;

    private int mLineColor;

    private String mLineDash;

    private float mOutlineWidth;

    private int mOutlineColor;

    private String mOutlineDash;

    private int mLineCap = LineCap.Round.ordinal();

    private int mLineJoint = LineJoint.Miter.ordinal();

    /**
     * The list passed to a constructor is stored as given and is read only when the native object
     * is created.
     */
    private List<Point> mPoints;

    private short mOrder;

    //* Native object*/
    private NLineObject mLineObject;

    /**
     * Constructor for a solid line with default cap and joint
     */
    public LineModule(float lineWidth, int lineColor, float outlineWidth, int outlineColor, List<Point> points,
                      Layer layer) {
        mLineWidth = lineWidth;
        mLineColor = lineColor;
        mOutlineWidth = outlineWidth;
        mOutlineColor = outlineColor;
        mPoints = points;
        mLayer = layer;

        // This constructor uses empty dash strings and the field defaults: Round cap and Miter
        // joint.
        mLineDash = "";
        mOutlineDash = "";
    }

    /**
     * Constructor with line and outline dash, cap and joint
     */
    public LineModule(float lineWidth, int lineColor, String lineDash, float outlineWidth, int outlineColor,
                      String outlineDash, LineCap lineCap, LineJoint lineJoint, List<Point> points, Layer layer) {
        mLineWidth = lineWidth;
        mLineColor = lineColor;
        mOutlineWidth = outlineWidth;
        mOutlineColor = outlineColor;
        mPoints = points;
        mLayer = layer;

        mLineDash = lineDash;
        mOutlineDash = outlineDash;

        // A null lineCap or lineJoint throws a NullPointerException here.
        mLineCap = lineCap.ordinal();
        mLineJoint = lineJoint.ordinal();
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        // Returns null rather than an empty list when no native object exists.
        if (mLineObject != null) {
            List<NLineObject> list = new ArrayList<>(1);
            list.add(mLineObject);
            return list;
        } else {
            return null;
        }
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(final NMapControl mapControl) {
        int lineObjectLayer = mLayer.ordinal();
        mLineObject = new NLineObject(
                mLineWidth, mLineColor, mLineDash, mOutlineWidth, mOutlineColor, mOutlineDash, mLineCap, mLineJoint,
                mPoints, lineObjectLayer);
        // Set right after construction, so an order given earlier through setOrder carries over to
        // each new native object.
        mLineObject.setOrder(mOrder);

        List<NLineObject> list = new ArrayList<>(1);
        list.add(mLineObject);
        return list;
    }

    @Override
    public void onDestroyNativeObject(final NMapControl mapControl) {
        if (mLineObject != null) {
            mLineObject.destroy();
            mLineObject = null;
        }
    }

    @Override
    public void setOnMapModuleClickListener(final OnMapModuleClickListener onMapModuleClickListener) {
        // Always throws, even for a null listener, and never reaches the superclass method.
        throw new RuntimeException("LineObject currently doesn't support onMapObjectClickListener.");
    }

    @Override
    public void setOrder(final short order) {
        mOrder = order;
        if (mLineObject != null) {
            mLineObject.setOrder(order);
        }
    }

    @Override
    public boolean isClickable() {
        return false;
    }

}
