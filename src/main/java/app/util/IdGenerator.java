/*
 * Hands out increasing int ids from one static counter, the first being 1.
 */
package app.util;

public abstract class IdGenerator {

    private static int counter;

    public static int nextValue() {
        return ++counter;
    }

    public static String nextValueString() {
        return String.valueOf(nextValue());
    }
}
