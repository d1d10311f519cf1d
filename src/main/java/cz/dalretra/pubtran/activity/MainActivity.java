package cz.dalretra.pubtran.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen and root of the task (AppUtils.restartApp starts it with a cleared task). It
 * will host the search form (app.ui.SearchFragment, tag "search"); until then it shows nothing.
 */
public class MainActivity extends AppCompatActivity {
}
