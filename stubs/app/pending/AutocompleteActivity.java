/*
 * Temporary stand-in for src/main/java/cz/dalretra/pubtran/activity/AutocompleteActivity.java,
 * which joins the build with the place-search issue (it needs the place search engine, the native
 * autocomplete and the map place picker, none of them built yet). It carries only what the start
 * screen (view/FromToView, activity/OptionsActivity) uses: the launch intent and the result
 * intent, under the same extras as the real class. As a screen it picks nothing and goes back at
 * once. Delete this file when the real AutocompleteActivity joins the build.
 * It lives in stubs/app/pending, outside its package's folder: the build leaves files out by
 * their path, so one at the real file's path would be left out with it.
 */
package cz.dalretra.pubtran.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.StartEndVia;

public class AutocompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public abstract static class LaunchIntents {
        public static Intent createIntent(StartEndVia startEndVia, Place startPlace, Place endPlace, Location location) {
            return new Intent(App.getInstance(), AutocompleteActivity.class).putExtra("startEndVia", startEndVia)
                    .putExtra("start", startPlace).putExtra("end", endPlace).putExtra("location", location);
        }
    }

    public abstract static class ResultIntents {
        public static Intent createResultIntent(StartEndVia startEndVia, AnnotatedPlace place, boolean confirmedViaKeyboard) {
            return new Intent().putExtra("startEndVia", startEndVia).putExtra("place", place)
                    .putExtra("confirmedViaKeyboard", confirmedViaKeyboard);
        }

        public static StartEndVia getResultStartEndVia(Intent intent) {
            return (StartEndVia) intent.getSerializableExtra("startEndVia");
        }

        public static AnnotatedPlace getResultPlace(Intent intent) {
            return intent.getParcelableExtra("place");
        }

        public static boolean isConfirmedViaKeyboard(Intent intent) {
            return intent.getBooleanExtra("confirmedViaKeyboard", false);
        }
    }
}
