/*
 * Static init, reset and release entry points whose bodies are empty, so calling them has no
 * effect.
 */
package app.util;

public abstract class Hooks {

    public static void init() {
    }

    public static void reset() {
    }

    public static void release() {
    }
}
