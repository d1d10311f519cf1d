/*
 * Follows one active ride at a time with high-accuracy fused location updates every 10 s. Each
 * usable fix becomes a distance along the ride, and speed and acceleration are logged from it.
 * update(now) is the entry point: it stops the updates when the active ride has changed and starts
 * them for the ride it now finds. Fixes arrive in onLocationResult, which appends to the parallel
 * times and positions lists that are created fresh at each start.
 */
package cz.dalretra.pubtran.notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.utils.Logger;
import cz.dalretra.pubtran.utils.RideLocator;

import java.util.ArrayList;
import java.util.List;

public class Tracker2 extends LocationCallback {

	private static Tracker2 instance;
	/**
	 * Lazily creates the single instance; only the context from the first call is used.
	 */
	public static Tracker2 getInstance(Context context) {
		if (instance == null) {
			instance = new Tracker2(context);
		}
		return instance;
	}

	private Context context;
	private FusedLocationProviderClient fusedLocationClient;

	private boolean tracking = false;
	private JourneyPartRide trackedRide;

	/**
	 * Parallel lists: positions[i] is the distance along the ride as RideLocator reports it
	 * (logged in metres), and times[i] is that fix's time in seconds.
	 */
	private List<Double> times, positions;

	private Tracker2(Context context) {
		this.context = context;

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
	}

	/**
	 * Compares rides by reference, so a different object for the same ride still restarts
	 * tracking; stopping and starting in the same call lets a switch happen in one update.
	 */
	public void update(long nowTime) {
		JourneyPartRide ride = getActiveRide(nowTime);
		if (tracking && ride != trackedRide) {
			stopTracking();
		}
		if (!tracking && ride != null) {
			startTracking(ride);
		}
	}

	private void startTracking(JourneyPartRide ride) {
		// Without fine location permission nothing changes and tracking stays off, so the next
		// update tries again.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		tracking = true;
		trackedRide = ride;
		times = new ArrayList<>();
		positions = new ArrayList<>();

		LocationRequest request = LocationRequest.create();
		request.setInterval(10 * 1000);
		request.setFastestInterval(10 * 1000);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		fusedLocationClient.requestLocationUpdates(request, this, null);
	}

	private void stopTracking() {
		fusedLocationClient.removeLocationUpdates(this);
		tracking = false;
	}

	/**
	 * Returns the first ride, in notification and then ride order, whose delayed
	 * departure-to-arrival window contains nowTime, or null if none does.
	 */
	private JourneyPartRide getActiveRide(long nowTime) {
		for (Notifications.NotificationInfo notificationInfo : Notifications.instance.notifications()) {
			Journey journey = notificationInfo.currentJourney();
			for (int alternativeRideIdx = 0; alternativeRideIdx < journey.getRideCount(); alternativeRideIdx++) {
				JourneyPartRide ride = journey.getRide(alternativeRideIdx);
				if (nowTime >= ride.getDelayedDepartureTime() && nowTime < ride.getDelayedArrivalTime()) {
					return ride;
				}
			}
		}
		return null;
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		Location l = locationResult.getLastLocation();
		// Drops fixes that have no accuracy value or are less accurate than 100 m.
		if (!l.hasAccuracy() || l.getAccuracy() > 100) {
			return;
		}
		if (trackedRide.getGeometry() == null || trackedRide.getGeometry().size() < 2) {
			return;
		}
		Double pos = RideLocator.position(trackedRide, l.getLatitude(), l.getLongitude());
		if (pos == null) {
			return;
		}

		positions.add(pos);
		times.add(l.getTime() / 1000.0);
		// Needs three samples: v1 and v2 are the speeds over the last two intervals, and a divides
		// their change by half of the total span. Example: positions 0, 100 and 250 m at 0, 10 and
		// 20 s give v1 = 10 and v2 = 15 m/s (54 km/h), and a = (15 - 10) / 10 = 0.5.
		if (positions.size() > 2) {
			int i = positions.size() - 1;
			double v1 = (positions.get(i - 1) - positions.get(i - 2)) / (times.get(i - 1) - times.get(i - 2));
			double v2 = (positions.get(i) - positions.get(i - 1)) / (times.get(i) - times.get(i - 1));
			double a = (v2 - v1) / ((times.get(i) - times.get(i - 2)) / 2);

			Logger.log("p: %.0f m, v: %.0f km/h, a: %.0f m/s^2", positions.get(i), v2 * 3.6, a);
		}
	}
}
