/*
 * Immutable value giving whether a viewport is initialized and its width and height, with a
 * readable toString.
 */
package cz.obrirel.libmapy;

public class MapViewportState {
    public final boolean initialized;
    public final int width;
    public final int height;

    public MapViewportState(boolean initialized, int width, int height) {
        this.initialized = initialized;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "MapViewportState{" +
                "initialized=" + initialized +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
