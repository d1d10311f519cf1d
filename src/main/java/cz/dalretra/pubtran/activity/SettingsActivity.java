/*
 * Shows two switches backed by boolean preferences, plus a label that reports the stored
 * development backend URL. Each switch starts from its stored value and writes every change back.
 * Tapping the row around a switch toggles it, and that toggle goes through the same change
 * listener that saves the value.
 */
package cz.dalretra.pubtran.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cz.dalretra.pubtran.R;

import app.util.AppPrefs;
import app.util.ViewFinder;

public class SettingsActivity extends BaseActivity {

    private void bindSwitch(String key, int id) {
        SwitchCompat switchView = ViewFinder.findView(this, id);
        // The stored value is applied before the change listener is attached, so loading it does
        // not write it straight back.
        switchView.setChecked(AppPrefs.getBoolean(key));

        ViewGroup textWrapper = (ViewGroup) switchView.getParent();
        // The switch's parent must be a ViewGroup. A click on it toggles the switch, which fires
        // the checked-change listener below and saves the new value.
        textWrapper.setOnClickListener((v) -> { toggleSwitch(switchView, v); });

        switchView.setOnCheckedChangeListener((v, b) ->
            saveSwitchValue(key, v, b)
        );
    }

    private static void toggleSwitch(SwitchCompat switchView, View v) {
        switchView.toggle();
    }

    private static void saveSwitchValue(String key, CompoundButton v, boolean b) {
        AppPrefs.putBoolean(key, b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setupToolbar(getToolbar(), R.string.hidden_features);

        // The label text is the dev_backend string formatted with the stored URL.
        String devBackendUrl = getString(R.string.dev_backend, AppPrefs.getString("DEV_BACKEND_URL"));
        TextView useDevBackend = ViewFinder.findViewOfClass(TextView.class, this, R.id.use_dev_backend_label);
        useDevBackend.setText(devBackendUrl);

        bindSwitch("KEY_USE_DEV_BACKEND", R.id.use_dev_backend);
        bindSwitch("SHOW_DEBUG_INFO", R.id.show_debug_info);
    }
}
