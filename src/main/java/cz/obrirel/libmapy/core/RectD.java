package cz.obrirel.libmapy.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rectangle with double coordinates, top above bottom (top < bottom). setUnset marks it empty so
 * that the first setOrUnion takes the point as it is.
 */
public class RectD implements Parcelable {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        set(left, top, right, bottom);
    }

    protected RectD(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setUnset() {
        set(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    }

    /**
     * Grows the rect to hold the point; an unset rect becomes the point itself.
     */
    public void setOrUnion(double x, double y) {
        left = Math.min(left, x);
        top = Math.min(top, y);
        right = Math.max(right, x);
        bottom = Math.max(bottom, y);
    }

    public boolean isValid() {
        return left <= right && top <= bottom;
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public double centerX() {
        return (left + right) * 0.5;
    }

    public double centerY() {
        return (top + bottom) * 0.5;
    }

    /**
     * As RectF.intersect: if the two overlap, this becomes their intersection and true is returned;
     * otherwise this stays as it is.
     */
    public boolean intersect(RectD r) {
        if (left < r.right && r.left < right && top < r.bottom && r.top < bottom) {
            set(Math.max(left, r.left), Math.max(top, r.top), Math.min(right, r.right), Math.min(bottom, r.bottom));
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "RectD(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(left);
        dest.writeDouble(top);
        dest.writeDouble(right);
        dest.writeDouble(bottom);
    }

    public static final Parcelable.Creator<RectD> CREATOR = new Parcelable.Creator<RectD>() {
        @Override
        public RectD createFromParcel(Parcel source) {
            return new RectD(source);
        }

        @Override
        public RectD[] newArray(int size) {
            return new RectD[size];
        }
    };
}
