package app.exceptions;

import cz.dalretra.pubtran.domain.SearchOptions;

import app.util.Hooks;

import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class JourneySearch {
    /**
     * Blocks until the shared cache's search finishes. Interruption or an execution failure
     * becomes an AssertionError. Hooks.reset runs only when get returns.
     */
    public static List fetchJourneys(SearchOptions options) throws Exception {
        Hooks.release();


        Object result;
        try {
            result = JourneySearchCache.INSTANCE.search(options, false).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            AssertionError assertionError = new AssertionError(e);
            throw assertionError;
        }

        Hooks.reset();

        if (result instanceof Exception) {
            throw (Exception) result;
        }

        return (List) result;
    }
}
