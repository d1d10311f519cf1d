/*
 * A callback taking one untyped value; BackgroundTask uses it for both its success result and its
 * error.
 */
package app.util;

public interface ResultConsumer {
    void accept(Object o);
}
