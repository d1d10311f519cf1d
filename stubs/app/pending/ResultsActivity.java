/*
 * Temporary stand-in for src/main/java/cz/dalretra/pubtran/activity/ResultsActivity.java, which
 * joins the build with the results issue (it needs JourneyActivity, the results map, the swipe
 * refresh layout and the pinning code, none of them built yet). It carries only what the start
 * screen's search form (app/ui/SearchFragment) uses: the search intent, the error result code and
 * the error result, under the same extras as the real class. As a screen it shows nothing and
 * goes back at once. Delete this file when the real ResultsActivity joins the build.
 * It lives in stubs/app/pending, outside its package's folder: the build leaves files out by
 * their path, so one at the real file's path would be left out with it.
 */
package cz.dalretra.pubtran.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dalretra.pubtran.domain.SearchOptions;

import app.util.IdGenerator;

public class ResultsActivity extends Activity {

    public static final int resultError = IdGenerator.nextValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static abstract class ResultsIntents {
        public static Intent searchIntent(Context app, SearchOptions options, boolean forceOnline) {
            return new Intent(app, ResultsActivity.class).putExtra("type", "search")
                    .putExtra("options", options).putExtra("forceOnline", forceOnline);
        }
    }

    public static abstract class ResultActivityResult {
        public static Intent resultIntent(Exception exception, SearchOptions options) {
            return new Intent().putExtra("exception", exception).putExtra("options", options);
        }

        public static Exception getResultException(Intent intent) {
            return (Exception) intent.getSerializableExtra("exception");
        }

        public static SearchOptions getResultSearchOptions(Intent intent) {
            return intent.getParcelableExtra("options");
        }
    }
}
