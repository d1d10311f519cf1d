package cz.obrirel.stats.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** The send queue of the older web-analytics client: a taker waits for an item, a timeout or the close. */
public class BlockingQueueTest {

    @Test
    public void takerWaitsForAnItemThenForTheTimeoutThenTheClose() throws Exception {
        BlockingQueue<String> queue = new BlockingQueue<>();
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

        queue.setTimeout(100);
        try {
            queue.popFirst();
            fail("no timeout");
        } catch (TimeoutException expected) {
        }

        queue.insert("left");
        queue.close();
        try {
            queue.popFirst();
            fail("open after close");
        } catch (IOException expected) {
        }
    }
}
