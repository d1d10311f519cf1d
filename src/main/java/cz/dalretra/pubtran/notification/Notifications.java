/*
 * Shows each pinned journey as a live Android notification. The constructor reloads the pins from
 * the pinned-journey DAO. Each update() call then refreshes per-journey data (cached ride
 * geometry, location-based delay, next stop), drops journeys that have arrived, rebuilds the
 * notifications and plays a sound for a fresh alert. It then schedules the next run through a
 * Handler and AlarmManager. The first notification shown is routed through a foreground service
 * and later ones go straight to NotificationManager. Background AsyncTasks fetch neighbouring
 * journeys, delays and ride geometry, and their completion callbacks call update() again.
 */
package cz.dalretra.pubtran.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.db.PinnedJourneyEntry;
import cz.dalretra.pubtran.db.PinnedJourneysDao;
import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.task.GetDelays;
import cz.dalretra.pubtran.task.GetJourney;
import cz.dalretra.pubtran.task.GetRideGeom;
import cz.dalretra.pubtran.utils.DelayUtils;
import cz.dalretra.pubtran.utils.LoadingState;
import cz.dalretra.pubtran.utils.Preferences;
import cz.dalretra.pubtran.utils.RideLocator;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.obrirel.libmapy.core.jni.utils.Point;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Notifications {
  /**
   * Created eagerly when the class is first used, so the constructor's database read and system
   * service lookups happen at that moment.
   */
  public static Notifications instance = new Notifications();

  /**
   * Fetch state for one ride's geometry, cached in geoms under rideGeomKey; geom stays null until
   * a load succeeds, and each attempt bumps attemptCount and records lastAttemptTime.
   */
  static class GeomLoader {
    List<Point> geom;
    LoadingState state = LoadingState.DEFAULT;
    int attemptCount;
    long lastAttemptTime;
  }

  /**
   * One watched journey plus any prefetched neighbouring search results; currentJourneyIndex
   * selects the one displayed and persisted, and -1 in either secondsBefore field disables that
   * alert.
   */
  static class NotificationInfo {
    List<Journey> journeys = new ArrayList<>();
    int currentJourneyIndex;
    SearchOptions options;
    int secondsBeforeDeparture;
    int secondsBeforeArrival;
    NotificationCompat.Builder builder;
    LoadingState loadingState;
    String nextStop;
    int swipeIndex;

    /**
     * Starts with just the pinned journey at index 0, so neighbours are only known after a
     * prefetch completes.
     */
    NotificationInfo(Journey journey, SearchOptions options, int secondsBeforeDeparture, int secondsBeforeArrival) {
      journeys.add(journey);
      currentJourneyIndex = 0;
      this.options = options;
      this.secondsBeforeDeparture = secondsBeforeDeparture;
      this.secondsBeforeArrival = secondsBeforeArrival;
      loadingState = LoadingState.DEFAULT;
      swipeIndex = -1;
    }

    Journey currentJourney() {
      return journeys.get(currentJourneyIndex);
    }

    /**
     * With the departure alert disabled this returns 0, so the notification is visible at once;
     * otherwise e.g. a delayed departure at 10:00:00 with 600 s lead gives 09:50:00.
     */
    long appearTime() {
      if (secondsBeforeDeparture == -1) {
        return 0;
      } else {
        return currentJourney().getRide(0).getDelayedDepartureTime() - secondsBeforeDeparture * 1000;
      }
    }
  }

  /**
   * Keyed by the DAO row id; the id cast to int doubles as the Android notification id.
   */
  private Map<Long, NotificationInfo> notifications = new HashMap<>();
  /**
   * Holds at most 30 loaders, keyed by trip id and stop range; evicted entries simply get
   * refetched.
   */
  private LruCache<String, GeomLoader> geoms = new LruCache<>(30);
  private NotificationManager notificationManager;
  private AlarmManager alarmManager;
  /**
   * Id of the notification currently owned by the foreground service, or null when no notification
   * is in the foreground.
   */
  private Integer foregroundNotificationId = null;
  private Handler handler = new Handler();
  /**
   * Kept as one instance so scheduleUpdate can remove the pending post before posting again.
   */
  private Runnable updateRunnable = () -> update();
  /**
   * Alert time of the last sound played, so the same alert is not sounded by later updates.
   */
  private long lastNotifiedEventTime;

  /**
   * Rebuilds the in-memory map from the persisted pins; neighbours are not stored, so prefetch
   * later fetches them again.
   */
  public Notifications() {
    notificationManager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
    List<PinnedJourneyEntry> all = PinnedJourneysDao.get().getAll();
    for (PinnedJourneyEntry pj : all) {
      NotificationInfo info = new NotificationInfo(pj.getJourney(), pj.getSearchOptions(), pj.getNotifyBeforeDeparture(), pj.getNotifyBeforeArrival());
      notifications.put(pj.getId(), info);
    }
  }

  /**
   * New pins take the leads last chosen by the user from Preferences; the id returned by the DAO
   * becomes the map key and notification id.
   */
  public void add(Journey journey, SearchOptions options) {
    int secondsBeforeDeparture = Preferences.getInt("WATCH_SECS_BEFORE_DEPARTURE");
    int secondsBeforeArrival = Preferences.getInt("WATCH_SECS_BEFORE_ARRIVAL");
    PinnedJourneyEntry pinned = new PinnedJourneyEntry(options, journey, secondsBeforeDeparture, secondsBeforeArrival);
    long id = PinnedJourneysDao.get().addOrUpdate(pinned);
    NotificationInfo info = new NotificationInfo(journey, options, secondsBeforeDeparture, secondsBeforeArrival);
    notifications.put(id, info);
    update();
  }

  /**
   * Deletes in the same order as removeFinished: storage, map, notification, then the broadcast,
   * before update redraws the rest.
   */
  public void removeById(long id) {
    PinnedJourneysDao.get().removeById(id);
    notifications.remove(id);
    cancelNotification((int) id);
    sendUnwatchedBroadcast();
    update();
  }

  /**
   * Matches on the currently displayed journey only and iterates a copy of the keys because
   * removeById mutates the map.
   */
  public void removeByHash(int hash) {
    for (long id : new HashSet<>(notifications.keySet())) {
      if (notifications.get(id).currentJourney().hash() == hash) {
        removeById(id);
      }
    }
  }

  /**
   * Returns the first pin whose displayed journey has this hash, or null when none matches.
   */
  public Long idFromHash(int hash) {
    for (long id : new HashSet<>(notifications.keySet())) {
      if (notifications.get(id).currentJourney().hash() == hash) {
        return id;
      }
    }
    return null;
  }

  public boolean isWatched(int hash) {
    for (NotificationInfo info : notifications.values()) {
      if (info.currentJourney().hash() == hash) {
        return true;
      }
    }
    return false;
  }

  public Integer getForegroundNotificationId() {
    return foregroundNotificationId;
  }

  public Collection<NotificationInfo> notifications() {
    return notifications.values();
  }

  public int getSecondsBeforeDeparture(long id) {
    return notifications.get(id).secondsBeforeDeparture;
  }

  /**
   * The new lead is also saved as the default for future pins; if the notification should now
   * appear later, it is withdrawn and update shows it again at the new appear time.
   */
  public void setSecondsBeforeDeparture(long id, int secs) {
    Preferences.setInt("WATCH_SECS_BEFORE_DEPARTURE", secs);
    NotificationInfo info = notifications.get(id);
    info.secondsBeforeDeparture = secs;
    PinnedJourneyEntry pj = new PinnedJourneyEntry(id, info.options, info.currentJourney(), info.secondsBeforeDeparture, info.secondsBeforeArrival);
    PinnedJourneysDao.get().addOrUpdate(pj);
    if (info.appearTime() > System.currentTimeMillis()) {
      cancelNotification((int) id);
    }
    update();
  }

  public int getSecondsBeforeArrival(long id) {
    return notifications.get(id).secondsBeforeArrival;
  }

  /**
   * Saves the new lead as the default for later pins and persists it; update then recomputes the
   * alert alarms from it.
   */
  public void setSecondsBeforeArrival(long id, int secs) {
    Preferences.setInt("WATCH_SECS_BEFORE_ARRIVAL", secs);
    NotificationInfo info = notifications.get(id);
    info.secondsBeforeArrival = secs;
    PinnedJourneyEntry pj = new PinnedJourneyEntry(id, info.options, info.currentJourney(), info.secondsBeforeDeparture, info.secondsBeforeArrival);
    PinnedJourneysDao.get().addOrUpdate(pj);
    update();
  }

  public void update() {
    long now = System.currentTimeMillis();
    // Data is refreshed before finished journeys are removed and the UI is drawn, so the
    // notifications reflect fresh delays and geometry.
    updateData(now);
    removeFinished(now);
    updateUi(now);
    Long lastNotify = lastNotifyTime(now);
    // Plays only when the latest passed alert is under 15 s old and newer than the last one
    // sounded: an alert at 10:00:00 sounds on an update at 10:00:05, but not again at 10:00:08 or
    // on an update at 10:00:20.
    if (lastNotify != null && now - lastNotify < 15000 && lastNotify > lastNotifiedEventTime) {
      lastNotifiedEventTime = lastNotify;
      playNotificationSound();
    }
    // Scheduling and background loads run after the UI pass so they see the map after finished
    // journeys were removed.
    scheduleUpdate(now);
    prefetch();
    reloadDelays();
    loadGeometries(now);
    Tracker.getInstance(App.get()).scheduleOrCancelNextUpdate(now);
  }

  //
  // internals
  //

  private void updateData(long now) {
    for (long id : new HashSet<>(notifications.keySet())) {
      NotificationInfo info = notifications.get(id);
      // Journeys not yet due to appear get no data refresh.
      if (now < info.appearTime()) {
        continue;
      }
      Journey journey = info.currentJourney();
      // Attaches geometry already loaded for any ride of the displayed journey; rides without a
      // cached loader keep whatever they had.
      for (int i = 0; i < journey.getRideCount(); ++i) {
        JourneyPartRide ride = journey.getRide(i);
        GeomLoader geom = geoms.get(rideGeomKey(ride));
        if (geom != null) {
          ride.setGeometry(geom.geom);
        }
      }
      JourneyPartRide ongoing = ongoingRide(journey, now);
      // Cleared first so a stop name does not linger while the traveller is between rides.
      info.nextStop = null;
      if (ongoing != null) {
        setDelayFromLocation(ongoing, now);
        info.nextStop = nextStopName(ongoing);
      }
    }
  }

  /**
   * Anything whose delayed arrival has been reached is dropped; the key set is copied because
   * entries are removed inside the loop.
   */
  private void removeFinished(long now) {
    for (long id : new HashSet<>(notifications.keySet())) {
      NotificationInfo info = notifications.get(id);
      if (now >= info.currentJourney().getDelayedArrivalTime()) {
        PinnedJourneysDao.get().removeById(id);
        notifications.remove(id);
        cancelNotification((int) id);
        sendUnwatchedBroadcast();
      }
    }
  }

  private void updateUi(long now) {
    for (long id : new HashSet<>(notifications.keySet())) {
      NotificationInfo info = notifications.get(id);
      if (now < info.appearTime()) {
        continue;
      }
      // Rebuilds the builder on every pass and keeps it on the info.
      int notificationId = (int) id;
      info.builder = NotificationCreator.create(info, notificationId, now, App.get());
      Notification notification = info.builder.build();
      // The first visible notification when none is in the foreground is handed to the service;
      // every other one is posted directly.
      if (foregroundNotificationId == null) {
        showForegroundNotification(notification, notificationId);
        foregroundNotificationId = notificationId;
      } else {
        notificationManager.notify(notificationId, notification);
      }
    }
  }

  private void showForegroundNotification(Notification notification, int notificationId) {
    Intent i = NotificationsService.Intents.create(notification, notificationId, App.get());
    // From Android 8 a service started this way must be started with startForegroundService; older
    // versions use startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      App.get().startForegroundService(i);
    } else {
      App.get().startService(i);
    }
  }

  private void setDelayFromLocation(JourneyPartRide ongoing, long now) {
    Delay delay = ongoing.getDelay();
    boolean noDelay = !delay.fromUserLocation;
    // A delay is re-estimated when none is known, when the current one came from the user's
    // location, or when it is over five minutes old; a feed delay 3 minutes old is kept, one 6
    // minutes old is replaced.
    boolean tooLongAgo = delay.delay == null || !noDelay || now - delay.time > 5 * 60 * 1000;
    if (tooLongAgo) {
      RideLocator.Position pos = Tracker.getInstance(App.get()).estimatePosition(ongoing, now);
      // Without a position estimate the existing delay is left untouched.
      if (pos == null) {
        return;
      }
      delay.delay = (int) Math.round(pos.delay);
      delay.time = now;
      delay.fromUserLocation = true;
    }
  }

  private void cancelNotification(int id) {
    // The foreground notification is removed by stopping the service's foreground state, which
    // frees the slot so the next updateUi promotes another; anything else is cancelled normally.
    if (foregroundNotificationId != null && foregroundNotificationId == id && NotificationsService.instance != null) {
      NotificationsService.instance.stopForeground(true);
      foregroundNotificationId = null;
    } else {
      notificationManager.cancel(id);
    }
  }

  private void scheduleUpdate(long now) {
    Long alarmTime = nextUpdateTime(now);
    Long notifyTime = nextNotifyTime(now);
    if (alarmTime != null) {
      // The extra 10 ms puts the wake-up just past the boundary, so the strict time comparisons
      // have already flipped when update runs.
      alarmTime += 10;
    }
    if (notifyTime != null) {
      notifyTime += 10;
    }
    handler.removeCallbacks(updateRunnable);
    // Updates due within 15 s go to the Handler (never sooner than 500 ms, measured from the real
    // current time). The alarm is then pushed to now + 15 s as a fallback, e.g. next at now + 4 s
    // gives a post of about 4010 ms.
    if (alarmTime != null && alarmTime - now < 15000) {
      long handlerDuration = Math.max(500, alarmTime - System.currentTimeMillis());
      handler.postDelayed(updateRunnable, handlerDuration);
      alarmTime = now + 15000;
    }
    if (alarmTime != null) {
      // The refresh alarm and the alert alarm are created with different arguments so each can be
      // set on its own.
      PendingIntent i = NotificationsReceiver.Intents.create(0);
      setAlarm(alarmTime, false, i);
    }
    if (notifyTime != null) {
      PendingIntent i = NotificationsReceiver.Intents.create(1);
      setAlarm(notifyTime, true, i);
    }
  }

  private void setAlarm(long when, boolean notify, PendingIntent i) {
    // Alert alarms wake the device and, on Android 6 and later, also fire in Doze; refresh alarms
    // use RTC and wait until the device is awake. From KitKat set is inexact, so setExact is used
    // there.
    int type = notify ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notify) {
      alarmManager.setExactAndAllowWhileIdle(type, when, i);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(type, when, i);
    } else {
      alarmManager.set(type, when, i);
    }
  }

  /**
   * Earliest refresh time over all pins, or null when none needs one.
   */
  private Long nextUpdateTime(long now) {
    Long result = null;
    for (long id : notifications.keySet()) {
      Long other = nextUpdateTime(notifications.get(id), now);
      if (other != null && (result == null || other < result)) {
        result = other;
      }
    }
    return result;
  }

  /**
   * Before the notification appears, the appear time is the next refresh. After that, it is the
   * first future departure or arrival among the rides, in order, rounded by the helper. Failing
   * that, it is the journey's arrival, or null once everything has passed.
   */
  private Long nextUpdateTime(NotificationInfo info, long now) {
    long appearTime = info.appearTime();
    if (appearTime > now) {
      return appearTime;
    }
    Journey journey = info.currentJourney();
    for (int i = 0; i < journey.getRideCount(); ++i) {
      JourneyPartRide ride = journey.getRide(i);
      if (ride.getDelayedDepartureTime() > now) {
        return nextUpdateTime(ride.getDelayedDepartureTime(), now);
      }
      if (ride.getDelayedArrivalTime() > now) {
        return nextUpdateTime(ride.getDelayedArrivalTime(), now);
      }
    }
    if (journey.getDelayedArrivalTime() > now) {
      return journey.getDelayedArrivalTime();
    }
    return null;
  }

  /**
   * Picks the next moment the displayed countdown changes. Under 60 s the remainder below one
   * second is used: 42.5 s ahead gives now + 0.5 s. From 60 to 89 s it is one minute before the
   * event. Under an hour it is the next whole-minute-plus-30 s mark: 600 s gives 570 s before,
   * i.e. now + 30 s. Beyond that it is one hour before, capped at the end of today in Czech time.
   */
  private Long nextUpdateTime(long timestamp, long now) {
    long diffSecs = (timestamp - now) / 1000;
    if (diffSecs < 60) {
      return timestamp - diffSecs * 1000;
    }
    if (diffSecs < 90) {
      return timestamp - 60 * 1000;
    }
    if (diffSecs < 3600) {
      long interval = 60;
      return timestamp - (interval * ((diffSecs - interval / 2) / interval) + interval / 2) * 1000;
    }
    long updateTime = timestamp - 3600 * 1000;
    long endOfToday = DateTime.forInstant(now, TimeUtils.CZECH_TIMEZONE).getEndOfDay().getMilliseconds(TimeUtils.CZECH_TIMEZONE);
    if (updateTime >= endOfToday) {
      return endOfToday;
    } else {
      return updateTime;
    }
  }

  /**
   * Earliest future alert over all pins, used for the waking alarm.
   */
  private Long nextNotifyTime(long now) {
    Long result = null;
    for (long id : notifications.keySet()) {
      Long other = nextNotifyTime(notifications.get(id), now);
      if (other != null && (result == null || other < result)) {
        result = other;
      }
    }
    return result;
  }

  /**
   * The departure alert wins while still ahead. After it, the first ride is taken whose arrival
   * alert is not in the past and not before that ride's own departure, so a 3-minute ride with a
   * 5-minute lead is skipped.
   */
  private Long nextNotifyTime(NotificationInfo info, long now) {
    Journey journey = info.currentJourney();
    if (info.secondsBeforeDeparture != -1) {
      long ms = journey.getRide(0).getDelayedDepartureTime() - info.secondsBeforeDeparture * 1000;
      if (ms > now) {
        return ms;
      }
    }
    if (info.secondsBeforeArrival != -1) {
      for (int i = 0; i < journey.getRideCount(); ++i) {
        JourneyPartRide ride = journey.getRide(i);
        long ms = ride.getDelayedArrivalTime() - info.secondsBeforeArrival * 1000;
        if (ms >= now && ms >= ride.getDelayedDepartureTime()) {
          return ms;
        }
      }
    }
    return null;
  }

  /**
   * Latest alert already passed over all pins; update compares it with lastNotifiedEventTime to
   * decide on sound.
   */
  private Long lastNotifyTime(long now) {
    Long result = null;
    for (long id : notifications.keySet()) {
      Long other = lastNotifyTime(notifications.get(id), now);
      if (other != null && (result == null || other > result)) {
        result = other;
      }
    }
    return result;
  }

  /**
   * Rides are scanned from the last so the latest passed arrival alert wins. Arrival alerts never
   * precede the first departure, so checking them before the departure alert still yields the
   * latest.
   */
  private Long lastNotifyTime(NotificationInfo info, long now) {
    Journey journey = info.currentJourney();
    if (info.secondsBeforeArrival != -1) {
      for (int i = journey.getRideCount() - 1; i >= 0; --i) {
        JourneyPartRide ride = journey.getRide(i);
        long ms = ride.getDelayedArrivalTime() - info.secondsBeforeArrival * 1000;
        if (ms <= now && ms >= ride.getDelayedDepartureTime()) {
          return ms;
        }
      }
    }
    if (info.secondsBeforeDeparture != -1) {
      long ms = journey.getRide(0).getDelayedDepartureTime() - info.secondsBeforeDeparture * 1000;
      if (ms <= now) {
        return ms;
      }
    }
    return null;
  }

  /**
   * Any failure, including a missing ringtone, is logged to Crashlytics instead of aborting
   * update.
   */
  private static void playNotificationSound() {
    try {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager.getRingtone(App.get(), uri);
      r.play();
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  private void sendUnwatchedBroadcast() {
    // Sent on removal and on swipe so other components can refresh their watched state.
    App.get().sendBroadcast(new Intent("journey_unwatched"));
  }

  /**
   * Only a ride already departed and not yet arrived counts; during a transfer or outside the
   * journey this returns null.
   */
  private static JourneyPartRide ongoingRide(Journey journey, long now) {
    for (int i = 0; i < journey.getRideCount(); ++i) {
      JourneyPartRide ride = journey.getRide(i);
      if (ride.getDelayedDepartureTime() <= now && ride.getDelayedArrivalTime() > now) {
        return ride;
      }
    }
    return null;
  }

  /**
   * Unlike ongoingRide, this also returns a ride not yet departed: the first whose delayed arrival
   * is still ahead.
   */
  private static Integer activeRideIndex(Journey journey, long now) {
    for (int i = 0; i < journey.getRideCount(); ++i) {
      if (journey.getRide(i).getDelayedArrivalTime() > now) {
        return i;
      }
    }
    return null;
  }

  public void swipe(boolean increase, long id) {
    // An unknown id is logged with every available id and nothing is changed or redrawn.
    if (!notifications.containsKey(id)) {
      Crashlytics.log("notification id to be swiped: " + id);
      Crashlytics.log("available ids:");
      for (long k : notifications.keySet()) {
        Crashlytics.log("id: " + k);
      }
      Crashlytics.logException(new Exception("notification id not found"));
      return;
    }
    NotificationInfo info = notifications.get(id);
    // Moves only within journeys already fetched. The search index shifts by one in the same
    // direction, so the persisted options point at the journey now shown; out of range, only
    // update runs, which may prefetch more.
    int newIndex = info.currentJourneyIndex + (increase ? 1 : -1);
    if (newIndex >= 0 && newIndex < info.journeys.size()) {
      info.currentJourneyIndex = newIndex;
      info.options.setSearchIndex(info.options.getSearchIndex() + (increase ? 1 : -1));
      PinnedJourneyEntry pj = new PinnedJourneyEntry(id, info.options, info.currentJourney(), info.secondsBeforeDeparture, info.secondsBeforeArrival);
      PinnedJourneysDao.get().addOrUpdate(pj);
      sendUnwatchedBroadcast();
    }
    update();
  }

  private String nextStopName(JourneyPartRide ride) {
    boolean isMetro = ride.getVehicleType().isPragueMetro();
    boolean hasDelay = ride.getDelay().delay != null;
    // Names a stop only for Prague metro rides or rides with a known delay: the first route stop
    // whose delayed arrival is still ahead, using the clock, not the update's now.
    if (isMetro || hasDelay) {
      for (RouteItem ri : ride.getRoute()) {
        if (System.currentTimeMillis() < ri.getDelayedArrivalTime(ride)) {
          return ri.getStopName();
        }
      }
    }
    return null;
  }

  private void prefetch() {
    for (NotificationInfo info : notifications.values()) {
      // Infos that are loading or have failed are skipped, so a failed prefetch stays in ERROR and
      // is not retried here.
      if (info.loadingState != LoadingState.DEFAULT) {
        continue;
      }
      // A lone journey gets a centred fetch; at the first position earlier results are fetched and
      // at the last position later ones; a middle position needs nothing.
      if (info.journeys.size() == 1) {
        prefetchOne(info, 0);
      } else if (info.currentJourneyIndex == 0) {
        prefetchOne(info, -1);
      } else if (info.currentJourneyIndex == info.journeys.size() - 1) {
        prefetchOne(info, 1);
      }
    }
  }

  private void prefetchOne(NotificationInfo info, int type) {
    info.loadingState = LoadingState.LOADING;
    // Works on a copy so the info's own options keep pointing at the displayed journey.
    SearchOptions newOptions = new SearchOptions(info.options);
    if (type == 0) {
      // Starting two results earlier lets onPrefetchResult put the current journey at position 2.
      newOptions.setSearchIndex(info.options.getSearchIndex() - 2);
    } else if (type == -1) {
      // Ends the block just before the first journey held: search index 10, position 0 and a limit
      // of 5 start at 5, covering 5 to 9.
      newOptions.setSearchIndex(info.options.getSearchIndex() - info.currentJourneyIndex - SearchOptions.DOWNLOAD_LIMIT);
    } else if (type == 1) {
      // List position k maps to search index minus currentJourneyIndex plus k, so index 10,
      // position 2 and 5 held starts at 13, right after the last one.
      newOptions.setSearchIndex(info.options.getSearchIndex() + info.journeys.size() - info.currentJourneyIndex);
    }
    GetJourney task = new GetJourney(newOptions);
    new AsyncTask<Void, Void, Object>() {
      @Override
      protected Object doInBackground(Void... voids) {
        return task.hackDoInBackground();
      }
      @Override
      protected void onPostExecute(Object resultList) {
        onPrefetchResult(info, resultList, type);
      }
    }.execute();
  }

  /**
   * Runs on the main thread after the fetch; an Exception result marks the info as failed.
   */
  private void onPrefetchResult(NotificationInfo info, Object result, int type) {
    if (result instanceof Exception) {
      info.loadingState = LoadingState.ERROR;
    } else {
      //noinspection unchecked
      List<Journey> newJourneys = (List<Journey>) result;
      info.loadingState = LoadingState.DEFAULT;
      if (type == 0) {
        // A centred fetch needs at least five results, or the info is marked failed and keeps its
        // single journey.
        if (newJourneys.size() < 5) {
          info.loadingState = LoadingState.ERROR;
        } else {
          // Position 2 is replaced by the existing journey object so its delays and geometry carry
          // over.
          newJourneys.set(2, info.currentJourney());
          info.journeys = newJourneys;
          info.currentJourneyIndex = 2;
        }
      } else if (type == -1) {
        info.journeys.addAll(0, newJourneys);
        // Prepending shifts the current position by the number added, e.g. 5 new journeys move
        // index 0 to 5, so the same journey stays shown.
        info.currentJourneyIndex += newJourneys.size();
      } else if (type == 1) {
        info.journeys.addAll(newJourneys);
      }
    }
    update();
  }

  private void reloadDelays() {
    List<Journey> journeys = new ArrayList<>();
    for (NotificationInfo info : notifications.values()) {
      journeys.add(info.currentJourney());
    }
    List<JourneyPartRide> rides = DelayUtils.ridesToReload(journeys);
    // No background task starts when DelayUtils finds no ride of a displayed journey to refresh.
    if (rides.isEmpty()) {
      return;
    }
    GetDelays task = new GetDelays(rides);
    // Runs the GetDelays steps in the usual pre, background, post order, then calls update so
    // fresh delays reach the notifications.
    new AsyncTask<Void, Void, Object>() {
      @Override
      protected void onPreExecute() {
        task.hackOnPreExecute();
      }
      @Override
      protected Object doInBackground(Void... voids) {
        return task.hackDoInBackground();
      }
      @Override
      protected void onPostExecute(Object result) {
        task.hackDoOnPostExecute(result);
        update();
      }
    }.execute();
  }

  private void loadGeometries(long now) {
    for (NotificationInfo info : notifications.values()) {
      // Geometry is loaded only for visible pins that have a ride under way.
      if (info.appearTime() > now) {
        continue;
      }
      JourneyPartRide ride = ongoingRide(info.currentJourney(), now);
      if (ride == null) {
        continue;
      }
      String key = rideGeomKey(ride);
      // A loader is created once per ride key; after that the cached one is reused.
      if (geoms.get(key) == null) {
        geoms.put(key, new GeomLoader());
      }
      GeomLoader loader = geoms.get(key);
      // Only an idle loader without geometry starts a fetch; one in ERROR is not retried while it
      // stays cached.
      if (loader.state == LoadingState.DEFAULT && loader.geom == null) {
        loadGeometry(ride, loader, now);
      }
    }
  }

  private void loadGeometry(JourneyPartRide ride, GeomLoader loader, long now) {
    // State is set before the task starts, so later updates do not start a second fetch for the
    // same ride.
    loader.state = LoadingState.LOADING;
    loader.attemptCount++;
    loader.lastAttemptTime = now;
    new AsyncTask<Void, Void, Object>() {
      @Override
      protected Object doInBackground(Void... voids) {
        try {
          return GetRideGeom.call(ride.getTripId(), ride.getStartStopIndex(), ride.getEndStopIndex());
        } catch (IOException e) {
          // The IOException is returned as a value so onPostExecute can tell failure from a
          // geometry list.
          return e;
        }
      }
      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
          loader.state = LoadingState.ERROR;
        } else {
          loader.state = LoadingState.DEFAULT;
          //noinspection unchecked
          loader.geom = (List<Point>) result;
          // Only success triggers update, whose updateData then attaches the geometry to the ride.
          update();
        }
      }
    }.execute();
  }

  private static String rideGeomKey(JourneyPartRide ride) {
    // Trip id plus start and end stop indices identify a ride segment; rides sharing a trip and
    // stop range share one loader.
    return ride.getTripId() + "|" + ride.getStartStopIndex() + "|" + ride.getEndStopIndex();
  }
}
