package cz.dalretra.pubtran.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cz.dalretra.pubtran.R;

import app.ui.RatingRequestDialog;
import app.ui.SearchFragment;
import app.util.AppPrefs;
import app.util.IdGenerator;
import app.util.IntentParser;

import cz.dalretra.pubtran.announcement.AnnouncementHelper;
import cz.dalretra.pubtran.departures.DeparturesView;

import cz.obrirel.killswitch.Killswitch;

/**
 * The start screen and root of the task. It hosts the search form (app.ui.SearchFragment under the
 * tag "search", which view/FromToView looks up) and the drawer with one row per screen that has no
 * other way in. BaseActivity and AppUtils.restartApp start it with SINGLE_TOP|CLEAR_TOP or a
 * cleared task, so a running one gets onNewIntent.
 */
public class MainActivity extends BaseActivity {

    private static final String searchFragmentTag = "search";
    private static final int historyRequestCode = IdGenerator.nextValue();
    private static final String announcementDialogTag = "announcement";
    private static final String ratingDialogTag = "rating";
    /** The launch (LAUNCH_COUNTER) from which the rating request shows, once (RATING_DIALOG_SHOWN). */
    private static final int ratingRequestLaunch = 10;

    private DrawerLayout drawerLayout;
    /** Next departures of the searches the user often makes from near here, above the form. */
    private DeparturesView departuresView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = getToolbar();
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        departuresView = new DeparturesView(this);
        ((ViewGroup) findViewById(R.id.departures_container)).addView(departuresView);

        // After recreation the fragment manager restores the form with its own state.
        if (savedInstanceState == null) {
            SearchFragment searchFragment = new SearchFragment();
            // Launch extras or a web link of a search become the form's arguments.
            searchFragment.setArguments(IntentParser.parseIntent(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_container, searchFragment, searchFragmentTag)
                    .commit();
            countLaunch();
        }

        findViewById(R.id.announcement).setOnClickListener(v -> onAnnouncementClicked());
        // The hidden features have no row of their own.
        findViewById(R.id.drawer_header).setOnLongClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        });
        AnnouncementHelper.updateData();

        Killswitch.init(this, "pubtran");

        // Brings the offline places file up to date with the server, once a day.
        app.stops.StopsCache.updateIfStale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnnouncementHelper.maybeShowAnnouncement(this, announcementDialogTag);
        findViewById(R.id.announcement).setVisibility(AnnouncementHelper.isWarningButtonVisible() ? View.VISIBLE : View.GONE);
        departuresView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        departuresView.onPause();
    }

    /**
     * Counts the fresh starts of the screen; the rating request shows at the first one from
     * ratingRequestLaunch on, and never again.
     */
    private void countLaunch() {
        int launches = AppPrefs.getInt("LAUNCH_COUNTER") + 1;
        AppPrefs.putInt("LAUNCH_COUNTER", launches);
        if (launches >= ratingRequestLaunch && !AppPrefs.getBoolean("RATING_DIALOG_SHOWN")) {
            new RatingRequestDialog().show(getSupportFragmentManager(), ratingDialogTag);
            AppPrefs.putBoolean("RATING_DIALOG_SHOWN", true);
        }
    }

    /** The warning button in the toolbar: the announcement again. */
    public void onAnnouncementClicked() {
        AnnouncementHelper.onWarningButtonClick(this, announcementDialogTag);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /** Drawer row (activity_main.xml). */
    public void onFavouritesClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, FavouritesActivity.class));
    }

    /** Drawer row (activity_main.xml); "edit" on an entry comes back with its options for the form. */
    public void onHistoryClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivityForResult(new Intent(this, HistoryActivity.class), historyRequestCode);
    }

    /** Drawer row (activity_main.xml). */
    public void onOfflineSettingsClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, OfflineSettingsActivity.class));
    }

    /** Drawer row (activity_main.xml). */
    public void onFeedbackClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(FeedbackActivity.FeedbackExtras.createIntent(R.string.feedback, null, "Hlavní obrazovka", null, null, false, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == historyRequestCode && resultCode == RESULT_OK) {
            SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(searchFragmentTag);
            searchFragment.setOptions(HistoryActivity.HistoryResult.getOptionsFromResult(data));
        }
    }
}
