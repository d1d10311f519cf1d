/*
 * Feeds simulated GPS and network fixes through the shadowed platform location manager into a
 * merged provider, and checks which fix its LiveData holds after each one. The rule under test is
 * that a fresh fix is replaced only by a more accurate one, while a stale fix gives way to any
 * newer one. The fix helper sets only the provider, the accuracy and the elapsed-realtime time
 * that the test's timing reasoning uses. Each simulated fix is followed by idling the main looper
 * so the update lands before the assert.
 */
package cz.obrirel.libmapy.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.provider.MergedLocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergedLocationProviderTest {

    /**
     * Builds a fix at a fixed position; the milliseconds are turned into elapsed-realtime
     * nanoseconds, so 10000 ms becomes 10^10 ns, and the wall time is just the current clock.
     */
    private static Location fix(String provider, float accuracy, long elapsedMs) {
        Location l = new Location(provider);
        l.setLatitude(50);
        l.setLongitude(14);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(elapsedMs * 1000000L);
        return l;
    }

    @Test
    public void keepsTheBetterOfGpsAndNetworkFixes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Standard: 3000 ms interval, so a fix goes stale after 6000 ms.
        MergedLocationProvider provider = new MergedLocationProvider(app, lm, ILocationService.LocationMode.Standard);
        LiveData<AnuLocation> location = provider.getLocation();
        // LiveData calls onActive only while it has an active observer, so without this empty
        // observer the provider might never start receiving updates.
        location.observeForever(l -> { });

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, location.getValue().getProvider());

        // newer but less accurate network fix is ignored while the GPS fix is fresh
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50, 11000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, location.getValue().getProvider());

        // once the GPS fix is stale the network fix takes over
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50, 17000));
        shadowOf(Looper.getMainLooper()).idle();
        // At 17000 ms the GPS fix from 10000 ms is 7000 ms old, past the 6000 ms limit; at 11000
        // ms it was only 1000 ms old, which is why the earlier network fix lost.
        assertEquals(LocationManager.NETWORK_PROVIDER, location.getValue().getProvider());

        // a more accurate fix wins at once
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8, 17500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, location.getValue().getProvider());
        // Accuracy 8 is worse than the first GPS fix's 5 but better than the current network fix's
        // 50, so it replaces the network fix although it is only 500 ms newer.
        assertEquals(8f, location.getValue().getAccuracy(), 0f);
    }
}
