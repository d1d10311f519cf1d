/*
 * Exercises InfosView, PagerView, TouchHackView and TestView inside a plain Activity under
 * Robolectric. Views are attached through show, which sets the content and runs the main looper so
 * layout happens; touches are MotionEvents built with one down time per gesture, and time passes
 * through idleFor, which advances the looper clock. The last test draws a server ride into a
 * bitmap with native graphics and counts pixels by colour.
 */
package cz.dalretra.pubtran.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.exceptions.JourneySearchTask;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.swipe_refresh.SwipeRefreshLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The older views that joined the build on their own: info box, pager, touch forwarding, locator grid. */
@RunWith(RobolectricTestRunner.class)
public class OlderViewsTest {

    private static Activity newActivity() {
        // setup takes the activity through create, start and resume, so it has a window for show
        // and for touch dispatch.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void show(Activity activity, View content) {
        activity.setContentView(content);
        // Runs what is due now without moving the clock, so layout has run before positions are
        // read.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MotionEvent event(long downTime, int action, float x, float y) {
        // The event time is now while the down time is passed in, so the events of one gesture
        // share it; meta state 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void infosViewHidesClosedInfosByText() {
        InfosView infos = new InfosView(newActivity());
        TextView text = infos.findViewById(R.id.text);
        // With no infos set the view stays hidden.
        assertEquals(View.GONE, infos.getVisibility());

        infos.setProps(Arrays.asList("Výluka na lince 9", "Nová verze"));
        assertEquals(View.VISIBLE, infos.getVisibility());
        // The texts are joined with a blank line between them.
        assertEquals("Výluka na lince 9\n\nNová verze", text.getText().toString());

        infos.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, infos.getVisibility());

        // A closed text stays closed when it comes again; a new one shows.
        infos.setProps(Arrays.asList("Nová verze", "Metro B nejede"));
        assertEquals(View.VISIBLE, infos.getVisibility());
        // "Nová verze" was among the texts shown when close was pressed, so it is filtered out,
        // leaving only the new text.
        assertEquals("Metro B nejede", text.getText().toString());
    }

    /** Drags the pager's page by dx (slowly: one move) and lets it settle. */
    private static int dragAndSettle(PagerView pager, float dx) {
        long down = SystemClock.uptimeMillis();
        // Down at x 300, one move by dx and up, with 500 ms pauses so the drag is slow; the 3000
        // ms at the end lets the spring finish before the first child's left edge is read.
        pager.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 300, 50));
        idleFor(500);
        pager.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 300 + dx, 50));
        idleFor(500);
        pager.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 300 + dx, 50));
        idleFor(3000);
        return pager.getChildAt(0).getLeft();
    }

    @Test
    public void pagerSpringsToTheNearestPageEdge() {
        Activity context = newActivity();
        PagerView pager = new PagerView(context);
        List<Integer> updated = new ArrayList<>();
        pager.setAdapter(new PagerView.Adapter() {
            @Override
            public int pageCount() {
                return 2;
            }

            @Override
            public View createPage() {
                return new TextView(context);
            }

            @Override
            public void updatePage(View page, int position) {
                // Records every position bound, to see which page the pager shows.
                updated.add(position);
            }
        });
        // setAdapter binds page 0 at once, before the pager has any layout.
        assertEquals(Arrays.asList(0), updated);
        FrameLayout root = new FrameLayout(context);
        // 400 px wide, so a drag of 100 px is a quarter of a page and 300 px three quarters.
        root.addView(pager, new FrameLayout.LayoutParams(400, 100));
        show(context, root);
        assertEquals(0, pager.getChildAt(0).getLeft());

        // A quarter of a width springs back, three quarters go on to the next page.
        assertEquals(0, dragAndSettle(pager, -100));
        // After the move to the next page the first child is back at left 0 and the last bind was
        // for position 1.
        assertEquals(0, dragAndSettle(pager, -300));
        assertEquals(1, (int) updated.get(updated.size() - 1));
    }

    @Test
    public void touchHackViewCancelsItsPressAndStopsThePullToRefresh() {
        Activity activity = newActivity();
        Context context = activity;
        List<Boolean> disallowed = new ArrayList<>();
        SwipeRefreshLayout swipe = new SwipeRefreshLayout(context) {
            // Records every setDisallowIntercept call, in order.
            @Override
            public void setDisallowIntercept(boolean disallowIntercept) {
                disallowed.add(disallowIntercept);
                super.setDisallowIntercept(disallowIntercept);
            }
        };
        TouchHackView row = new TouchHackView(context, null);
        // Clickable, so the row takes the pressed state on a touch.
        row.setClickable(true);
        View child = new View(context);
        row.addView(child, new ViewGroup.LayoutParams(200, 100));
        FrameLayout list = new FrameLayout(context);
        list.addView(row, new FrameLayout.LayoutParams(200, 100));
        swipe.addView(list);
        show(activity, swipe);

        // A finger on the row, given to the window as the screen would.
        int[] at = new int[2];
        // The down is placed at the row's centre, 100 and 50 inside its 200 by 100 size, in screen
        // coordinates.
        row.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        // Sent through the decor view, so every parent down to the row, the swipe layout included,
        // sees the touch.
        activity.getWindow().getDecorView().dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 50));
        // 300 ms is longer than the tap timeout, so a pressed state that is delayed has been
        // applied too.
        idleFor(300);
        assertTrue(row.isPressed());

        // The child takes the gesture (a horizontal swipe in a list row).
        child.getParent().requestDisallowInterceptTouchEvent(true);
        assertFalse(row.isPressed());
        // Exactly one call, true: nothing else changed the swipe layout's intercept state during
        // the gesture.
        assertEquals(Arrays.asList(true), disallowed);
    }

    @Test
    @Config(application = LocalServerApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void testViewDrawsTheRideGridStopsAndLine() throws Exception {
        Place beroun = new Place(null, 49.9596, 14.0752, 201, "Beroun", "Beroun", null, Place.Type.BUS, "pubt");
        Place zavodi = new Place(null, 49.9703, 14.0590, 204, "Beroun, Závodí", "Beroun", null, Place.Type.BUS, "pubt");
        long sevenAm = LocalDate.of(2030, 6, 3).atTime(LocalTime.of(7, 0)).atZone(ZoneId.of("Europe/Prague")).toInstant().toEpochMilli();
        JourneyPartRide ride = ((Journey) new JourneySearchTask(new SearchOptions(beroun, zavodi, sevenAm, true)).getResult().get(0)).getRide(0);
        // Geometry is attached before setData, so the line has points to draw.
        ride.setGeometry(ride.fetchGeom());

        TestView view = new TestView(newActivity());
        view.setData(ride);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The view is never attached or laid out; draw renders straight into the 300 by 300
        // bitmap.
        view.draw(new Canvas(bitmap));

        int grid = 0;
        int stops = 0;
        int line = 0;
        int background = 0;
        // Only exact colour matches count; blended edge pixels match none of these, so the checks
        // ask only that each count is above zero.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == Color.DKGRAY) grid++;
                if (pixel == Color.GREEN) stops++;
                if (pixel == Color.YELLOW || pixel == Color.RED) line++;
                if (pixel == Color.rgb(230, 230, 230)) background++;
            }
        }
        assertTrue("grid " + grid, grid > 0);
        assertTrue("stops " + stops, stops > 0);
        assertTrue("line " + line, line > 0);
        assertTrue("background " + background, background > 0);
    }
}
