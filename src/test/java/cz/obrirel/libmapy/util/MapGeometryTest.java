/*
 * Checks two geometry helpers: the signed shortest rotation between compass angles, and the round
 * trip between WGS84 degrees and spherical Mercator metres on the 6378137 m radius.
 */
package cz.obrirel.libmapy.util;

import static org.junit.Assert.assertEquals;

import cz.obrirel.libmapy.location.AnuLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapGeometryTest {

    @Test
    public void rotationTakesTheShorterWayRound() {
        // Going from 350 to 10 is +20 through north rather than -340, and the reverse is -20; at
        // exactly half a turn the helper picks -180, not +180.
        assertEquals(20, RotateAnimationUtils.getMinAngleDifference(350, 10), 1e-9);
        assertEquals(-20, RotateAnimationUtils.getMinAngleDifference(10, 350), 1e-9);
        assertEquals(-180, RotateAnimationUtils.getMinAngleDifference(0, 180), 1e-9);
    }

    @Test
    public void mercatorAndWgsConvertBothWays() {
        // map positions are spherical mercator metres: lon 90 is a quarter of the equator
        assertEquals(Math.PI / 2 * 6378137, AnuLocation.wgsToMercator(0, 90)[0], 1e-6);
        // Converting to Mercator and back must give the same coordinates within 1e-9 degrees, so a
        // loss of precision in either direction shows up here.
        AnuLocation prague = AnuLocation.createLocationFromWGS(50.08804, 14.42076, 0);
        AnuLocation back = AnuLocation.createLocationFromMercator(prague.getMercatorX(), prague.getMercatorY(), 0);
        assertEquals(50.08804, back.getLatitude(), 1e-9);
        assertEquals(14.42076, back.getLongitude(), 1e-9);
    }
}
