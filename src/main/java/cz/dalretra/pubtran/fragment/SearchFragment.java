/*
 * Runs the main search form, which keeps one mutable SearchOptions for start, end, time and
 * extended options, and shows it through a FromToView and a few summary views. The options are
 * built from the DAO's saved options or restored from instance state in onCreate, and may then be
 * replaced by fragment arguments in onViewCreated. Every edit of places, time or options goes
 * through onOptionsChanged, which sends a copy with the current places to ResultsLoader. A search
 * validates the form, launches ResultsActivity with its own copy, and any error it returns becomes
 * a FormErrorDialog. If the fragment stays paused for more than five minutes, onResume resets the
 * whole form.
 */
package cz.dalretra.pubtran.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.LogActivity;
import cz.dalretra.pubtran.activity.MainActivity;
import cz.dalretra.pubtran.activity.OptionsActivity;
import cz.dalretra.pubtran.activity.ResultsActivity;
import cz.dalretra.pubtran.announcement.AnnouncementHelper;
import cz.dalretra.pubtran.db.SearchOptionsDao;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.stats.Analytics;
import cz.dalretra.pubtran.task.GetJourney;
import cz.dalretra.pubtran.task.ResultsLoader;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.Generate;
import cz.dalretra.pubtran.utils.LocationTool;
import cz.dalretra.pubtran.utils.StopWatch;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.Utils;
import cz.dalretra.pubtran.view.FromToView;

import java.io.IOException;

public class SearchFragment extends Fragment implements DateTimeDialog.Parent, LocationInaccurateDialog.Parent {
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), compared with the elapsedRealtime gap
     * between onPause and onResume.
     */
    private static final int UI_RESET_INTERVAL = 5 * 60 * 1000;
    /**
     * Request codes are generated when the class loads; onActivityResult2 dispatches on them and
     * hands any other code to the FromToView.
     */
    private static final int REQUEST_OPTIONS = Generate.id();
    private static final int REQUEST_SEARCH = Generate.id();
    private static final String DIALOG_TIME = Generate.tag();
    private static final String DIALOG_FORM_ERROR = Generate.tag();
    private FromToView fromToView;
    private SearchOptions options;
    /**
     * elapsedRealtime at the last onPause, or null before the first pause; it is kept in the saved
     * state so the reset timeout survives recreation, and it does not move when the wall clock is
     * changed.
     */
    private Long lastOnPause;
    /**
     * Last location reported by LocationTool; it is only passed to Analytics and may still be null
     * when a search starts.
     */
    private Location location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers onLocationUpdated with this fragment as the owner before the options are set
        // up.
        LocationTool.get().observe(this, this::onLocationUpdated);

        // A fresh start builds options from the saved defaults, while a recreation keeps the
        // options and the pause time the fragment had before.
        if (savedInstanceState == null) {
            resetOptions();
        } else {
            options = savedInstanceState.getParcelable("options");
            lastOnPause = (Long) savedInstanceState.getSerializable("lastOnPause");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_search, container, false);

        fromToView = (FromToView) Find.find(layout, R.id.from_to);
        // The view gets a reference back to this fragment, and results it started are forwarded to
        // it from onActivityResult2.
        fromToView.setFragment(this);

        layout.findViewById(R.id.time_container).setOnClickListener(v -> onTimeContainerClicked());
        layout.findViewById(R.id.reset_time).setOnClickListener(v -> onResetTimeClicked());
        // The options screen starts from the current options, and its result comes back under
        // REQUEST_OPTIONS.
        layout.findViewById(R.id.options).setOnClickListener(v -> startActivityForResult(
                OptionsActivity.LaunchIntent.create(options, getActivity()), REQUEST_OPTIONS));
        layout.findViewById(R.id.clear_options).setOnClickListener(v -> onClearOptionsClicked());
        layout.findViewById(R.id.search).setOnClickListener(v -> onSearchClicked());

        layout.findViewById(R.id.announcement).setOnClickListener(v -> ((MainActivity) getActivity()).onAnnouncementClicked());

        return layout;
    }

    private boolean onLogOpened(View view) {
        startActivity(new Intent(getActivity(), LogActivity.class));
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are applied only on first creation and replace the options built in onCreate;
        // with perform_search set, the search runs at once with the argument places.
        if (savedInstanceState == null && getArguments() != null) {
            Bundle arguments = getArguments();
            options = Arguments.getOptions(arguments);
            fromToView.setStart(AnnotatedPlace.other(options.getStart()));
            fromToView.setEnd(AnnotatedPlace.other(options.getEnd()));
            fromToView.updatePlaceViews();
            updateTimeView();

            if (Arguments.getPerformSearch(arguments)) {
                onSearchClicked();
            }
        }

        // Runs on every path so the summary matches whichever options are now held.
        updateOptionsUi();
    }

    /**
     * Posts the real handling to a Handler on the current looper, so onActivityResult2 runs after
     * this callback has returned rather than inside it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Run async.
        new Handler().post(() -> onActivityResult2(requestCode, resultCode, data));
    }

    /**
     * An options result replaces the whole options object; resultCode is not checked there, and
     * null data only logs a bare exception and keeps the current options.
     */
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OPTIONS) {
            if (data == null) {
                Crashlytics.logException(new Exception());
                return;
            }

            options = OptionsActivity.ResultIntent.getOptions(data);
            updateOptionsUi();
        } else if (requestCode == REQUEST_SEARCH && resultCode == ResultsActivity.RESULT_ERROR) {
            Exception e = ResultsActivity.ResultIntent.getException(data);
            // This local shadows the field and holds the options that were actually searched,
            // including the concrete time, for the error dialog.
            SearchOptions options = ResultsActivity.ResultIntent.getOptions(data);
            handleSearchException(e, options);
        } else {
            fromToView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps the exception class to a title and message, checked in order with the first match
     * winning. showOptions decides whether the searched options go to the dialog, and only parse
     * errors add a stack trace as output. Any other type throws AssertionError, so ResultsActivity
     * may only return these types.
     */
    private void handleSearchException(Exception exception, SearchOptions options) {
        String title, message;
        String output = null;
        boolean showOptions;

        if (exception instanceof GetJourney.RouteNotFoundException) {
            title = getString(R.string.err_not_found_title);
            // With default options the plain message is used; otherwise the message lists the
            // extended options that were set.
            message = options.isDefault() ? getString(R.string.err_not_found) : extendedOptionsErrorMessage(options);
            showOptions = true;
        } else if (exception instanceof GetJourney.NoDataForLocationException) {
            title = getString(R.string.err_title_no_data);
            message = getString(R.string.err_no_data);
            showOptions = false;
        } else if (exception instanceof GetJourney.FromToEqualException) {
            title = getString(R.string.error);
            message = getString(R.string.err_start_end_equal);
            showOptions = false;
        } else if (exception instanceof GetJourney.TooEarlyException) {
            title = getString(R.string.err_too_early_title);
            message = getString(R.string.err_too_early);
            showOptions = false;
        } else if (exception instanceof GetJourney.ParseException) {
            title = getString(R.string.err_unknown_title);
            message = getString(R.string.err_unknown);
            output = Log.getStackTraceString(exception);
            showOptions = true;
        } else if (exception instanceof IOException) {
            title = getString(R.string.err_connection_title);
            message = getString(R.string.err_connection);
            showOptions = false;
        } else {
            throw new AssertionError();
        }

        FormErrorDialog dialog = FormErrorDialog.newIntance(title, message, showOptions ? options : null, output);
        // Because this runs from a posted callback, it may come after the state was saved, where a
        // plain commit would throw; with this call the dialog can instead be lost on a later
        // restore.
        getChildFragmentManager().beginTransaction().add(dialog, DIALOG_FORM_ERROR).commitAllowingStateLoss();
    }

    /**
     * The summary holds one option per line, so "A\nB" becomes "• A\n• B\n" after the heading and
     * a blank line.
     */
    private String extendedOptionsErrorMessage(SearchOptions options) {
        String message = getString(R.string.you_have_these_options_set) + "\n\n";

        String extendedOptionsSummary = Utils.extendedOptionsSummary(options);
        message += "• " + extendedOptionsSummary.replace("\n", "\n• ") + "\n";

        return message;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paused at 1000000 ms and resumed at 1400000 ms gives 400000 > 300000, so the form is
        // reset; a gap of exactly 300000 keeps it.
        if (lastOnPause != null && SystemClock.elapsedRealtime() - lastOnPause > UI_RESET_INTERVAL) {
            resetUi();
        }

        // Refreshed on each resume because the "now" text and the relative date depend on the
        // current time.
        updateTimeView();
        updateAnnouncementIcon();
    }

    private void updateAnnouncementIcon() {
        boolean visible = AnnouncementHelper.isWarningButtonVisible();
        getView().findViewById(R.id.announcement).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        lastOnPause = SystemClock.elapsedRealtime();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("options", options);
        // The value may be null; onCreate reads it back with a cast to Long.
        outState.putSerializable("lastOnPause", lastOnPause);
    }

    public void onLocationUpdated(Location location) {
        this.location = location;
    }

    /**
     * Forwards to onOptionsChanged so the loader sees the new places.
     */
    public void onStartEndMaybeChanged() {
        onOptionsChanged();
    }

    /**
     * Replaces the whole options object and marks both places as coming from history before
     * refreshing the views and the loader.
     */
    public void onHistoryItemSelected(SearchOptions selectedOptions) {
        options = selectedOptions;
        fromToView.setStart(AnnotatedPlace.fromHistory(selectedOptions.start));
        fromToView.setEnd(AnnotatedPlace.fromHistory(selectedOptions.end));
        updateTimeView();
        updateOptionsUi();
        onOptionsChanged();
    }

    @Override
    public void onTimeSet(long time, boolean isDeparture) {
        options.setIsDeparture(isDeparture);
        // A departure within the current minute is stored as null, meaning "now", so it keeps
        // following the clock; an arrival always keeps an explicit time, even in the same minute.
        if (TimeUtils.isSameMinute(TimeUtils.modifiedCurrentTime(), time) && isDeparture) {
            options.setTimeMillis(null);
        } else {
            options.setTimeMillis(time);
        }
        updateTimeView();
        onOptionsChanged();
    }

    private void onClearOptionsClicked() {
        // The cleared options are written through the DAO, which is also where resetOptions reads
        // its defaults.
        options.resetExtendedOptions();
        SearchOptionsDao.get().addOrUpdate(options);
        updateOptionsUi();
        onOptionsChanged();
    }

    public void onTimeContainerClicked() {
        // Showing the dialog can throw IllegalStateException; it is only logged, and no dialog
        // appears.
        try {
            DateTimeDialog.newInstance(options.getTimeMillis() != null
                            ? options.getTimeMillis()
                            : TimeUtils.modifiedCurrentTime(),
                    options.isDeparture()).show(getChildFragmentManager(), DIALOG_TIME);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    public void onResetTimeClicked() {
        options.setTimeMillis(null);
        options.setIsDeparture(true);
        updateTimeView();
        onOptionsChanged();
    }

    /**
     * Checks run in order: a missing place, equal places, then the location dialog for the start
     * and then the end. Each failure shows a dialog and returns, so search() runs only when all of
     * them pass. search() is public and overrides a parent method, so it can also be reached
     * without these checks.
     */
    public void onSearchClicked() {
        Place start = fromToView.getStart();
        Place end = fromToView.getEnd();

        if (start == null || end == null) {
            FormErrorDialog.newIntance(
                    getString(R.string.error),
                    getString(R.string.err_input_missing),
                    null,
                    null
            ).show(getChildFragmentManager(), DIALOG_FORM_ERROR);
            return;
        }

        if (start.equals(end)) {
            FormErrorDialog.newIntance(
                    getString(R.string.error),
                    getString(R.string.err_start_end_equal),
                    null,
                    null
            ).show(getChildFragmentManager(), DIALOG_FORM_ERROR);
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        // A true return means a dialog was shown, so the search stops here.
        if (Utils.showLocationDialogIfNeeded(start, fragmentManager)) {
            return;
        }

        if (Utils.showLocationDialogIfNeeded(end, fragmentManager)) {
            return;
        }

        search();

        Crashlytics.log("Klik na \"hledat\" na hlavní obrazovce, z " + start.name + " do " + end.name);
    }

    @Override
    public void search() {
        StopWatch.searchClicked();

        // Works on a copy, so the field keeps a null time for "now" while the search gets a
        // concrete modifiedCurrentTime.
        SearchOptions optionsForSearch = new SearchOptions(options);
        optionsForSearch.setStart(fromToView.getStart());
        optionsForSearch.setEnd(fromToView.getEnd());
        optionsForSearch.setTimeMillis(options.getTimeMillis() != null ? options.getTimeMillis() : TimeUtils.modifiedCurrentTime());
        Crashlytics.log("will create search intent from main screen");
        startActivityForResult(ResultsActivity.LaunchIntent.createSearch(getActivity(), optionsForSearch), REQUEST_SEARCH);

        // The place notes come from the annotated places; location may be null.
        Analytics.logSearch(optionsForSearch, fromToView.getAnnotatedStart().getNote(), fromToView.getAnnotatedEnd().getNote(), location);
    }

    private void updateTimeView() {
        // A null time means "now": the text is then just the now string, otherwise the direction,
        // a relative date and the time.
        boolean isNow = options.getTimeMillis() == null;
        String timeText = isNow
                ? getString(R.string.now)
                : getString(options.isDeparture() ? R.string.departure : R.string.arrival) + " "
                + TimeUtils.formatDateRelative(options.getTimeMillis(), false, getActivity()) + " "
                + TimeUtils.formatTime(options.getTimeMillis(), false);
        timeText += " ";
        Find.find(TextView.class, getView(), R.id.time_text).setText(timeText);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the time is reset.
        Find.find(getView(), R.id.reset_time).setVisibility(isNow ? View.INVISIBLE : View.VISIBLE);
        Find.find(getView(), R.id.reset_time).setClickable(true);
    }

    private void updateOptionsUi() {
        String summary = Utils.extendedOptionsSummary(options);
        // An empty summary means no extended options are set, and the clear button and the summary
        // are then both removed with GONE.
        boolean hasExtraOptions = !summary.equals("");
        Find.find(getView(), R.id.clear_options).setVisibility(hasExtraOptions ? View.VISIBLE : View.GONE);
        TextView optionsSummary = (TextView) Find.find(getView(), R.id.options_summary);
        optionsSummary.setVisibility(hasExtraOptions ? View.VISIBLE : View.GONE);
        optionsSummary.setText(summary);
    }

    /**
     * Called from onResume after the timeout; it replaces the options and clears the places in the
     * FromToView.
     */
    private void resetUi() {
        resetOptions();
        updateTimeView();
        updateOptionsUi();
        fromToView.reset();
    }

    /**
     * Starts from new default options and copies settings from the DAO's saved options when any
     * exist.
     */
    private void resetOptions() {
        options = new SearchOptions();

        SearchOptions saved = SearchOptionsDao.get().getSearchOptions();
        if (saved != null) {
            options.presetFromSavedOptions(saved);
        }
    }

    /**
     * The loader gets a copy with the current places; a null time becomes System.currentTimeMillis
     * here, whereas search() uses modifiedCurrentTime instead.
     */
    private void onOptionsChanged() {
        SearchOptions optionsForLoader = new SearchOptions(options);
        optionsForLoader.setStart(fromToView.getStart());
        optionsForLoader.setEnd(fromToView.getEnd());
        if (optionsForLoader.getTimeMillis() == null) {
            optionsForLoader.setTimeMillis(System.currentTimeMillis());
        }
        ResultsLoader.instance.load(optionsForLoader, true);
    }

    /**
     * Bundle keys for the fragment arguments; getPerformSearch gives false when the key is absent,
     * as Bundle.getBoolean defaults to false.
     */
    public static class Arguments {
        public static Bundle create(SearchOptions options, boolean performSearch) {
            Bundle args = new Bundle();
            args.putParcelable("options", options);
            args.putBoolean("perform_search", performSearch);
            return args;
        }

        public static SearchOptions getOptions(Bundle fragmentArguments) {
            return fragmentArguments.getParcelable("options");
        }

        public static Long getDepartureTime(Bundle fragmentArguments) {
            return (Long) fragmentArguments.getSerializable("departure_time");
        }

        public static boolean getPerformSearch(Bundle fragmentArguments) {
            return fragmentArguments.getBoolean("perform_search");
        }
    }
}
