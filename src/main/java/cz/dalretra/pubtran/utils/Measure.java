/*
 * Prints elapsed times to standard output from one static timer. start resets the timer, and each
 * checkpoint prints the time since start and since the previous checkpoint.
 */
package cz.dalretra.pubtran.utils;

/**
 * Simple utility to measure execution time of methods.
 */
public class Measure {
    private static long startTime;
    private static long lastCheckpointTime;

    public static void start() {
        startTime = System.nanoTime();
        // -1 marks that no checkpoint has run yet, so the first checkpoint omits the step time.
        lastCheckpointTime = -1;
    }

    public static void checkpoint(String label) {
        long now = System.nanoTime();
        // Dividing nanoseconds by 1e6 gives milliseconds. For example, with checkpoints at 12.5
        // and 20 ms, the second prints "20.0 ms (+ 7.5 ms)".
        String message = label + ": " + (now - startTime) / 1000000d + " ms";
        if (lastCheckpointTime != -1) {
            double beatTime = (now - lastCheckpointTime) / 1000000d;
            message += " (+ " + beatTime + " ms)";
        }
        System.out.println(message);
        lastCheckpointTime = now;
    }
}
