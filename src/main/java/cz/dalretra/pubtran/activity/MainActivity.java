package cz.dalretra.pubtran.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cz.dalretra.pubtran.R;

import app.ui.SearchFragment;

import cz.obrirel.killswitch.Killswitch;

/**
 * The start screen and root of the task. It hosts the search form (app.ui.SearchFragment under the
 * tag "search", which view/FromToView looks up) and the drawer with one row per screen that has no
 * other way in. BaseActivity and AppUtils.restartApp start it with SINGLE_TOP|CLEAR_TOP or a
 * cleared task, so a running one gets onNewIntent.
 */
public class MainActivity extends BaseActivity {

    private static final String searchFragmentTag = "search";

    private DrawerLayout drawerLayout;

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

        // After recreation the fragment manager restores the form with its own state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_container, new SearchFragment(), searchFragmentTag)
                    .commit();
        }

        Killswitch.init(this, "pubtran");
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
}
