/*
 * Hands out increasing integer ids from one static counter, starting at 1, and also their string
 * form.
 */
package cz.dalretra.pubtran.utils;

public class Generate {

    private static int nextUniqueId;

    public static int id() {
        nextUniqueId++;
        return nextUniqueId;
    }

    public static String tag() {
        return String.valueOf(id());
    }

}
