/*
 * Drives the location manager through resume, enabling updates and pause, and after each phase
 * feeds it a simulated GPS fix and a providers-changed broadcast. While it is resumed with updates
 * on, the listener must receive the fix converted to its own location type and exactly one
 * provider change. After pause, neither a newer fix nor another broadcast may reach the listener.
 * The listener is added twice, and counts of one show that a duplicate registration is not served
 * twice.
 */
package cz.telsavan.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fixes of the platform location manager (no Play services here) and provider changes reach the
 * listeners of the old departures board while it is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuLocationManagerTest {

    /**
     * Filled by the listener below; the test reads these only after idling the main looper.
     */
    private final List<AnuLocation> fixes = new ArrayList<>();
    private int providerChanges;

    private final AnuLocationChangeListener listener = new AnuLocationChangeListener() {
        @Override
        public void onLocationChanged(AnuLocation whereAml) {
            fixes.add(whereAml);
        }

        @Override
        public void onLocationProvidersChanged() {
            providerChanges++;
        }
    };

    @Test
    public void deliversFixesAndProviderChangesWhileResumed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        AnuLocationManager manager = new AnuLocationManager(app);
        manager.addOnMapLocationChangeListener(listener);
        // The same listener is added a second time; since the counts below expect 1, the manager
        // must keep it only once.
        manager.addOnMapLocationChangeListener(listener);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0755);
        fix.setLongitude(14.4378);
        fix.setAccuracy(10);
        fix.setElapsedRealtimeNanos(10000 * 1000000L);
        // The manager is resumed and updates are enabled before anything is simulated, so the fix
        // and the broadcast find it active.
        manager.onResume(app);
        manager.enableLocationUpdates();
        shadowOf(locationManager).simulateLocation(fix);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Idling runs both the location delivery and the broadcast receiver, which were queued on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(50.0755, fixes.get(0).getLatitude(), 1e-9);
        assertEquals(14.4378, fixes.get(0).getLongitude(), 1e-9);
        assertEquals(1, providerChanges);

        manager.onPause();
        // a newer fix, which would be passed on if updates went on
        fix.setElapsedRealtimeNanos(20000 * 1000000L);
        shadowOf(locationManager).simulateLocation(fix);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The counts are unchanged from before the pause, even though the second fix is 10000 ms
        // newer.
        assertEquals(1, fixes.size());
        assertEquals(1, providerChanges);
    }
}
