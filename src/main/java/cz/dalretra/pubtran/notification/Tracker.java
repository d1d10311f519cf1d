/*
 * Keeps one shared tracker that takes single location fixes about two minutes apart while any ride
 * of a notified journey is under way, and keeps the last ten fixes so a ride's position can be
 * estimated. updateLocation starts one asynchronous fix, and onLocationTaskComplete stores it,
 * refreshes the notifications and calls scheduleOrCancelNextUpdate, which either sets an RTC alarm
 * for the next fix or fetches one at once. The obtainingLocation flag lets only one request run at
 * a time. estimatePosition reads the newest stored fix.
 */
package cz.dalretra.pubtran.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Task;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.utils.LocationObtainer;
import cz.dalretra.pubtran.utils.Logger;
import cz.dalretra.pubtran.utils.RideLocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tracker {

	/**
	 * Cap on lastLocations; once it is exceeded, the oldest fixes are dropped from the front.
	 */
	private static final int MAX_HISTORICAL_LOCATIONS = 10;

	private static final int TIMEOUT_MILLIS_NORMAL = 15 * 1000;
	/**
	 * Gap between the end of one fix attempt and the next scheduled one, 120 s.
	 */
	private static final int INTERVAL_MILLIS = 120 * 1000;

	private static Tracker instance;
	/**
	 * Lazily creates the single instance; the context from the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public static Tracker getInstance(Context context) {
		if (instance == null) {
			instance = new Tracker(context);
		}
		return instance;
	}

	private Context context;
	private AlarmManager alarmManager;

	/**
	 * True from the start of a fix request until its completion callback; it blocks overlapping
	 * requests and stops scheduling in the meantime.
	 */
	private boolean obtainingLocation = false;
	/**
	 * Wall-clock time of the last finished attempt, successful or not; it is 0 before any attempt,
	 * so the first scheduling call fetches at once.
	 */
	private long lastLocationResultTime = 0;
	private LocationObtainer locationObtainer;
	/**
	 * Hashes from ride.hash() of rides marked as tracked.
	 */
	private Set<String> trackedRides;

	private List<Location> lastLocations;

	private Tracker(Context context) {
		this.context = context;

		alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
		locationObtainer = new LocationObtainer(context);

		trackedRides = new HashSet<>();
		lastLocations = new ArrayList<>();
	}

	/**
	 * Cancels any pending alarm first, so each call leaves at most one alarm, then re-arms only if
	 * no fix is running, power-save mode is off and some ride is active. Example: with the last
	 * result at 100000 ms and now at 150000, the alarm is set for 220000; at now 230000 the fix is
	 * fetched at once instead.
	 */
	public void scheduleOrCancelNextUpdate(long currentMillis) {
		PendingIntent intent = NotificationsReceiver.Intents.create(2);
		alarmManager.cancel(intent);
		if (obtainingLocation) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isPowerSaveMode exists only from API 21; on older devices this check is skipped.
		if (Build.VERSION.SDK_INT >= 21 && pm.isPowerSaveMode()) {
			return;
		}
		if (getActiveRides(currentMillis).isEmpty()) {
			return;
		}
		long t = lastLocationResultTime + INTERVAL_MILLIS;
		if (t > currentMillis) {
			alarmManager.set(AlarmManager.RTC, t, intent);
		} else {
			updateLocation();
		}
	}

	/**
	 * Returns silently if a fix is already pending, fine location permission is missing or no ride
	 * is active; otherwise it requests a fix with a 15 s timeout.
	 */
	public void updateLocation() {
		if (obtainingLocation) {
			return;
		}
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (getActiveRides(System.currentTimeMillis()).isEmpty()) {
			return;
		}
		obtainingLocation = true;
		locationObtainer.obtainLocations(1, TIMEOUT_MILLIS_NORMAL, 0)
				.addOnCompleteListener(this::onLocationTaskComplete);
		Logger.log("Obtaining location");
	}

	private Set<JourneyPartRide> nonTrackedRides(Set<JourneyPartRide> rides) {
		Set<JourneyPartRide> result = new HashSet<>();
		for (JourneyPartRide ride : rides) {
			String hash = ride.hash();
			if (!trackedRides.contains(hash)) {
				result.add(ride);
			}
		}
		return result;
	}

	/**
	 * Runs on both success and failure; the time is recorded either way, so a failed attempt also
	 * waits a full interval before the scheduling call at the end retries.
	 */
	private void onLocationTaskComplete(Task<List<Location>> task) {
		obtainingLocation = false;
		long currentMillis = System.currentTimeMillis();
		lastLocationResultTime = currentMillis;
		if (task.isSuccessful()) {
			List<Location> locations = task.getResult();
			// Logs the accuracy of the newest fix, the last one in the list.
			Logger.log("Obtained location ±%.0f", locations.get(locations.size() - 1).getAccuracy());

			lastLocations.addAll(locations);
			// Trims the oldest entries; for example, 10 stored plus 1 new gives 11, so index 0 is
			// removed once.
			while (lastLocations.size() > MAX_HISTORICAL_LOCATIONS) {
				lastLocations.remove(0);
			}

			// Notifications are refreshed only after the new fix is stored, so estimatePosition
			// already sees it.
			Notifications.instance.update();
		} else {
			Logger.log("Failed to obtain location");
		}
		scheduleOrCancelNextUpdate(currentMillis);
	}

	private void startTrackingRides(Location oldLocation, Location newLocation) {
		Set<JourneyPartRide> rides = getActiveRides(System.currentTimeMillis());
		rides = nonTrackedRides(rides);
		for (JourneyPartRide ride : rides) {
			if (isOnTheWay(ride, oldLocation, newLocation)) {
				trackedRides.add(ride.hash());
			}
		}
	}

	/**
	 * Treats a ride as being travelled when the distance along its geometry grew by more than 10 m
	 * between the two fixes; a fix that RideLocator cannot place gives false.
	 */
	private boolean isOnTheWay(JourneyPartRide ride, Location oldLocation, Location newLocation) {
		Double oldDistance = RideLocator.position(ride, oldLocation.getLatitude(), oldLocation.getLongitude());
		Double newDistance = RideLocator.position(ride, newLocation.getLatitude(), newLocation.getLongitude());
		if (newDistance == null || oldDistance == null) {
			return false;
		}
		final int BUFFER_METERS = 10;
		return newDistance > oldDistance + BUFFER_METERS;
	}

	/**
	 * Projects the newest stored fix onto the ride. It returns null when there is no fix, when the
	 * geometry has fewer than two points, when projection fails, or when the result is under 250 m
	 * from the start: 180 m gives null, while 400 m is kept.
	 */
	@SuppressLint("MissingPermission")
	public RideLocator.Position estimatePosition(JourneyPartRide ride, long now) {
		Location location = lastLocation();
		if (location == null || ride.getGeometry() == null || ride.getGeometry().size() < 2) {
			return null;
		}
		RideLocator.Position trackedPosition = RideLocator.projectedPosition(ride, location, now);
		if (trackedPosition != null) {
			final int EPS_METERS = 250;
			if (trackedPosition.position < EPS_METERS) {
				Logger.log("Too near to start stop (%.0fm)", trackedPosition.position);
				trackedPosition = null;
			}
		}
		return trackedPosition;
	}

	private Location lastLocation() {
		int count = lastLocations.size();
		return count == 0 ? null : lastLocations.get(count - 1);
	}

	/**
	 * Collects, over every notified journey, the rides with delayed departure <= now < delayed
	 * arrival; duplicates merge according to JourneyPartRide equality.
	 */
	private Set<JourneyPartRide> getActiveRides(long now) {
		Set<JourneyPartRide> result = new HashSet<>();
		for (Notifications.NotificationInfo notificationInfo : Notifications.instance.notifications()) {
			Journey journey = notificationInfo.currentJourney();
			for (int alternativeRideIdx = 0; alternativeRideIdx < journey.getRideCount(); alternativeRideIdx++) {
				JourneyPartRide ride = journey.getRide(alternativeRideIdx);
				if (now >= ride.getDelayedDepartureTime() && now < ride.getDelayedArrivalTime()) {
					result.add(ride);
				}
			}
		}
		return result;
	}
}
