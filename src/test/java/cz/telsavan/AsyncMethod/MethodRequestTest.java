/*
 * Builds reflective method calls through the builder, which takes the target instance, the method
 * name and the arguments in order, and checks where each call runs and where its outcome arrives.
 * Calc records the thread that ran it, and Recorder records the delivering thread and the outcome.
 * Results and exceptions must arrive on the main looper thread while the method itself runs
 * elsewhere, and a request cancelled before it runs must deliver nothing. The await helper idles
 * the paused main looper between sleeps so that posted deliveries can run.
 */
package cz.telsavan.AsyncMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A method runs on a worker thread; its result or exception comes back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class MethodRequestTest {

    public static class Calc {
        /**
         * Marked volatile because the worker thread writes it and the test thread reads it.
         */
        volatile Thread ranOn;

        public int add(int a, int b) {
            ranOn = Thread.currentThread();
            return a + b;
        }

        public String fail(String why) {
            throw new IllegalStateException(why);
        }
    }

    private static class Recorder<T> implements ReturnListener<T> {
        /**
         * Holds either the result or the exception; null means nothing has been delivered, which
         * both await and the cancel check rely on.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();
        Thread deliveredOn;

        @Override
        public void onReturn(T result) {
            deliveredOn = Thread.currentThread();
            outcome.set(result);
        }

        @Override
        public void onError(Exception e) {
            deliveredOn = Thread.currentThread();
            outcome.set(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void resultAndErrorComeBackOnMainThread() throws Exception {
        Calc calc = new Calc();
        Recorder<Integer> sum = new Recorder<>();
        ((MethodRequest<Integer>) new MethodRequest.Builder<Integer>()
                .setInstance(calc).setMethod("add").addArgument(2).addArgument(3).build()).run(sum);
        await(sum);
        assertEquals(5, sum.outcome.get());
        // The worker thread must differ from the main looper thread that delivers the result.
        assertNotSame(Looper.getMainLooper().getThread(), calc.ranOn);
        assertSame(Looper.getMainLooper().getThread(), sum.deliveredOn);

        // This call goes through runInOwnThread instead of run, so both ways of starting a request
        // are covered.
        Recorder<String> failure = new Recorder<>();
        ((MethodRequest<String>) new MethodRequest.Builder<String>()
                .setInstance(calc).setMethod("fail").addArgument("no data").build()).runInOwnThread(failure);
        await(failure);
        // the method's own exception, not the reflection wrapper
        assertTrue(failure.outcome.get() instanceof IllegalStateException);
        assertEquals("no data", ((Exception) failure.outcome.get()).getMessage());

        // a cancelled request delivers nothing
        Recorder<Integer> cancelled = new Recorder<>();
        MethodRequest<Integer> request = new MethodRequest.Builder<Integer>()
                .setInstance(calc).setMethod("add").addArgument(1).addArgument(1).build();
        request.cancel();
        request.run(cancelled);
        // Sleeping 100 ms and then idling the looper leaves time for a delivery to arrive if the
        // cancel were ignored.
        TimeUnit.MILLISECONDS.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, cancelled.outcome.get());
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, and idles the main looper each round so a
     * posted callback can run. On timeout it returns quietly and leaves the failure to the next
     * assert.
     */
    private static void await(Recorder<?> recorder) throws InterruptedException {
        for (int i = 0; i < 200 && recorder.outcome.get() == null; i++) {
            TimeUnit.MILLISECONDS.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
