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

/** Fixes and provider changes reach the listeners of the old departures board. */
@RunWith(RobolectricTestRunner.class)
public class AnuLocationManagerTest {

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
        AnuLocationManager manager = new AnuLocationManager(app);
        manager.addOnMapLocationChangeListener(listener);
        manager.addOnMapLocationChangeListener(listener);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0755);
        fix.setLongitude(14.4378);
        manager.onBestLocationChange(fix);
        // no last fix on connect
        manager.onBestLocationChange(null);
        assertEquals(1, fixes.size());
        assertEquals(50.0755, fixes.get(0).getLatitude(), 1e-9);
        assertEquals(14.4378, fixes.get(0).getLongitude(), 1e-9);

        manager.onResume(app);
        manager.enableLocationUpdates();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, providerChanges);

        manager.onPause();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, providerChanges);
    }
}
