package cz.dalretra.pubtran.domain;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of a ride. The middle section is the ride itself, "start" and "end" are the geometry before and after it.
 */
public class RideGeom {

    private List<Point> start;
    private List<Point> middle;
    private List<Point> end;

    public RideGeom(List<Point> start, List<Point> middle, List<Point> end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
    }

    /**
     * Builds a new list of start, then middle, then end. None of the three may be null.
     */
    public List<Point> getFullGeom() {
        List<Point> combined = new ArrayList<>(start);
        combined.addAll(middle);
        combined.addAll(end);
        return combined;
    }

    /**
     * Only the ride itself, without the leading or trailing geometry.
     */
    public List<Point> getGeom() {
        return middle;
    }
}
