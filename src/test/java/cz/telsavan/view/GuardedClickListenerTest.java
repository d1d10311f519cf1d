/*
 * Wraps a click handler in a guard bound to a fragment of a started activity and counts the clicks
 * that get through. Two immediate clicks pass only once under the default interval; with the
 * interval set to 0, a later click passes; after the activity is paused, a click is dropped
 * whatever the interval.
 */
package cz.telsavan.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Clicks pass only while the fragment is resumed and not sooner than the interval after the last one. */
@RunWith(RobolectricTestRunner.class)
public class GuardedClickListenerTest {

    @Test
    public void dropsRepeatedClicksAndClicksWhileNotResumed() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment fragment = new Fragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        AtomicInteger clicks = new AtomicInteger();
        GuardedClickListener guarded = GuardedClickListener.create(fragment, v -> clicks.incrementAndGet());
        View view = new View(controller.get());

        // The second click comes right after the first, within the default interval, so it is
        // dropped.
        guarded.onClick(view);
        guarded.onClick(view);
        assertEquals(1, clicks.get());

        guarded.setClickInterval(0);
        // Waiting 5 ms makes sure some time has passed since the last accepted click before the
        // zero-interval check.
        Thread.sleep(5);
        guarded.onClick(view);
        assertEquals(2, clicks.get());

        // Pausing the activity also pauses its fragment, and a fragment that is not resumed blocks
        // clicks.
        controller.pause();
        Thread.sleep(5);
        guarded.onClick(view);
        assertEquals(2, clicks.get());
    }
}
