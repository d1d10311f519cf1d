/*
 * Hands out ids 1, 2, 3 and so on from one static counter, also as decimal strings.
 */
package cz.dalretra.pubtran.utils;

public class GenUtils {

    private static int nextUniqueId = 0;

    public static int generateId() {
        nextUniqueId += 1;
        return nextUniqueId;
    }

    public static String generateTag() {
        return String.valueOf(generateId());
    }

}
