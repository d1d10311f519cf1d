/*
 * Settings a location provider reads: intervals, minimum distance and priority.
 */
package cz.obrirel.libmapy.location;

public interface LocationUpdateCriterion {
    public int getFastestInterval();

    public float getMinDistance();

    public long getUpdateInterval();

    public int getUpdatePriority();
}
