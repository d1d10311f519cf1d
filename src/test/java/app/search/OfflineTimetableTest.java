/*
 * Runs the offline timetable through whole app flows under Robolectric with LocalServerApp as the
 * application: downloading and removing the "pid" package on the settings screen, offline journey
 * search and its paging, the offer of an online search when there is no package, and the
 * scheduling of the daily update work. Background work runs on app threads while the test thread
 * keeps idling the main looper through idleUntil, failing any single wait after 20 seconds. Tests
 * that need data call download first, and reset removes the package, unloads the router and
 * restores the default settings and work, so no test sees another's state.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.exceptions.JourneySearchTask;
import app.exceptions.SearchResultsLoader;
import app.ui.ErrorDialog;
import app.util.AppSettings;
import app.viewmodel.SettingsViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.OfflineSettingsActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.OfflineMode;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.TimetableUpdateMode;
import cz.dalretra.pubtran.offline.LibRaptor;
import cz.dalretra.pubtran.offline.UpdateTimetableWorker;
import cz.dalretra.pubtran.start.LocalServerApp;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The offline timetable against the stand-in server (LocalServerApp): its package ("pid", version =
 * the first day it covers, yyyyMMdd) holds today and tomorrow; tram 9 leaves Národní divadlo every
 * 10 min and reaches Smíchovské nádraží in 10 min.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class OfflineTimetableTest {

    /**
     * All times are built in Prague time, so 7:00 tomorrow means the same instant whatever zone
     * the machine runs in.
     */
    private static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
    /**
     * Stop ids as the searches send them; BEROUN is the destination of the S7 paging test.
     */
    private static final int NARODNI_DIVADLO = 103, SMICHOVSKE_NADRAZI = 102, BEROUN = 201;

    @Before
    public void awaitTimetables() {
        // The live data starts without a value; waiting for one means the manager has its list of
        // timetables before any test reads or changes it.
        idleUntil(() -> TimetableManager.INSTANCE.getTimetablesLiveData().getValue() != null);
    }

    @After
    public void reset() {
        // Later tests find the app as a fresh install has it: no package, the default modes.
        TimetableManager.INSTANCE.removeTimetable("pid");
        unloadRouter();
        AppSettings.offlineMode.set(OfflineMode.AUTOMATIC.getId());
        AppSettings.timetableUpdateMode.set(TimetableUpdateMode.WIFI_ONLY.getId());
        WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag("update_timetable");
    }

    @Test
    public void downloadShowsTheVersion() {
        // Removed first, so the screen opens with nothing downloaded and shows only the version on
        // offer.
        TimetableManager.INSTANCE.removeTimetable("pid");
        ActivityController<OfflineSettingsActivity> controller = Robolectric.buildActivity(OfflineSettingsActivity.class).setup();
        TextView subtitle = controller.get().findViewById(R.id.timetable_subtitle);
        // The available version comes from the server before anything is downloaded.
        idleUntil(() -> subtitle.getText().toString().endsWith("verze " + today()));

        // With no package present the action button downloads; the subtitle then changes to
        // "Aktuální" with the same version.
        controller.get().findViewById(R.id.timetable_action).performClick();
        idleUntil(() -> subtitle.getText().toString().equals("Aktuální, verze " + today()));
        assertEquals("Pražská integrovaná doprava",
                ((TextView) controller.get().findViewById(R.id.timetable_title)).getText().toString());
        // A non-empty file shows the package was written to disk and not only marked as
        // downloaded.
        assertTrue(pid().getFile().length() > 0);
        // Taking the activity through pause, stop and destroy ends it within this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void removeDeletesThePackage() {
        // Downloaded before the screen opens, so here the action button removes the package
        // instead of downloading it.
        download();
        File file = pid().getFile();
        ActivityController<OfflineSettingsActivity> controller = Robolectric.buildActivity(OfflineSettingsActivity.class).setup();
        TextView subtitle = controller.get().findViewById(R.id.timetable_subtitle);
        idleUntil(() -> subtitle.getText().toString().startsWith("Aktuální"));

        controller.get().findViewById(R.id.timetable_action).performClick();
        // After removal the subtitle again shows the size on offer and the version, ending in "MB,
        // verze" and today's date.
        idleUntil(() -> subtitle.getText().toString().endsWith("MB, verze " + today()));
        assertFalse(file.exists());
        assertEquals(MapPackage.MapStatus.DEFAULT, pid().getStatus());
        controller.pause().stop().destroy();
    }

    @Test
    public void offlineSearchFindsWhatTheServerFinds() throws Exception {
        download();
        SearchOptions options = tramSearch();
        // Waits until JourneySearch accepts these options before searching, since download
        // returning does not by itself prove that.
        idleUntil(() -> JourneySearch.INSTANCE.canHandle(options));

        Recorder recorder = new Recorder();
        Results results = new Results(options, true);
        // awaitOfflineCheck starts the load; the Recorder then gets either the journeys through
        // onResultsReplaced or an error through onLoadError.
        new SearchResultsLoader(results, recorder).awaitOfflineCheck();
        idleUntil(() -> recorder.journeys != null || recorder.error != null);

        assertTrue(results.isOffline());
        // The same search run online through JourneySearchTask gives the journeys that the offline
        // ones are compared to one by one.
        List<?> online = new JourneySearchTask(tramSearch()).getResult();
        assertEquals(2, recorder.journeys.size()); // the 7:00 and 7:10 trams
        for (int i = 0; i < recorder.journeys.size(); i++) {
            Journey offline = recorder.journeys.get(i), expected = (Journey) online.get(i);
            // Departure, arrival and the first ride's name must agree for each pair.
            assertEquals(expected.getDepartureTime(), offline.getDepartureTime());
            assertEquals(expected.getArrivalTime(), offline.getArrivalTime());
            assertEquals(expected.getRide(0).getName(), offline.getRide(0).getName());
        }
    }

    @Test
    public void offlinePagesOfOneJourneyAppendAndPrepend() {
        download();
        // The S7 leaves Smíchovské nádraží every 30 min, so a 20-min page holds one train.
        long seven = LocalDate.now(PRAGUE).plusDays(1).atTime(LocalTime.of(7, 0)).atZone(PRAGUE).toInstant().toEpochMilli();
        SearchOptions options = new SearchOptions(
                new Place(null, null, null, SMICHOVSKE_NADRAZI, "Smíchovské nádraží", "Praha", null, Place.Type.TRAIN, "pubt"),
                new Place(null, null, null, BEROUN, "Beroun", "Beroun", null, Place.Type.TRAIN, "pubt"),
                seven, true);
        idleUntil(() -> JourneySearch.INSTANCE.canHandle(options));

        Recorder recorder = new Recorder();
        Results results = new Results(options, true);
        SearchResultsLoader loader = new SearchResultsLoader(results, recorder);
        loader.awaitOfflineCheck();
        idleUntil(() -> recorder.journeys != null || recorder.error != null);
        assertEquals(1, recorder.journeys.size()); // the 7:10 train

        // requestNext appends a later page and requestPrev prepends an earlier one; Recorder
        // ignores both callbacks, so the test waits on the size of the merged list in results.
        loader.requestNext();
        idleUntil(() -> results.getJourneys().size() == 2);
        loader.requestPrev();
        idleUntil(() -> results.getJourneys().size() == 3);
        for (int i = 0; i < 3; i++) { // 6:40, 7:10, 7:40
            // Worked example: i = 0 gives seven minus 20 min, 6:40; i = 1 gives 7:10; i = 2 gives
            // 7:40.
            assertEquals(seven + (30 * i - 20) * 60_000L, results.getJourneys().get(i).getDepartureTime());
        }
    }

    @Test
    public void searchBeforeTheFirstTripsOfACoveredDayFindsThem() throws Exception {
        download();
        idleUntil(() -> JourneySearch.INSTANCE.canHandle(tramSearch()));
        SearchOptions night = tramSearch();
        // 3:40 today comes before the first tram, which the assertion below puts at 5:00; the
        // search must still return that day's first trip.
        night.setTimeMillis(LocalDate.now(PRAGUE).atTime(LocalTime.of(3, 40)).atZone(PRAGUE).toInstant().toEpochMilli());

        assertTrue(JourneySearch.INSTANCE.canHandle(night));
        // Only the first journey's departure is checked, against 5:00 today in Prague time.
        assertEquals(LocalDate.now(PRAGUE).atTime(LocalTime.of(5, 0)).atZone(PRAGUE).toInstant().toEpochMilli(),
                JourneySearch.INSTANCE.search(night, true, false).getJourneys().get(0).getDepartureTime());
    }

    @Test
    public void alwaysOfflineWithoutPackageOffersOnlineSearch() {
        // Both the package and the timetable loaded in the router are cleared, so offline search
        // has no data at all.
        TimetableManager.INSTANCE.removeTimetable("pid");
        unloadRouter();
        // Set through the view model, as the settings screen sets it.
        new SettingsViewModel().setOfflineMode(OfflineMode.ALWAYS);
        SearchOptions options = tramSearch();

        // What the results screen does: mode "always" makes the results offline.
        Recorder recorder = new Recorder();
        // The mode is read back from AppSettings, so this also checks that setOfflineMode stored
        // it.
        boolean offline = OfflineMode.getById(AppSettings.offlineMode.get()) == OfflineMode.ALWAYS;
        new SearchResultsLoader(new Results(options, offline), recorder).awaitOfflineCheck();
        idleUntil(() -> recorder.journeys != null || recorder.error != null);
        // With no data the offline load ends in JourneyNotFoundException, which the dialog below
        // turns into an online offer.
        assertTrue(recorder.error instanceof JourneySearch.JourneyNotFoundException);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ErrorDialog.newInstance(recorder.error, options).show(host.getSupportFragmentManager(), "error");
        // Showing a DialogFragment is committed through the main looper; idling it creates the
        // dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((ErrorDialog) host.getSupportFragmentManager().findFragmentByTag("error")).getDialog();
        assertEquals("Hledat online", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button reaches Host.onSearchRequested with useOnline true, which
        // stores the options.
        idleUntil(() -> host.online != null);
        assertEquals(NARODNI_DIVADLO, (int) host.online.getStart().getId());
    }

    @Test
    public void updateModeSchedulesTheDailyWork() throws Exception {
        download();
        SettingsViewModel viewModel = new SettingsViewModel();
        // NEVER leaves no unfinished work under the update tag.
        viewModel.setTimetableUpdateMode(TimetableUpdateMode.NEVER);
        assertEquals(0, scheduled().size());

        viewModel.setTimetableUpdateMode(TimetableUpdateMode.ALWAYS);
        // ALWAYS leaves one scheduled run that needs any network connection.
        assertEquals(NetworkType.CONNECTED, onlySchedule().constraints.getRequiredNetworkType());

        viewModel.setTimetableUpdateMode(TimetableUpdateMode.WIFI_ONLY);
        WorkSpec spec = onlySchedule();
        assertEquals(NetworkType.UNMETERED, spec.constraints.getRequiredNetworkType());
        assertTrue(spec.constraints.requiresBatteryNotLow());
        // The first run waits a positive delay of at most 25 hours, that is 25 × 60 × 60 × 1000 =
        // 90,000,000 ms.
        assertTrue(spec.initialDelay > 0 && spec.initialDelay <= 25 * 60 * 60 * 1000L);

        viewModel.setTimetableUpdateMode(TimetableUpdateMode.NEVER);
        assertEquals(0, scheduled().size());
    }

    @Test
    public void workerRefreshesAndSchedulesTheNextDay() throws Exception {
        download();
        new SettingsViewModel().setTimetableUpdateMode(TimetableUpdateMode.WIFI_ONLY);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(App.getInstance());
        // Cancelled first, so the only scheduled work afterwards is what the worker itself
        // enqueues; getResult().get() waits until the cancel is done.
        workManager.cancelAllWorkByTag("update_timetable").getResult().get();

        // Built as WorkManager builds it; doWork runs on a thread of its own as a worker does.
        Configuration configuration = workManager.getConfiguration();
        // A random id, no input data, the update tag and empty runtime extras; the executors and
        // worker factory come from the app's WorkManager configuration.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList("update_timetable"), new WorkerParameters.RuntimeExtras(), 0, 0,
                configuration.getExecutor(), workManager.getWorkTaskExecutor(), configuration.getWorkerFactory(), null, null);
        Worker worker = (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(App.getInstance(),
                UpdateTimetableWorker.class.getName(), parameters);
        // doWork blocks, so it runs on a thread of its own while idleUntil keeps the main looper
        // turning for anything it posts there.
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(worker::doWork);
        idleUntil(result::isDone);

        assertEquals(ListenableWorker.Result.success(), result.get());
        // After a successful run the worker has scheduled the next one, with the unmetered
        // constraint that WIFI_ONLY asks for.
        assertEquals(NetworkType.UNMETERED, onlySchedule().constraints.getRequiredNetworkType());
    }

    /**
     * Finished work (succeeded, failed or cancelled) is still listed by tag, so only unfinished
     * entries count as scheduled.
     */
    private static List<WorkInfo> scheduled() throws Exception {
        List<WorkInfo> pending = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(App.getInstance()).getWorkInfosByTag("update_timetable").get()) {
            if (!info.getState().isFinished()) pending.add(info);
        }
        return pending;
    }

    /**
     * Asserts exactly one pending run and reads its WorkSpec from WorkManager's database, so tests
     * can inspect its constraints and delay.
     */
    private static WorkSpec onlySchedule() throws Exception {
        List<WorkInfo> pending = scheduled();
        assertEquals(1, pending.size());
        // Room refuses the main thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(App.getInstance())
                .getWorkDatabase().workSpecDao().getWorkSpec(pending.get(0).getId().toString())).get();
        assertNotNull(spec);
        return spec;
    }

    /** Fetches the available version, then the package, as the settings screen does. */
    private static void download() {
        Future<?> fetch = TimetableManager.INSTANCE.downloadRemoteIdAsync();
        idleUntil(done(fetch));
        // Each future is waited on through done and never with get on this thread, so the main
        // looper keeps being idled in the meantime.
        Future<?> download = TimetableManager.INSTANCE.requestTimetableUpdate("pid");
        idleUntil(done(download));
        assertNotNull(pid().getFile());
    }

    /** The app's futures only block in get(): it waits on a thread of its own. */
    private static BooleanSupplier done(Future<?> future) {
        AtomicBoolean done = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            try {
                future.get();
                done.set(true);
            } catch (Exception e) {
                // A failed future throws only in the waiter thread, so done stays false and the
                // caller's idleUntil fails with a timeout.
                throw new AssertionError(e);
            }
        });
        // A daemon thread, so a future that never completes does not keep the JVM running.
        waiter.setDaemon(true);
        waiter.start();
        return done::get;
    }

    /** A process that never had a package has no timetable in the router either (other tests load theirs). */
    private static void unloadRouter() {
        // The path points at a file under filesDir that these tests never create, which leaves the
        // router without a timetable.
        LibRaptor.initialize(new File(App.getInstance().getFilesDir(), "none").getAbsolutePath());
    }

    private static MapPackage pid() {
        // Null while the live data has no value; awaitTimetables waits for one before each test.
        return TimetableManager.INSTANCE.getTimetablesLiveData().getValue().get("pid");
    }

    private static String today() {
        // BASIC_ISO_DATE gives the yyyyMMdd form that the package version uses.
        return LocalDate.now(PRAGUE).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static SearchOptions tramSearch() {
        // Tomorrow at 7:00 Prague time, so the first tram found is the 7:00 one.
        long time = LocalDate.now(PRAGUE).plusDays(1).atTime(LocalTime.of(7, 0)).atZone(PRAGUE).toInstant().toEpochMilli();
        return new SearchOptions(
                new Place(null, null, null, NARODNI_DIVADLO, "Národní divadlo", "Praha", null, Place.Type.TRAM, "pubt"),
                new Place(null, null, null, SMICHOVSKE_NADRAZI, "Smíchovské nádraží", "Praha", null, Place.Type.TRAM, "pubt"),
                time, true);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    private static void idleUntil(BooleanSupplier condition) {
        // Each pass idles the main looper, tests the condition, then sleeps 20 ms; after 20 s it
        // fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records only the first result list and a load error, both volatile because idleUntil polls
     * them; the paging test reads its pages from Results instead.
     */
    private static class Recorder implements SearchResultsLoader.Callback {
        volatile List<Journey> journeys;
        volatile Exception error;

        @Override public void onLoadError(Exception exception) { error = exception; }
        @Override public void onResultsReplaced(List<Journey> journeys) { this.journeys = journeys; }
        @Override public void onNextAppended(List<Journey> newJourneys) { }
        @Override public void onPrevPrepended(List<Journey> newJourneys) { }
        @Override public void onNextError(Exception exception) { }
        @Override public void onPrevError(Exception exception) { }
        @Override public void onStateChanged() { }
        @Override public void onRefreshError(Exception exception) { }
        @Override public void onRefreshed(List<Journey> journeys) { }
    }

    /** Stands for the results screen, which hosts the error dialog. */
    public static class Host extends AppCompatActivity implements ErrorDialog.ErrorDialogListener {
        /**
         * Set only when the dialog asks for an online search; null until then.
         */
        SearchOptions online;

        @Override
        public void onSearchRequested(SearchOptions options, boolean useOnline) {
            if (useOnline) online = options;
        }

        @Override
        public void onRetryRequested() {
        }
    }
}
