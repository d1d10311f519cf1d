/*
 * Mutable holder for render statistics, which toString prints one per line.
 */
package cz.obrirel.libmapy.util;

public class DebugInfo {
	public int triangles;
    public int drawCount;
    public int renderObjects;
    public int fps;
    public int nativeFps;
    public float scale;
    public int zoom;
    public String cache;

    @Override
    public String toString() {
        // The scale field is printed under the label metersPerPx, and cache is left out of the
        // text.
        return  "fps: " + fps + "\nnativeFps: " + nativeFps +
                "\ndraw count: " + drawCount + "\nrender objects: " + renderObjects +
                "\ntriangles: " + triangles + "\nzoom: " + zoom + "\nmetersPerPx: " + scale;
    }
}
