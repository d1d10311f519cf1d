/*
 * Screen for offline settings: two radio groups for offline mode and timetable update mode, plus a
 * row for the timetable package. It observes three LiveData values from SettingsViewModel. Each
 * radio group mirrors its value, and user choices write back through setters. The package row
 * shows size, version or progress according to the package status and wires its action icon to
 * download or remove. Observers are registered before setContentView; this works because LiveData
 * only delivers to an owner that is at least started, which is after onCreate.
 */
package cz.dalretra.pubtran.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.search.MapPackage;

import app.util.ViewFinder;

import app.viewmodel.SettingsViewModel;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.OfflineMode;
import cz.dalretra.pubtran.domain.TimetableUpdateMode;

import java.util.List;
import java.util.Locale;

public class OfflineSettingsActivity extends BaseActivity
{
    private SettingsViewModel viewModel;

    /**
     * A value matching neither mode leaves the group unchanged. check() also fires the change
     * listener, so the shown value is written back to the view model.
     */
    private void showOfflineMode(OfflineMode offlineMode)
    {
        RadioGroup group = findViewById(R.id.offline_mode);

        if (offlineMode == OfflineMode.AUTOMATIC)
        {
            group.check(R.id.automatic);
        }
        else if (offlineMode == OfflineMode.ALWAYS)
        {
            group.check(R.id.always);
        }
    }

    private void showUpdateMode(TimetableUpdateMode timetableUpdateMode)
    {
        RadioGroup group = findViewById(R.id.automatic_updates);

        if (timetableUpdateMode == TimetableUpdateMode.NEVER)
        {
            group.check(R.id.never);
        }
        else if (timetableUpdateMode == TimetableUpdateMode.WIFI_ONLY)
        {
            group.check(R.id.wifi_only);
        }
        else if (timetableUpdateMode == TimetableUpdateMode.ALWAYS)
        {
            group.check(R.id.always);
        }
    }

    /**
     * Only the first package in the list is shown; an empty list leaves the row as it is.
     */
    private void showTimetable(List<MapPackage> packages)
    {
        if (packages.size() == 0)
        {
            return;
        }

        MapPackage mapPackage = packages.get(0);
        String title = mapPackage.getTitle();

        TextView textView = ViewFinder.findViewOfClass(TextView.class, this, R.id.timetable_title);
        textView.setText(title);

        TextView subtitleText = ViewFinder.findView(this, R.id.timetable_subtitle);
        ImageView actionIcon = ViewFinder.findView(this, R.id.timetable_action);

        // Sizes are divided by 1000*1000 and shown with one decimal, e.g. 12,345,678 bytes shows
        // as 12.3 MB. While downloading or updating, the icon has no click action, and any status
        // not listed here throws.
        switch (mapPackage.getStatus())
        {
            case DEFAULT:
                subtitleText.setText(String.format(Locale.getDefault(), "%.01f MB, verze %d", (double)mapPackage.getTotalBytes() / (1000 * 1000), mapPackage.getAvailableVersion()));
                actionIcon.setImageResource(R.drawable.download);
                actionIcon.setOnClickListener(this::onDownloadClicked);
                break;
            case DOWNLOADING:
                subtitleText.setText(String.format(Locale.getDefault(), "Stahuji: %.01f MB", (double)mapPackage.getDownloadedBytes() / (1000 * 1000)));
                actionIcon.setImageResource(R.drawable.refresh);
                actionIcon.setOnClickListener(null);
                break;
            case UPDATING:
                subtitleText.setText("Probíhá aktualizace");
                actionIcon.setImageResource(R.drawable.refresh);
                actionIcon.setOnClickListener(null);
                break;
            case UP_TO_DATE:
                subtitleText.setText("Aktuální, verze " + mapPackage.getInstalledVersion());
                actionIcon.setImageResource(R.drawable.close);
                // The lambda captures this package so removal uses its id.
                actionIcon.setOnClickListener(v -> onRemoveClicked(mapPackage, v));
                break;
            case UPDATE_AVAILABLE:
                subtitleText.setText(String.format(Locale.getDefault(), "Aktualizace k dispozici: verze %d, %.01f MB", mapPackage.getAvailableVersion(), (double)mapPackage.getTotalBytes() / (1000 * 1000)));
                actionIcon.setImageResource(R.drawable.download);
                actionIcon.setOnClickListener(this::onCheckUpdateClicked);
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        viewModel.getTimetableUpdateMode().observe(this, timetableUpdateMode -> showUpdateMode(timetableUpdateMode));
        viewModel.getOfflineMode().observe(this, offlineMode -> showOfflineMode(offlineMode));
        viewModel.getFavorites().observe(this, packages -> showTimetable(packages));

        setContentView(R.layout.activity_offline_settings);

        setupToolbar(getToolbar(), R.string.offline_settings);

        ((RadioGroup) findViewById(R.id.offline_mode)).setOnCheckedChangeListener((group, checkedId) -> onOfflineModeChanged(group, checkedId));
        ((RadioGroup) findViewById(R.id.automatic_updates)).setOnCheckedChangeListener((group, checkedId) -> onUpdateModeChanged(group, checkedId));
    }

    /**
     * IDs belonging to neither option are ignored.
     */
    private void onOfflineModeChanged(RadioGroup mode, int checkedId)
    {
        if (checkedId == R.id.automatic)
        {
            viewModel.setOfflineMode(OfflineMode.AUTOMATIC);
        }
        else if (checkedId == R.id.always)
        {
            viewModel.setOfflineMode(OfflineMode.ALWAYS);
        }
    }

    private void onUpdateModeChanged(RadioGroup mode, int checkedId)
    {
        if (checkedId == R.id.never)
        {
            viewModel.setTimetableUpdateMode(TimetableUpdateMode.NEVER);
        }
        else if (checkedId == R.id.wifi_only)
        {
            viewModel.setTimetableUpdateMode(TimetableUpdateMode.WIFI_ONLY);
        }
        else if (checkedId == R.id.always)
        {
            viewModel.setTimetableUpdateMode(TimetableUpdateMode.ALWAYS);
        }
    }

    /**
     * Download and update-check both call the same view-model download.
     */
    private void onDownloadClicked(View v)
    {
        viewModel.downloadPid();
    }

    private void onCheckUpdateClicked(View v)
    {
        viewModel.downloadPid();
    }

    private void onRemoveClicked(MapPackage mapPackage, View v)
    {
        viewModel.removePid(mapPackage.getId());
    }
}
