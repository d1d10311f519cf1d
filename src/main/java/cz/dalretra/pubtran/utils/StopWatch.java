/*
 * Static hooks marking the stages of a search, from the click to results display; their bodies do
 * no work.
 */
package cz.dalretra.pubtran.utils;

public class StopWatch {
    private static StringBuilder text;
    private static long startTime;
    private static long lastCheckpointTime;

    public static void searchClicked() {
    }

    public static void taskLaunched() {
    }

    public static void taskFinished() {
    }

    public static void resultsShown() {
    }
}
