/*
 * Temporary stand-in for src/main/java/app/util/ReportUtils.java, which stays out of the build
 * until the pinned-journey notifications it reads (PinnedJourneyNotifications.textColorHex) join.
 * app/ui/ErrorDialog uses one member of it, the text its feedback button puts into the report;
 * it is written here as the real class writes it. Delete this file when the real ReportUtils
 * joins the build.
 * It lives in stubs/app/pending, outside its package's folder: the build leaves files out by
 * their path, so one at the real file's path would be left out with it.
 */
package app.util;

import cz.dalretra.pubtran.domain.SearchOptions;

public class ReportUtils {

    public static String noRouteMessage(SearchOptions searchOptions) {
        return "Aplikace nenaplánuje trasu z " + searchOptions.getStart().getName() + " do " + searchOptions.getEnd().getName() + ". Prověřte to, prosím.";
    }
}
