/*
 * Builds a walking leg either from a native AnucStruct or from start and end times in seconds,
 * keeping optional end coordinates and an optional distance in metres. Coordinates use -1 and the
 * distance uses null for absence, and these values drive hasCoords, the point getters and the text
 * from formatDistance and formatDistanceAndDuration. Walk geometry is fetched on demand between
 * the two points, and the leg round-trips through a versioned Parcel layout.
 */
package cz.dalretra.pubtran.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import app.exceptions.WalkGeometry;

import app.util.TimeUtils;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class JourneyPartWalk extends JourneyPart {

    /**
     * All four are -1 when the source lacked coordinates.
     */
    private final double startLat, startLon, endLat, endLon;
    /**
     * In metres; null when unknown, and written to the parcel as -1.0.
     */
    private final Double distance;

    public static final Parcelable.Creator<JourneyPartWalk> CREATOR = new Parcelable.Creator<JourneyPartWalk>() {
        @Override
        public JourneyPartWalk createFromParcel(Parcel source) {
            return new JourneyPartWalk(source);
        }

        @Override
        public JourneyPartWalk[] newArray(int size) {
            return new JourneyPartWalk[size];
        }
    };

    public JourneyPartWalk(AnucStruct struct) {
        super(struct);

        // -1 is the default for a missing key and becomes null.
        long distanceLong = struct.getLong("distance", -1);
        distance = distanceLong == -1 ? null : (double) distanceLong;

        // Each array holds longitude then latitude, and both arrays are required.
        if (struct.containsKey("oznStartCoord") && struct.containsKey("oznEndCoord")) {
            AnucArray startCoord = struct.getArray("oznStartCoord");
            startLon = startCoord.getDouble(0);
            startLat = startCoord.getDouble(1);
            AnucArray endCoord = struct.getArray("oznEndCoord");
            endLon = endCoord.getDouble(0);
            endLat = endCoord.getDouble(1);
        } else {
            startLon = startLat = endLon = endLat = -1;
        }
    }

    /**
     * Times arrive in seconds and are converted to milliseconds for JourneyPart; a walk built this
     * way has no distance and no coordinates.
     */
    public JourneyPartWalk(long startTimeSeconds, long endTimeSeconds) {
        super(startTimeSeconds * 1000L, endTimeSeconds * 1000L);
        distance = null;
        startLon = startLat = endLon = endLat = -1;
    }

    @Override
    public List<Point> fetchGeom() throws IOException {
        // Without coordinates, returns an empty list and makes no request.
        if (hasCoords()) {
            Point startCoords = getStartPoint(), endCoords = getEndPoint();
            return WalkGeometry.fetchWalkGeometry(startCoords.lat, startCoords.lon, endCoords.lat, endCoords.lon);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Under 1000, the distance is rounded to whole metres, so 742.4 gives "742 m". From 1000 up it
     * becomes kilometres with exactly one decimal in the default locale's format, rounded
     * half-even, so 1250 gives 1.25 and then "1.2 km". The threshold is checked before rounding,
     * so 999.6 prints as "1000 m".
     */
    public String formatDistance() {
        if (distance == null) {
            return null;
        }
        String distanceStr;
        if (distance < 1000) {
            distanceStr = Math.round(distance) + " m";
        } else {
            NumberFormat distanceFormat = NumberFormat.getInstance();
            distanceFormat.setMinimumFractionDigits(1);
            distanceFormat.setMaximumFractionDigits(1);
            distanceFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            double distanceKms = distance / 1000.0;
            distanceStr = distanceFormat.format(distanceKms) + " km";
        }
        return distanceStr;
    }

    /**
     * Adds the distance and a comma only when a distance is known; the duration text always
     * follows.
     */
    public String formatDistanceAndDuration() {
        String distanceStr = formatDistance();
        String durationStr = TimeUtils.formatDurationMinutes(getDuration());

        return (distanceStr == null ? "" : distanceStr + ", ") + durationStr;
    }

    @Override
    public int getColor(Context context) {
        // A fixed opaque ARGB colour that does not depend on the context.
        return 0xff111111;
    }

    @Override
    public Point getEndPoint() {
        if (endLat == -1)
            return null;
        else
            return new Point(endLat, endLon);
    }

    @Override
    public Point getStartPoint() {
        if (startLat == -1)
            return null;
        else
            return new Point(startLat, startLon);
    }

    @Override
    public boolean hasCoords() {
        return startLat != -1 || startLon != -1 || endLat != -1 || endLon != -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Sentinel, then version 2, then the four coordinates and the distance, in the order the
        // Parcel constructor reads them.
        dest.writeInt(123456789);
        dest.writeInt(2);
        dest.writeDouble(startLat);
        dest.writeDouble(startLon);
        dest.writeDouble(endLat);
        dest.writeDouble(endLon);
        dest.writeDouble(distance == null ? -1.0 : distance);
    }

    protected JourneyPartWalk(Parcel in) {
        super(in);
        int version = 0;
        // Unversioned parcels start directly with startLat, so the position steps back over the 4
        // bytes just read, and version 0 then skips the distance.
        if (in.readInt() == 123456789) {
            version = in.readInt();
        } else {
            // For previous version compatibility
            in.setDataPosition(in.dataPosition() - 4);
        }
        startLat = in.readDouble();
        startLon = in.readDouble();
        endLat = in.readDouble();
        endLon = in.readDouble();
        if (version >= 2) {
            double doubleDist = in.readDouble();
            // -1.0 is how writeToParcel stores a null distance.
            distance = doubleDist == -1.0 ? null : doubleDist;
        } else {
            distance = null;
        }
    }
}
