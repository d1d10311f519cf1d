/*
 * Keeps an in-memory set of pinned journeys, each with its neighbouring search results, and drives
 * their ongoing notifications, alert sounds and alarms. updateAll is the single refresh pass: it
 * attaches cached map geometry, drops arrived journeys, rebuilds notifications, plays a sound for
 * a fresh alert, reschedules the handler and alarms, then starts background work (neighbour
 * searches, live delay refresh, geometry fetch) whose completion calls updateAll again. Watched
 * journeys are keyed by the id the DAO returns, and user changes are written back to that row. The
 * first notification built is handed to a foreground service; later ones go straight to the
 * notification manager.
 */
package cz.dalretra.pubtran.notification;

import android.annotation.TargetApi;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hirondelle.date4j.DateTime;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGeom;
import cz.dalretra.pubtran.domain.SearchOptions;

import app.data.PinnedJourney;
import app.data.PinnedJourneyDao;
import app.exceptions.DelayLoader;
import app.exceptions.JourneySearchTask;
import app.exceptions.TripGeometry;
import app.util.AppPrefs;
import app.util.DelayedRideFilter;
import app.util.LoadState;
import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JourneyWatchManager {

	/**
	 * Built eagerly when the class is first used; the constructor reads system services from App
	 * and loads every pinned journey, so App must already be initialised.
	 */
	public static JourneyWatchManager instance = new JourneyWatchManager();

	/**
	 * Keyed by the DAO row id; the same id narrowed to int is the notification id.
	 */
	private Map watchedJourneys = new HashMap();    // Map<Long, WatchedJourney>
	/**
	 * Keyed by rideKey and limited to 30 entries; entries outlive unwatched journeys, so a ride
	 * pinned again can reuse its geometry.
	 */
	private LruCache geomCache = new LruCache(30);  // Map<String, GeomEntry>

	/**
	 * Id of the notification handed to the foreground service; null until the first notification
	 * is posted and again after that one is cancelled.
	 */
	private Integer foregroundId = null;
	/**
	 * Alert time for which a sound last played, so the same alert is not sounded twice.
	 */
	private long lastAlertTime;
	private Handler handler = new Handler();
	/**
	 * Kept as one object so removeCallbacks can cancel the exact runnable that was posted.
	 */
	private Runnable recheckTask = this::updateAll;
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;

	public JourneyWatchManager() {
		notificationManager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager)App.getInstance().getSystemService(Context.ALARM_SERVICE);

		// Restored journeys start with only their own journey at index 0; neighbours are searched
		// again later.
		List<PinnedJourney> pinned = PinnedJourneyDao.get().getAll();
		for (PinnedJourney p: pinned) {
			WatchedJourney wj = new WatchedJourney(p.getJourney(), p.getSearchOptions(),
					p.getNotifyBeforeDeparture(), p.getNotifyBeforeArrival());
			watchedJourneys.put(p.getId(), wj);
		}
	}

	//
	// periodic execution
	//

	public void updateAll() {
		// One timestamp is shared by every step so they all agree on which events have passed.
		long now = System.currentTimeMillis();
		applyCachedGeometry(now);
		// Runs before updateNotifications so an arrived journey is removed rather than posted
		// again.
		removeArrivedJourneys(now);
		updateNotifications(now);

		Long alertTime = findLatestAlert(now);
		// Sounds only for an alert under 15 s old and newer than the last one played: an alert at
		// 10:00:00 sounds on a pass at 10:00:05 but not at 10:00:20, and never again on later
		// passes.
		if (alertTime != null && now - alertTime < 15000 && alertTime > lastAlertTime) {
			lastAlertTime = alertTime;
			playAlertSound();
		}
		// Scheduled before the async work starts; each completion calls updateAll, which
		// reschedules.
		scheduleAlarms(now);
		searchEdgeJourneys(); // find adjacent journeys
		refreshJourneys();    // updates of live data
		fetchGeometries(now); // for the map
	}

	/**
	 * Sets a non-wakeup alarm (type 0) for the next time notification contents change and a wakeup
	 * alarm (type 1) for the next notification time. The 10 ms added lets the trigger land just
	 * after the instant, where comparisons against now have already flipped.
	 */
	private void scheduleAlarms(long now) {
		Long alertTime = findEarliestNextEvent(now);
		Long departureTime = findEarliestNextDeparture(now);
		if (alertTime != null) alertTime += 10;
		if (departureTime != null) departureTime += 10;

		handler.removeCallbacks(recheckTask);
		// Events under 15 s away are handled by the handler, at least 500 ms out, and the alarm is
		// pushed to now plus 15 s as a fallback; an event 3 s away rechecks after about 3 s.
		if (alertTime != null && alertTime - now < 15000) {
			handler.postDelayed(recheckTask, Math.max(500, alertTime - System.currentTimeMillis()));
			alertTime = now + 15000;
		}
		if (alertTime != null) {
			PendingIntent pi = NotificationsReceiver.ReceiverIntents.createForType(0);
			setAlarm(alertTime, false, pi);
		}
		if (departureTime != null) {
			PendingIntent pi = NotificationsReceiver.ReceiverIntents.createForType(1);
			setAlarm(departureTime, true, pi);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setAlarm(long triggerTime, boolean wakeup, PendingIntent pi) {
		// Without exact-alarm permission on S and later no alarm is set, so refreshes then rely on
		// the handler and other callers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			return; // exact alarms not permitted
		}
		int type = wakeup? AlarmManager.RTC_WAKEUP: AlarmManager.RTC;

		// Wakeup alarms use the while-idle variant so they still fire in Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wakeup) {
			alarmManager.setExactAndAllowWhileIdle(type, triggerTime, pi);
		} else {
			alarmManager.setExact(type, triggerTime, pi);
		}
	}

	//
	// alerts
	//

	private Long findLatestAlert(long now) {
		// Latest already-passed alert across all journeys, or null when none has passed.
		Long lastAlert = null;
		for (Long key: (Set<Long>)watchedJourneys.keySet()) {
			WatchedJourney wj = (WatchedJourney) watchedJourneys.get(key);
			Long t = findAlertTime(wj, now);
			if (t != null && (lastAlert == null || t > lastAlert)) {
				lastAlert = t;
			}
		}
		return lastAlert;
	}

	/**
	 * Arrival alerts are checked first, from the last ride backwards; a notification time before
	 * its ride's departure is skipped. With an arrival offset of 120 s and a ride 10:00 to 10:10
	 * the alert is 10:08. An offset of -1 disables either kind.
	 */
	private Long findAlertTime(WatchedJourney wj, long now) {
		Journey j = wj.currentJourney();
		if (wj.arrivalOffset != -1) {
			for (int i = j.getRideCount() - 1; i >= 0; i--) {
				JourneyPartRide ride = j.getRide(i);
				long delayedArrival = ride.getDelayedArrivalTime();
				long notificationTime = delayedArrival - wj.arrivalOffset * 1000;
				if (notificationTime <= now && notificationTime >= ride.getDelayedDepartureTime()) {
					return notificationTime;
				}
			}
		}
		if (wj.departureOffset != -1) {
			// The departure alert is always measured from the first ride.
			JourneyPartRide ride = j.getRide(0); // the first ride
			long delayedDeparture = ride.getDelayedDepartureTime();
			long notificationTime = delayedDeparture - wj.departureOffset * 1000;
			if (notificationTime <= now) {
				return notificationTime;
			}
		}
		return null;
	}

	//
	// map
	//

	static class GeomEntry {
		List geom;
		LoadState state = LoadState.DEFAULT;
		int requestCount;
		long requestTime;
	}

	private void fetchGeometries(long now) {
		Collection<WatchedJourney> journeys = watchedJourneys.values();
		for (WatchedJourney wj: journeys) {
			// Geometry is fetched only once the departure alert has passed (a disabled alert
			// counts as passed) and only for the ride in progress now.
			if (wj.getDepartureAlert() > now) continue;

			JourneyPartRide ride = findRideAt(wj.currentJourney(), now);
			if (ride == null) continue;

			String rideKey = rideKey(ride);
			if (geomCache.get(rideKey) == null) {
				geomCache.put(rideKey, new GeomEntry());
			}
			GeomEntry entry = (GeomEntry)geomCache.get(rideKey);
			// Only idle, unloaded entries start a fetch; an entry left in ERROR is not fetched
			// again here.
			if (entry.state == LoadState.DEFAULT && entry.geom == null) {
				loadGeometry(ride, entry, now);
			}
		}
	}

	/**
	 * Copies whatever each entry holds onto every ride of the journey, which is null while a fetch
	 * is still running.
	 */
	private void applyCachedGeometry(long now) {
		Set<Long> removeList = new HashSet<>(watchedJourneys.keySet());
		for (Long key: removeList) {
			WatchedJourney wj = (WatchedJourney) watchedJourneys.get(key);
			if (now < wj.getDepartureAlert()) {
				continue;
			}
			Journey j = wj.currentJourney();
			for (int i = 0; i < j.getRideCount(); i++) {
				JourneyPartRide ride = j.getRide(i);
				GeomEntry entry = (GeomEntry) geomCache.get(rideKey(ride));
				if (entry != null) {
					ride.setGeometry(entry.geom);
				}
			}
		}
	}

	/**
	 * Includes the stop range, so two segments of one trip get separate entries even though the
	 * fetch uses only partDescription.
	 */
	private static String rideKey(JourneyPartRide ride) {
		return ride.partDescription + "|" + ride.getStartStopIndex() + "|" + ride.getEndStopIndex();
	}

	@SuppressWarnings("unchecked") // from AsyncTask
	private void loadGeometry(JourneyPartRide ride, GeomEntry entry, long now) {
		// Marked LOADING before the task starts, so the next pass does not start a second request.
		entry.state = LoadState.LOADING;
		entry.requestCount++;
		entry.requestTime = now;
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... o) {
				try {
					return TripGeometry.fetchTripGeometry(ride.partDescription);
				} catch (IOException e) {
					// The IOException is returned as a value and handled on the main thread in
					// onPostExecute.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Exception) {
					entry.state = LoadState.ERROR;
				} else {
					entry.state = LoadState.DEFAULT;
					entry.geom = ((RideGeom)result).getGeom();
					// Only success triggers a pass, which lets applyCachedGeometry attach the new
					// geometry.
					updateAll();
				}
			}
		}.execute();
	}

	//
	// notifications
	//

	private Long findEarliestNextDeparture(long now) {
		// Earliest future notification time across journeys, used for the wakeup alarm.
		Long nextDeparture = null;
		for (Long key: (Set<Long>)watchedJourneys.keySet()) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(key);
			Long t = findNextDeparture(wj, now);
			if (t != null && (nextDeparture == null || t < nextDeparture)) {
				nextDeparture = t;
			}
		}
		return nextDeparture;
	}

	/**
	 * Returns the departure alert if still ahead, otherwise the first arrival alert not yet passed
	 * that falls within its ride. With an arrival offset of 60 s, rides arriving 10:10 and 10:40,
	 * and now 10:20, the result is 10:39.
	 */
	private Long findNextDeparture(WatchedJourney wj, long now) {
		Journey j = wj.currentJourney();
		if (wj.departureOffset != -1) {
			// first departure
			JourneyPartRide ride = j.getRide(0); // the first ride
			long t = ride.getDelayedDepartureTime() - wj.departureOffset * 1000;
			if (t > now) {
				return t;
			}
		}
		if (wj.arrivalOffset != -1) {
			// following rides and interchanges
			for (int i = 0; i < j.getRideCount(); i++) {
				JourneyPartRide ride = j.getRide(i);
				long t = ride.getDelayedArrivalTime() - wj.arrivalOffset * 1000;
				if (t >= now && t >= ride.getDelayedDepartureTime()) {
					return t;
				}
			}
		}
		return null;
	}

	private Long findEarliestNextEvent(long now) {
		Long nextEvent = null;
		for (Long key: (Set<Long>)watchedJourneys.keySet()) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(key);
			Long t = findNextEvent(wj, now);
			if (t != null && (nextEvent == null || t < nextEvent)) {
				nextEvent = t;
			}
		}
		return nextEvent;
	}

	/**
	 * Next moment the notification contents need a refresh: a pending departure alert, then the
	 * next ride departure or arrival (rounded), then the journey's arrival; null once all have
	 * passed.
	 */
	private Long findNextEvent(WatchedJourney wj, long now) {
		long d = wj.getDepartureAlert();
		if (d > now) {
			return d;
		}
		Journey j = wj.currentJourney();
		for (int i = 0; i < j.getRideCount(); i++) {
			JourneyPartRide ride = j.getRide(i);
			if (ride.getDelayedDepartureTime() > now) {
				return roundAlertTime(ride.getDelayedDepartureTime(), now);
			} else if (ride.getDelayedArrivalTime() > now) {
				return roundAlertTime(ride.getDelayedArrivalTime(), now);
			}
		}
		if (j.getDelayedArrivalTime() > now) {
			return j.getDelayedArrivalTime();
		} else {
			return null;
		}
	}

	/**
	 * Picks a refresh moment before the event so a displayed countdown stays current. Under 60 s
	 * it returns now plus the leftover milliseconds (42.7 s away gives now + 700 ms); 60 to 89 s
	 * gives a minute before; under an hour it lands where 30 s past a whole minute remains (1000 s
	 * away gives now + 10 s); beyond that it is an hour before, but no later than the end of today
	 * in Prague time.
	 */
	private Long roundAlertTime(long alertTime, long now) {
		// next refresh time before the event
		long dif = (alertTime - now) / 1000;
		if (dif < 60) {
			return alertTime - dif * 1000;
		} else if (dif < 90) {
			return alertTime - 60 * 1000;
		} else if (dif < 60 * 60) {
			dif = 60 * ((dif - 30) / 60) + 30;
			return alertTime - dif * 1000;
		} else {
			long earliest = alertTime - 60 * 60 * 1000;
			long endOfDay = DateTime.forInstant(now, TimeUtils.pragueZone).getEndOfDay()
					.getMilliseconds(TimeUtils.pragueZone);
			return earliest >= endOfDay? endOfDay: earliest;
		}
	}

	private void updateNotifications(long now) {
		// Iterates a copy of the keys; journeys whose departure alert is still ahead get no
		// notification yet.
		Set<Long> ids = new HashSet<>(watchedJourneys.keySet());
		for (Long id: ids) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
			if (now < wj.getDepartureAlert()) {
				continue;
			}
			int notificationId = id.intValue();
			wj.builder = PinnedJourneyNotifications.buildNotification(wj, notificationId, now, App.getInstance());
			Notification notification = wj.builder.build();

			// The first notification starts the service with it, which makes it the foreground
			// one.
			if (foregroundId == null) {
				// if not started yet, start foreground service for the first notification
				startNotificationService(notification, notificationId);
				foregroundId = notificationId;
			} else {
				notificationManager.notify(notificationId, notification);
			}
		}
	}

	private void cancelNotification(int id) {
		// Cancelling the foreground notification stops the service's foreground state and clears
		// foregroundId, so the next notification starts the service again; with no service
		// instance it is only cancelled.
		if (foregroundId != null && foregroundId == id && NotificationsService.instance != null) {
			NotificationsService.instance.stopForeground(true);
			notificationManager.cancel(id);
			foregroundId = null;
		} else {
			notificationManager.cancel(id);
		}
	}

	private void broadcastUnwatched() {
		Intent intent = new Intent("journey_unwatched");
		App.getInstance().sendBroadcast(intent);
	}

	private void startNotificationService(Notification notification, int notificationId) {
		Intent intent = NotificationsService.ServiceIntents
				.createIntent(notification, notificationId, App.getInstance());
		// Android O and later need startForegroundService to start a service that will post a
		// foreground notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			App.getInstance().startForegroundService(intent);
		} else {
			App.getInstance().startService(intent);
		}
	}

	//
	// update pinned journeys
	//

	private void removeArrivedJourneys(long now) {
		// Iterates a copy because matching entries are removed during the loop.
		Collection<Long> removeList = new HashSet<>(watchedJourneys.keySet());
		for (Long id: removeList) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
			long arrival = wj.currentJourney().getDelayedArrivalTime();
			if (now >= arrival) {
				PinnedJourneyDao.get().deleteById(id);
				watchedJourneys.remove(id);
				cancelNotification(id.intValue());
				broadcastUnwatched();
			}
		}
	}

	/**
	 * Skips journeys that are loading or errored. A lone journey gets a search centred on it; one
	 * at the first or last index is extended on that side; one in the middle triggers nothing.
	 */
	private void searchEdgeJourneys() {
		Collection<WatchedJourney> journeys = watchedJourneys.values();
		for (WatchedJourney wj: journeys) {
			if (wj.state != LoadState.DEFAULT) continue;
			if (wj.journeys.size() == 1) {
				startSearch(wj, 0);
			} else if (wj.journeyIndex == 0) {
				startSearch(wj, -1);
			} else if (wj.journeyIndex == (wj.journeys.size() - 1)) {
				startSearch(wj, 1);
			}
		}
	}

	@SuppressWarnings("unchecked") // from AsyncTask
	private void startSearch(WatchedJourney wj, int direction) {
		wj.state = LoadState.LOADING;
		// Works on a copy so the stored options keep the current journey's search index.
		SearchOptions options = new SearchOptions(wj.options);
		if (direction == 0) {
			options.setSearchIndex(wj.options.getSearchIndex() - 2);
		} else if (direction == -1) {
			// Assumes the options index points at the current journey. With index 10, journeyIndex
			// 3 and five held journeys (indices 7 to 11), a forward search starts at 12 and a
			// backward one at 7 minus DOWNLOAD_LIMIT.
			options.setSearchIndex(wj.options.getSearchIndex() - wj.journeyIndex - SearchOptions.DOWNLOAD_LIMIT);
		} else if (direction == 1) {
			options.setSearchIndex(wj.options.getSearchIndex() + wj.journeys.size()
					- wj.journeyIndex);
		}
		JourneySearchTask task = new JourneySearchTask(options);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... o) {
				return task.doInBackground();
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverSearchResult(JourneyWatchManager.this, wj, result, direction);
			}
		}.execute();
	}

	static void deliverSearchResult(JourneyWatchManager manager, WatchedJourney wj,
			Object result, int direction) {
		manager.mergeSearchResult(wj, result, direction);
	}

	// merge search results into the list of adjacent journeys
	private void mergeSearchResult(WatchedJourney wj, Object result, int direction) {
		if (result instanceof Exception) {
			wj.state = LoadState.ERROR;
		} else {
			List journeys = (List)result;
			wj.state = LoadState.DEFAULT;
			if (direction == 0) {
				if (journeys.size() < 5) {
					wj.state = LoadState.ERROR;
				} else {
					// set the anchor point into the middle of the updated list
					journeys.set(2, wj.currentJourney());
					wj.journeys = journeys;
					wj.journeyIndex = 2;
				}
			} else if (direction == -1) {
				wj.journeys.addAll(0, journeys);
				wj.journeyIndex += journeys.size();
			} else if (direction == 1) {
				wj.journeys.addAll(journeys);
			}
		}
		updateAll();
	}

	/**
	 * Collects the current journey of each watched entry and skips the load when the filter leaves
	 * none.
	 */
	private void refreshJourneys() {
		List journeys = new ArrayList();
		Collection<WatchedJourney> watchedjourneys = watchedJourneys.values();
		for (WatchedJourney wj: watchedjourneys) {
			journeys.add(wj.currentJourney());
		}
		journeys = DelayedRideFilter.filterDelayedRides(journeys);
		if (journeys.isEmpty()) return;

		DelayLoader loader = new DelayLoader(journeys);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				// prepare and deliverResult run on the main thread; only executeTask runs in the
				// background.
				loader.prepare();
			}

			@Override
			protected Object doInBackground(Void... o) {
				return loader.executeTask();
			}

			@Override
			protected void onPostExecute(Object result) {
				loader.deliverResult(result);
				updateAll();
			}
		}.execute();
	}

	//
	// user interaction
	//

	public void setArrivalOffset(long id, int arrivalOffset) {
		AppPrefs.putInt("WATCH_SECS_BEFORE_ARRIVAL", arrivalOffset);
		WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
		wj.arrivalOffset = arrivalOffset;
		PinnedJourney p = new PinnedJourney(id, wj.options, wj.currentJourney(),
				wj.departureOffset, wj.arrivalOffset);
		PinnedJourneyDao.get().insert(p);
		updateAll();
	}

	public void setDepartureOffset(long id, int departureOffset) {
		AppPrefs.putInt("WATCH_SECS_BEFORE_DEPARTURE", departureOffset);
		WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
		wj.departureOffset = departureOffset;
		PinnedJourney p = new PinnedJourney(id, wj.options, wj.currentJourney(),
				wj.departureOffset, wj.arrivalOffset);
		PinnedJourneyDao.get().insert(p);
		// If the new departure alert is still ahead, the notification is removed until it comes
		// due.
		if (wj.getDepartureAlert() > System.currentTimeMillis()) {
			cancelNotification((int)id);
		}
		updateAll();
	}

	/**
	 * The id returned by the DAO insert becomes the map key and the notification id.
	 */
	public void watchJourney(Journey journey, SearchOptions options) {
		int departureOffset = AppPrefs.getInt("WATCH_SECS_BEFORE_DEPARTURE");
		int arrivalOffset = AppPrefs.getInt("WATCH_SECS_BEFORE_ARRIVAL");

		PinnedJourney p = new PinnedJourney(options, journey, departureOffset, arrivalOffset);
		long id = PinnedJourneyDao.get().insert(p);
		WatchedJourney wj = new WatchedJourney(journey, options, departureOffset, arrivalOffset);
		watchedJourneys.put(id, wj);

		updateAll();
	}

	public Integer getForegroundId() {
		return foregroundId;
	}

	public int getArrivalOffset(long id) {
		return ((WatchedJourney)watchedJourneys.get(id)).arrivalOffset;
	}

	public int getDepartureOffset(long id) {
		return ((WatchedJourney)watchedJourneys.get(id)).departureOffset;
	}

	/**
	 * Returns the first id whose current journey has this hash, or null.
	 */
	public Long findIdByHash(int hash) {
		Set<Long> keys = new HashSet<>(watchedJourneys.keySet());
		for (Long id: keys) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
			if (wj.currentJourney().hash() == hash) {
				return id;
			}
		}
		return null;
	}

	public boolean isWatching(int hash) {
		Collection<WatchedJourney> journeys = watchedJourneys.values();
		for (WatchedJourney wj: journeys) {
			if (wj.currentJourney().hash() == hash) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unwatches every match; each call runs its own updateAll.
	 */
	public void unwatchByHash(int hash) {
		Set<Long> keys = new HashSet<>(watchedJourneys.keySet());
		for (Long id: keys) {
			WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
			if (wj.currentJourney().hash() == hash) {
				unwatch(id);
			}
		}
	}

	/**
	 * updateAll runs last so alarms are rescheduled without the removed journey.
	 */
	public void unwatch(long id) {
		PinnedJourneyDao.get().deleteById(id);
		watchedJourneys.remove(id);

		cancelNotification((int)id);
		broadcastUnwatched();

		updateAll();
	}

	public void moveWatchedJourney(boolean forward, long id) {
		// An unknown id is reported to Crashlytics together with every available id, and nothing
		// else is done.
		if (!watchedJourneys.containsKey(id)) {
			FirebaseCrashlytics.getInstance().log("notification id to be swiped: " + id);
			FirebaseCrashlytics.getInstance().log("available ids:");
			Set<Long> availableIds = (Set<Long>) watchedJourneys.keySet();
			for (long k: availableIds) {
				FirebaseCrashlytics.getInstance().log("id: " + k);
			}
			FirebaseCrashlytics.getInstance().recordException(new Exception("notification id not found"));
			return;
		}
		WatchedJourney wj = (WatchedJourney)watchedJourneys.get(id);
		int index = wj.journeyIndex + (forward? 1: -1);
		if (index >= 0 && index < wj.journeys.size()) {
			wj.journeyIndex = index;
			// The search index moves by the same step, keeping the index-to-current-journey link
			// that startSearch relies on.
			wj.options.setSearchIndex(wj.options.getSearchIndex()
					+ (forward? 1: -1));

			PinnedJourney p = new PinnedJourney(id, wj.options, wj.currentJourney(),
					wj.departureOffset, wj.arrivalOffset);
			PinnedJourneyDao.get().insert(p);

			// The same broadcast is reused to tell listeners the watched journey has changed.
			broadcastUnwatched();
		}

		// Runs even when the index was out of range and nothing changed.
		updateAll();
	}

	//
	// models
	//

	static class WatchedJourney {
		SearchOptions options;
		int departureOffset;
		int arrivalOffset;
		List journeys;      // current journey and adjacent ones
		int journeyIndex;
		LoadState state;
		NotificationCompat.Builder builder;
		int anchorIndex;

		WatchedJourney(Journey j, SearchOptions o, int d, int a) {
			journeys = new ArrayList();
			journeys.add(j);
			journeyIndex = 0;
			options = o;
			departureOffset = d;
			arrivalOffset = a;
			state = LoadState.DEFAULT;
			anchorIndex = -1;
		}

		/**
		 * With an offset of 300 s and a first departure at 10:00 this gives 9:55; the 0 for a
		 * disabled alert makes every now compare as past it.
		 */
		long getDepartureAlert() { // 0 if there is no departure alert
			if (departureOffset == -1) return 0;
			return currentJourney().getRide(0).getDelayedDepartureTime() - departureOffset * 1000;
		}

		Journey currentJourney() {
			return (Journey)journeys.get(journeyIndex);
		}
	}

	//
	// utils
	//

	public static JourneyPartRide findRideAt(Journey journey, long time) {
		for (int i = 0; i < journey.getRideCount(); i++) {
			JourneyPartRide ride = journey.getRide(i);
			if (ride.getDelayedDepartureTime() <= time && ride.getDelayedArrivalTime() > time) {
				return ride;
			}
		}
		return null;
	}

	/**
	 * Any exception while loading or playing the default notification sound goes to Crashlytics
	 * instead of propagating.
	 */
	private static void playAlertSound() {
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(App.getInstance(), notification);
			r.play();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
}
