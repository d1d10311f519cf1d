/*
 * Maps a numeric transport level, plus a line letter for level 4, to a display type. Each type
 * carries a name string, icon drawable and colour resource. The name is resolved through the
 * application singleton and the colour through a caller-supplied Context. find returns UNKNOWN for
 * any level without a case.
 */
package cz.dalretra.pubtran.domain;

import android.content.Context;

import androidx.core.content.ContextCompat;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;

public enum TransportType {

    WALK(R.string.walk, R.drawable.walk, R.color.transport_type_walk),
    WAIT(R.string.wait, R.drawable.wait, R.color.transport_type_wait),
    BOAT(R.string.boat, R.drawable.boat, R.color.transport_type_boat),
    BUS(R.string.bus, R.drawable.bus, R.color.transport_type_bus),
    METRO_A(R.string.metro_a, R.drawable.metro_a, R.color.transport_type_metro_a),
    METRO_B(R.string.metro_b, R.drawable.metro_b, R.color.transport_type_metro_b),
    METRO_C(R.string.metro_c, R.drawable.metro_c, R.color.transport_type_metro_c),
    METRO(R.string.metro, R.drawable.metro, R.color.transport_type_metro),
    ROPEWAY(R.string.ropeway, R.drawable.ropeway, R.color.transport_type_ropeway),
    TRAM(R.string.tram, R.drawable.tram, R.color.transport_type_tram),
    TRAIN(R.string.train, R.drawable.train, R.color.transport_type_train),
    TROLLEY(R.string.trolley, R.drawable.trolley, R.color.transport_type_trolley),
    UNKNOWN(R.string.unknown, R.drawable.unknown, R.color.transport_type_unknown);

    /**
     * These are resource ids, not resolved values. name is a string id, resId a drawable id and
     * color a colour id.
     */
    private int name, resId, color;

    TransportType(int name, int resId, int color) {
        this.name = name;
        this.resId = resId;
        this.color = color;
    }

    /**
     * Example: level 4 with line "B" gives METRO_B, and level 4 with line "X" gives METRO. line is
     * read only for level 4, and there it must be non-null, because a String switch on null throws
     * NullPointerException.
     */
    public static TransportType find(int level, String line) {
        switch (level) {
            case -2:
                return WAIT;
            case -1:
                return WALK;
            case 1:
                return BUS;
            case 2:
                return TRAM;
            case 3:
                return ROPEWAY;
            case 4:
                switch (line) {
                    case "A":
                        return METRO_A;
                    case "B":
                        return METRO_B;
                    case "C":
                        return METRO_C;
                }
                return METRO;
            case 5:
                return BOAT;
            case 6:
                return TROLLEY;
            case 7:
                return TRAIN;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Resolves the colour id against the given context, so theme-dependent colour resources follow
     * that context.
     */
    public int getColor(Context context) {
        return ContextCompat.getColor(context, color);
    }

    /**
     * Uses the App singleton's resources rather than a passed Context, so it only works once that
     * instance exists.
     */
    public String getName() {
        return App.getInstance().getResources().getString(name);
    }

    public int getResId() {
        return resId;
    }

    /**
     * Only the three lettered lines count; plain METRO returns false.
     */
    public boolean isPragueMetro() {
        return (this == TransportType.METRO_A) ||
                (this == TransportType.METRO_B) ||
                (this == TransportType.METRO_C);
    }
}
