/*
 * Covers LocationObtainer and Measure under Robolectric. The location tests feed fixes straight
 * into onLocationResult instead of a real provider, then read the Task that obtainLocations
 * returned. The Measure test swaps System.out for a buffer, restores it in finally, and matches
 * the lines the checkpoints printed.
 */
package cz.dalretra.pubtran.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Older utilities that joined the build on their own: a few location fixes at once, timing checkpoints. */
@RunWith(RobolectricTestRunner.class)
public class OlderUtilsTest {

    /**
     * Every fix is at the same point, so kept and dropped fixes differ only in accuracy and time.
     */
    private static Location fix(float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(49.9596);
        location.setLongitude(14.0752);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static LocationObtainer obtainer() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the obtainer is built, on the application context.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return new LocationObtainer(app);
    }

    @Test
    public void obtainerKeepsAccurateFixesFarEnoughApart() {
        LocationObtainer obtainer = obtainer();
        // As these tests use it: number of fixes, timeout in ms, and least time between kept fixes
        // in ms.
        Task<List<Location>> task = obtainer.obtainLocations(2, 60000, 10000);

        // Trace: accuracy 300 at 0 ms is dropped, accuracy 20 at 1000 ms is kept, accuracy 20 at
        // 6000 ms is dropped as only 5000 ms after it, and accuracy 50 at 11000 ms is kept as
        // 10000 ms after, completing the two.
        obtainer.onLocationResult(LocationResult.create(Arrays.asList(fix(300, 0))));
        Location first = fix(20, 1000);
        obtainer.onLocationResult(LocationResult.create(Arrays.asList(first)));
        obtainer.onLocationResult(LocationResult.create(Arrays.asList(fix(20, 6000))));
        assertFalse(task.isComplete());
        Location second = fix(50, 11000);
        obtainer.onLocationResult(LocationResult.create(Arrays.asList(second)));

        assertTrue(task.isSuccessful());
        // The result holds the same Location objects, in the order they were kept.
        assertEquals(Arrays.asList(first, second), task.getResult());
    }

    @Test
    public void obtainerEndsAtTheTimeoutWithWhatItHas() {
        LocationObtainer obtainer = obtainer();
        Task<List<Location>> none = obtainer.obtainLocations(3, 5000, 0);
        // Advances the looper clock to the 5000 ms timeout; with no fix at all the task completes
        // unsuccessfully.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(none.isComplete());
        assertFalse(none.isSuccessful());

        // The same obtainer is reused; one fix out of three asked still succeeds at the timeout,
        // so only an empty result fails.
        Task<List<Location>> one = obtainer.obtainLocations(3, 5000, 0);
        Location only = fix(20, 0);
        obtainer.onLocationResult(LocationResult.create(Arrays.asList(only)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList(only), one.getResult());
    }

    @Test
    public void measurePrintsTimeSinceStartAndSinceTheLastCheckpoint() {
        // Saved so the real System.out is restored even when Measure throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Measure.start();
            Measure.checkpoint("parse");
            Measure.checkpoint("draw");
        } finally {
            System.setOut(out);
        }
        // trim drops the last line break and \R matches any line-break form, so the split yields
        // exactly the printed lines; start itself prints nothing.
        String[] lines = printed.toString().trim().split("\\R");
        assertEquals(2, lines.length);
        // The number may be plain or in exponent form, such as 0.25 or 1.2E-4.
        assertTrue(lines[0], lines[0].matches("parse: [0-9.E-]+ ms"));
        // From the second checkpoint on, the time since the previous checkpoint follows in
        // parentheses.
        assertTrue(lines[1], lines[1].matches("draw: [0-9.E-]+ ms \\(\\+ [0-9.E-]+ ms\\)"));
    }
}
