/*
 * Covers four pieces of widget logic. The date-section adapter gets items from two days and must
 * show one header per day, newest day and newest item first, with headers disabled, selection
 * tracked and removal dropping only the row. The tab bar must move its connected pager and notify
 * its listener exactly once. The header layout must push its web view down by the header height
 * and move the header up with the scroll, within 0 and that height. A timer started twice must
 * call onFinish once even when its ticks on the main looper fall behind.
 */
package cz.telsavan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.telsavan.os.AnuTimerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logic of the list and header widgets: date sections, a header that scrolls with a web page, the animation timer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLogicTest {

    private static class Entry implements DateSectionListAdapter.DateSectionItemInterface {
        final Date date;

        Entry(int day, int hour) {
            // The old Date constructor counts years from 1900 and months from 0, so month 4 is the
            // fifth month; all items fall on two days of that month.
            date = new Date(124, 4, day, hour, 0);
        }

        @Override
        public Date getDate() {
            return date;
        }
    }

    /**
     * The view methods return null because only the adapter's item and section bookkeeping is
     * tested.
     */
    private static class Adapter extends DateSectionListAdapter {
        Adapter(Context context) {
            super(context);
        }

        @Override
        public View getDateHeaderView(Date date, int position, View convertView) {
            return null;
        }

        @Override
        public View getCustomHeaderView(int position, SectionListItem item, View convertView) {
            return null;
        }

        @Override
        public View getDateItemView(int position, DateSectionItemInterface item, View convertView) {
            return null;
        }
    }

    @Test
    public void dateSectionsGroupItemsNewestFirst() {
        Adapter adapter = new Adapter(RuntimeEnvironment.getApplication());
        Entry mayThreeMorning = new Entry(3, 8);
        Entry mayFive = new Entry(5, 10);
        Entry mayThreeEvening = new Entry(3, 20);
        // The items are given out of order, so the newest-first layout checked below has to come
        // from the adapter's own sorting.
        adapter.addItems(Arrays.asList(mayThreeMorning, mayFive, mayThreeEvening));

        // header 5th, item, header 3rd, evening, morning
        assertEquals(5, adapter.getCount());
        assertEquals(2, adapter.getSectionHeaderCount());
        assertTrue(adapter.getItem(0).isSectionHeader());
        assertSame(mayFive, adapter.getDateItem(1));
        assertSame(mayThreeEvening, adapter.getDateItem(3));
        assertSame(mayThreeMorning, adapter.getDateItem(4));
        // Position 2 holds the header for the 3rd, so it has no date item.
        assertNull(adapter.getDateItem(2));
        // The morning row at 4 belongs to the header at position 2, above the evening row.
        assertEquals(2, adapter.getHeaderForPosition(4));
        assertFalse(adapter.isEnabled(2));

        ((Selectable) adapter.getItem(3)).setSelected(true);
        // Selection is read back per position: the row at 3 is selected and the header at 2 is
        // not.
        assertTrue(adapter.isSelected(3));
        assertFalse(adapter.isSelected(2));

        // only the row goes; its section header stays
        adapter.remove(mayFive);
        // The count drops by one while the header count stays 2, so the 5th keeps a header with no
        // rows under it.
        assertEquals(4, adapter.getCount());
        assertEquals(2, adapter.getSectionHeaderCount());
    }

    @Test
    public void choosingATabOfAPagerIsReportedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(context);
        // A three-page adapter whose titles give the bar its tabs.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Tab " + position;
            }
        });
        TabBarWidget bar = new TabBarWidget(context);
        bar.connectViewPager(pager, null);
        List<Integer> chosen = new ArrayList<>();
        bar.setOnTabSelectedListener((position, tabView) -> chosen.add(position));

        // Selecting by code must both move the pager and fire the listener, once in total, even
        // though the pager also reports the page change.
        bar.setSelectedTab(2);

        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of(2), chosen);
    }

    @Test
    public void headerFollowsWebPageScrollWithinItsHeight() {
        Context context = RuntimeEnvironment.getApplication();
        AnuHeaderScrollLayout layout = new AnuHeaderScrollLayout(context);
        AnuWebView webView = new AnuWebView(context);
        View header = new View(context);
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 140));
        // Measuring at 480 by 800 gives the header its 140 px height, which becomes the web view's
        // top offset.
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        assertEquals(140, webView.getTopOffset());
        // A scroll to y = 50 moves the header up by the same 50 px.
        webView.onScrollChanged(0, 50, 0, 0);
        assertEquals(-50f, header.getTranslationY(), 0f);
        // A scroll to 300 exceeds the 140 px header, so the shift stops at -140.
        webView.onScrollChanged(0, 300, 0, 50);
        assertEquals(-140f, header.getTranslationY(), 0f);
        // A negative scroll, as in an overscroll, stops at 0 instead of moving the header down.
        webView.onScrollChanged(0, -10, 0, 300);
        assertEquals(0f, header.getTranslationY(), 0f);
    }

    /**
     * Ignores ticks and only counts calls to onFinish.
     */
    private static class CountingTimer extends AnuTimerTask {
        int finishes;

        CountingTimer() {
            super(20, 5);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            finishes++;
        }
    }

    @Test
    public void animationTimerStartedTwiceFinishesOnceWhileTheLooperLagsBehind() throws Exception {
        CountingTimer timer = new CountingTimer();
        // The second start comes while the first run is still going; it must not add a second
        // finish.
        timer.start();
        timer.start();

        // ticks pile up past the end while the main looper is busy, and keep coming afterwards
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping after the end must not call onFinish again.
        timer.stop();

        assertEquals(1, timer.finishes);
    }
}
