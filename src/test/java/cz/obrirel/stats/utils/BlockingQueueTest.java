/*
 * Exercises the blocking queue across threads. A taker blocks in getFirst or popFirst until an
 * item arrives, gets TimeoutException once a set timeout passes, and gets IOException after close
 * even though an item is still queued. getFirst leaves the item in place, so popFirst then returns
 * the same one. The second test runs two takers against two spaced inserts and expects each item
 * to be taken exactly once.
 */
package cz.obrirel.stats.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** The send queue of the older web-analytics client: a taker waits for an item, a timeout or the close. */
public class BlockingQueueTest {

    @Test
    public void takerWaitsForAnItemThenForTheTimeoutThenTheClose() throws Exception {
        BlockingQueue<String> queue = new BlockingQueue<>();
        // The producer sleeps 200 ms first, so a taker that returns in under 150 ms cannot have
        // waited for the item.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            queue.insert("hit");
        }).start();
        long start = System.currentTimeMillis();
        assertEquals("hit", queue.getFirst());
        assertEquals("hit", queue.popFirst());
        if (System.currentTimeMillis() - start < 150) {
            fail("did not wait for the item");
        }

        // The queue is empty again, so with a timeout of 100 the wait must end in TimeoutException
        // rather than block forever.
        queue.setTimeout(100);
        try {
            queue.popFirst();
            fail("no timeout");
        } catch (TimeoutException expected) {
        }

        // The item still queued shows that close takes precedence over pending items.
        queue.insert("left");
        queue.close();
        try {
            queue.popFirst();
            fail("open after close");
        } catch (IOException expected) {
        }
    }

    @Test
    public void takerThatMissesAnItemWaitsOutItsTimeout() throws Exception {
        BlockingQueue<String> queue = new BlockingQueue<>();
        // A timeout of 3000 is long compared with the 200 and 300 ms gaps below, so both takers
        // are still waiting when the items arrive. The set check accepts either taker getting
        // either item, but a taker that missed its wake-up would add an exception instead, and a
        // duplicated item would shrink the set.
        queue.setTimeout(3000);
        List<Object> taken = Collections.synchronizedList(new ArrayList<>());
        List<Thread> takers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread taker = new Thread(() -> {
                try {
                    taken.add(queue.popFirst());
                } catch (Exception e) {
                    taken.add(e);
                }
            });
            taker.start();
            takers.add(taker);
        }
        Thread.sleep(200);
        queue.insert("first");
        Thread.sleep(300);
        queue.insert("second");
        for (Thread taker : takers) {
            taker.join();
        }
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), new HashSet<>(taken));
    }
}
