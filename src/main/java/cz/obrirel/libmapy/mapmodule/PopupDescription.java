/*
 * Holds a location, a numeric id, a title, two subtitles and an arbitrary data object in public
 * final fields, each set once by the constructor, with no behaviour of its own.
 */
package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.location.AnuLocation;

public class PopupDescription {
    public final AnuLocation location;
    public final long poiId;
    public final String title;
    public final String subtitle;
    public final String subtitle2;
    public final Object data;

    public PopupDescription(AnuLocation location, long poiId, String title, String subtitle, String subtitle2, Object data) {
        this.location = location;
        this.poiId = poiId;
        this.title = title;
        this.subtitle = subtitle;
        this.subtitle2 = subtitle2;
        this.data = data;
    }
}
