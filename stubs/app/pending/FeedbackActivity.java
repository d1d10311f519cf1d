/*
 * Temporary stand-in for src/main/java/cz/dalretra/pubtran/activity/FeedbackActivity.java, which
 * joins the build with the feedback issue (it needs the report utilities and the bug report
 * sending, not built yet). It carries only what app/ui/ErrorDialog uses: the feedback intent
 * with a stack trace, under the same extras as the real class. As a screen it sends nothing and
 * goes back at once. Delete this file when the real FeedbackActivity joins the build.
 * It lives in stubs/app/pending, outside its package's folder: the build leaves files out by
 * their path, so one at the real file's path would be left out with it.
 */
package cz.dalretra.pubtran.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.SearchOptions;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static abstract class FeedbackExtras {
        public static Intent createIntentWithStackTrace(int title, String message, String screen, SearchOptions searchOptions,
                                                        String[] journeys, boolean offline, String screenshotPath, String stackTrace) {
            return new Intent(App.getInstance(), FeedbackActivity.class).putExtra("title", title)
                    .putExtra("message", message).putExtra("screen", screen).putExtra("options", searchOptions)
                    .putExtra("journeys", journeys).putExtra("offline", offline)
                    .putExtra("screenshot", screenshotPath).putExtra("stackTrace", stackTrace);
        }
    }
}
