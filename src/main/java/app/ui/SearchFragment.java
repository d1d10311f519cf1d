/*
 * Main journey-search screen. It keeps the current SearchOptions (time, departure or arrival,
 * extended options) alongside FromToView's start and end places, and turns them into a
 * ResultsActivity search started for a result. Changes to time or options are recorded in the
 * search history through saveToHistory. A search runs the AppUtils location warnings and goes
 * ahead through onSkip when neither reports true; InaccurateLocationDialog can also call onSkip
 * later. Options and the last pause time survive recreation through instance state, and a pause
 * longer than five minutes reloads the saved options and clears the places.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.OptionsActivity;
import cz.dalretra.pubtran.activity.ResultsActivity;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.view.ExtendedOptionsInfo;
import cz.dalretra.pubtran.view.FromToView;

import app.analytics.AnalyticsLogger;
import app.data.SearchOptionsDao;
import app.exceptions.JourneySearchCache;
import app.exceptions.JourneySearchTask;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Hooks;
import app.util.IdGenerator;
import app.util.LocationProvider;
import app.util.TimeUtils;
import app.util.ViewFinder;

public class SearchFragment extends Fragment implements DateTimeDialog.OnDateTimeSelectedListener,
                                                        InaccurateLocationDialog.OnSkipListener,
                                                        ErrorDialog.ErrorDialogListener {

    /**
     * Request codes are drawn from IdGenerator when the class loads; handleActivityResult uses
     * them to tell options and results replies apart, and passes any other code to FromToView.
     */
    private static final int optionsRequestCode = IdGenerator.nextValue();
    private static final int resultsRequestCode = IdGenerator.nextValue();

    /**
     * Tags under which the time and error dialogs are added to the child fragment manager.
     */
    private static final String timeDialogTag = IdGenerator.nextValueString();
    private static final String errorDialogTag = IdGenerator.nextValueString();

    /**
     * After a pause longer than this, the saved options are reloaded and the places cleared.
     */
    private static final long RESET_TIME_AFTER_MS = 5 * 60 * 1000;

    private FromToView fromToView;
    private SearchOptions options;

    /**
     * Latest location from LocationProvider, used only for analytics in onSkip; it stays null
     * until the first update.
     */
    private Location location;
    /**
     * SystemClock.elapsedRealtime at the last pause, or null before any pause; it is boxed so it
     * can be saved and restored as a possibly absent value.
     */
    private Long lastPauseTime;

    /**
     * Builds and reads the fragment argument bundle; onViewCreated applies these arguments only on
     * first creation.
     */
    public static abstract class SearchArguments {
        public static Bundle createArgs(SearchOptions options, boolean performSearch) {
            Bundle args = new Bundle();
            args.putParcelable("options", options);
            args.putBoolean("perform_search", performSearch);

            return args;
        }

        public static SearchOptions getOptions(Bundle arguments) {
            return arguments.getParcelable("options");
        }

        public static boolean getPerformSearch(Bundle arguments) {
            return arguments.getBoolean("perform_search");
        }
    }

    private void onResetTimeClicked(View v) {
        resetTime();
    }

    private void onOptionsClicked(View view) {
        startActivityForResult(OptionsActivity.OptionsIntent.createIntent(options, getActivity()), optionsRequestCode);
    }

    private void onClearOptionsClicked(View view) {
        clearExtendedOptions();
    }

    private void onSearchClicked(View view) {
        search();
    }

    private void onCloseTipClicked(View view) {
        hideTip();
    }

    private void onTimeClicked(View view) {
        showTimePicker();
    }

    /**
     * The reset options are persisted and the info row refreshed before the change is recorded in
     * history.
     */
    private void clearExtendedOptions() {
        options.resetExtendedOptions();
        SearchOptionsDao.get().save(options);
        updateOptionsInfo();

        saveToHistory();
    }

    private void saveToHistory() {
        // A copy is used so that setting the places and time leaves this.options untouched.
        SearchOptions historyOptions = new SearchOptions(options);
        historyOptions.setStart(fromToView.getStart());
        historyOptions.setEnd(fromToView.getEnd());
        // A null time means "now"; the history entry gets the current wall-clock time instead.
        if (historyOptions.getTimeMillis() == null) {
            historyOptions.setTimeMillis(System.currentTimeMillis());
        }

        JourneySearchCache.INSTANCE.search(historyOptions, true);
    }

    private void loadSavedOptions() {
        // Starts from defaults and copies preset values from the latest saved options; when
        // nothing is saved, the defaults remain.
        options = new SearchOptions();
        SearchOptions savedOptions = SearchOptionsDao.get().loadLatestOptions();
        if (savedOptions != null) {
            options.presetFromSavedOptions(savedOptions);
        }
    }

    /**
     * Called from onResume after a pause longer than RESET_TIME_AFTER_MS.
     */
    private void refreshAfterLongPause() {
        loadSavedOptions();
        updateTimeText();
        updateOptionsInfo();
        fromToView.clearPlaces();
    }

    private void updateOptionsInfo() {
        boolean hasExtendedOptions = options.hasExtendedOptions();

        // The clear button is shown only while extended options are set.
        ViewFinder.findView(getView(), R.id.clear_options).setVisibility(hasExtendedOptions ? View.VISIBLE : View.GONE);
        ((ExtendedOptionsInfo) ViewFinder.findView(getView(), R.id.extended_options_info)).setOptions(options);
    }

    private void updateTimeText() {
        // A null time shows the "now" text and hides reset; otherwise the text is the departure or
        // arrival label, the relative day and the time, joined by spaces. A trailing space is
        // appended in both cases.
        boolean isNow = options.getTimeMillis() == null;
        String text = isNow
                ? getString(R.string.now)
                : getString(options.isDeparture() ? R.string.departure : R.string.arrival)
                    + " "
                    + TimeUtils.formatRelativeDay(options.getTimeMillis(), false, getActivity())
                    + " "
                    + TimeUtils.formatTime(options.getTimeMillis(), false);
        text += " ";
        ViewFinder.findViewOfClass(TextView.class, getView(), R.id.time_text).setText(text);
        // INVISIBLE, unlike GONE, keeps the reset button's space in the layout.
        ViewFinder.findView(getView(), R.id.reset_time).setVisibility(isNow ? View.INVISIBLE : View.VISIBLE);
        ViewFinder.findView(getView(), R.id.reset_time).setClickable(true);
    }

    private void showErrorDialog(Exception exception, SearchOptions failedSearchOptions) {
        ErrorDialog dialog = ErrorDialog.newInstance(exception, failedSearchOptions);
        // The dialog is added through a committed transaction; this runs from postActivityResult,
        // one main-loop pass after the result arrived.
        getChildFragmentManager().beginTransaction().add(dialog, errorDialogTag).commit();
    }

    private void setupNightModeTip(View rootView, Bundle savedInstanceState) {
        // The counter is how many more fresh creations show the tip. For example, 3 shows it and
        // stores 2, and 0 hides it. A variant of 0 picks text a and any other value picks text b.
        int counter = AppPrefs.getInt("NIGHT_MODE_TIP_COUNTER");
        int variant = AppPrefs.getInt("NIGHT_MODE_AB_VARIANT");

        ViewFinder.findView(rootView, R.id.tip).setVisibility(counter > 0 ? View.VISIBLE : View.GONE);
        ViewFinder.findViewOfClass(TextView.class, rootView, R.id.tip_text)
                  .setText(variant == 0 ? R.string.night_mode_a : R.string.night_mode_b);

        // Restored instances do not count down, so recreating the screen does not use up a
        // showing.
        if (savedInstanceState == null && counter > 0) {
            AppPrefs.putInt("NIGHT_MODE_TIP_COUNTER", counter - 1);
        }
    }

    private void postActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing reply from the options screen is reported to Crashlytics and otherwise
        // ignored.
        if (requestCode == optionsRequestCode) {
            if (data == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception());
                return;
            }
            options = OptionsActivity.OptionsResultIntent.getOptions(data);
            updateOptionsInfo();
        } else if (requestCode == resultsRequestCode && resultCode == ResultsActivity.resultError) {
            showErrorDialog(ResultsActivity.ResultActivityResult.getResultException(data),
                            ResultsActivity.ResultActivityResult.getResultSearchOptions(data));
        } else {
            fromToView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void hideTip() {
        final View tip = getView().findViewById(R.id.tip);
        // Slides the tip down by its own height over 150 ms, then sets it GONE; the counter is
        // zeroed so the tip stops appearing.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                tip, "y",
                tip.getY(),
                tip.getY() + tip.getHeight());
        animator.setDuration(150);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tip.setVisibility(View.GONE);
            }
        });

        animator.start();

        AppPrefs.putInt("NIGHT_MODE_TIP_COUNTER", 0);
    }

    /**
     * Uses fromToView, so the view must already be created. Places are wrapped with
     * AnnotatedPlace.fromHistory, then the texts are refreshed and the change is recorded in
     * history.
     */
    public void setOptions(SearchOptions options) {
        this.options = options;
        fromToView.setStart(AnnotatedPlace.fromHistory(options.start));
        fromToView.setEnd(AnnotatedPlace.fromHistory(options.end));
        fromToView.updateTexts();

        updateTimeText();
        updateOptionsInfo();
        saveToHistory();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns to the default: departure "now".
     */
    public void resetTime() {
        options.setTimeMillis(null);
        options.setIsDeparture(true);
        updateTimeText();

        saveToHistory();
    }

    /**
     * Missing or identical start and end places show an ErrorDialog and return without searching.
     */
    public void search() {
        Place start = fromToView.getStart();
        Place end = fromToView.getEnd();

        if (start == null || end == null) {
            ErrorDialog.newInstance(new JourneySearchTask.SearchFailure(), null)
                       .show(getChildFragmentManager(), errorDialogTag);
            return;
        }

        if (start.equals(end)) {
            ErrorDialog.newInstance(new JourneySearchTask.RequestTimeoutException(), null)
                       .show(getChildFragmentManager(), errorDialogTag);
            return;
        }

        // The places are replaced by their annotated forms before searching.
        fromToView.setStart(fromToView.getAnnotatedStart());
        fromToView.setEnd(fromToView.getAnnotatedEnd());
        fromToView.updateTexts();

        FragmentManager manager = getChildFragmentManager();

        // The second check runs only when the first returns false. The search starts here only
        // when both return false; because this fragment implements OnSkipListener, a dialog in the
        // child manager can start it later through onSkip.
        if (!AppUtils.showLocationWarning(start, manager) && !AppUtils.showLocationWarning(end, manager)) {
            onSkip();

            // Leaves a Crashlytics breadcrumb with both place names.
            FirebaseCrashlytics.getInstance().log("Klik na \"hledat\" na hlavní obrazovce, z " + start.name + " do " + end.name);
        }
    }

    public void onHistoryRefresh() {
        saveToHistory();
    }

    public void showTimePicker() {
        // When the time is "now", the picker opens at the current Prague time. show throws
        // IllegalStateException if called after the state has been saved, so that case is reported
        // rather than crashing.
        try {
            DateTimeDialog.newInstance(options.getTimeMillis() == null
                                                   ? TimeUtils.pragueTimeNowMillis()
                                                   : options.getTimeMillis(),
                                       options.isDeparture())
                          .show(getChildFragmentManager(), timeDialogTag);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //---------------------------------------------------------------------------------------
    // events
    //---------------------------------------------------------------------------------------

    @Override
    public void onRetryRequested() {
        // A retry from the error dialog reopens the options screen with the current options.
        startActivityForResult(OptionsActivity.OptionsIntent.createIntent(options, getActivity()), optionsRequestCode);
    }

    @Override
    public void onSearchRequested(SearchOptions options, boolean isFromHistory) {
        Hooks.init();

        FirebaseCrashlytics.getInstance().log("will create search intent from main screen");
        startActivityForResult(
                ResultsActivity.ResultsIntents.searchIntent(getActivity(), options, isFromHistory),
                resultsRequestCode);
    }

    // from DateTimeDialog.OnDateTimeSelectedListener

    @Override
    public void onDateTimeSelected(long timeMillis, boolean isDeparture) {
        options.setIsDeparture(isDeparture);
        // Picking the current minute as a departure reverts to "now" (null). For example, at
        // 14:05:30, a departure at 14:05 becomes null, while an arrival at 14:05 stays fixed.
        if (TimeUtils.isSameMinute(TimeUtils.pragueTimeNowMillis(), timeMillis) && isDeparture) {
            options.setTimeMillis(null);
        } else {
            options.setTimeMillis(timeMillis);
        }
        updateTimeText();

        saveToHistory();
    }

    // from InaccurateLocationDialog.OnSkipListener

    @Override
    public void onSkip() {
        // Works on a copy holding the displayed places and a concrete time: null becomes the
        // current Prague time. The analytics call gets the places' notes and the last location,
        // which may be null.
        SearchOptions searchOptions = new SearchOptions(options);
        searchOptions.setStart(fromToView.getStart());
        searchOptions.setEnd(fromToView.getEnd());
        searchOptions.setTimeMillis(options.getTimeMillis() == null ? TimeUtils.pragueTimeNowMillis()
                                                                    : options.getTimeMillis());

        AnalyticsLogger.logSearch(searchOptions,
                                  fromToView.getAnnotatedStart().getNote(),
                                  fromToView.getAnnotatedEnd().getNote(),
                                  location);

        // Searches started here are marked as not coming from history.
        onSearchRequested(searchOptions, false);
    }

    //---------------------------------------------------------------------------------------
    // lifecycle
    //---------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // handled on the next pass of the main loop
        new Handler().post(() -> postActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On first creation the saved options are loaded; on recreation the options and pause time
        // come from the saved state instead.
        super.onCreate(savedInstanceState);

        // Location updates are only stored, for the analytics call in onSkip.
        LocationProvider.getInstance().observeLocation(this, location -> setLocation(location));

        if (savedInstanceState == null) {
            loadSavedOptions();
        } else {
            options = savedInstanceState.getParcelable("options");
            lastPauseTime = (Long) savedInstanceState.getSerializable("lastOnPause");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        fromToView = (FromToView) ViewFinder.findView(rootView, R.id.from_to);
        fromToView.setFragment(this);

        rootView.findViewById(R.id.time_container).setOnClickListener(this::onTimeClicked);
        rootView.findViewById(R.id.reset_time).setOnClickListener(this::onResetTimeClicked);
        rootView.findViewById(R.id.options).setOnClickListener(this::onOptionsClicked);
        rootView.findViewById(R.id.clear_options).setOnClickListener(this::onClearOptionsClicked);
        rootView.findViewById(R.id.search).setOnClickListener(this::onSearchClicked);
        rootView.findViewById(R.id.close_tip).setOnClickListener(this::onCloseTipClicked);

        // The tip counter is decremented only when savedInstanceState is null.
        setupNightModeTip(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock does not
        // affect the five-minute check.
        lastPauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, resuming 6 minutes after a pause gives 360000 > 300000 and triggers a
        // refresh; exactly 5 minutes does not.
        if (lastPauseTime != null && (SystemClock.elapsedRealtime() - lastPauseTime > RESET_TIME_AFTER_MS)) {
            refreshAfterLongPause();
        }

        // Refreshed on every resume, so the relative day and time labels stay current.
        updateTimeText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("options", options);
        // putSerializable accepts the boxed Long, including null before any pause.
        outState.putSerializable("lastOnPause", lastPauseTime);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments apply only on first creation and replace the loaded options; places are
        // wrapped with AnnotatedPlace.other, and a search may start immediately.
        if (savedInstanceState == null && getArguments() != null) {
            Bundle args = getArguments();
            options = SearchArguments.getOptions(args);
            fromToView.setStart(AnnotatedPlace.other(options.getStart()));
            fromToView.setEnd(AnnotatedPlace.other(options.getEnd()));
            fromToView.updateTexts();
            updateTimeText();
            if (SearchArguments.getPerformSearch(args)) {
                search();
            }
        }

        // Runs in every case, so the info row matches whichever options ended up in effect.
        updateOptionsInfo();
    }
}
