/*
 * Single-method callback receiving one value, used by AsyncTaskBuilder's results.
 */
package cz.dalretra.pubtran.utils;

public interface Consumer<T> {

    void accept(T object);

}
