/*
 * Common base for the app's activities. It passes start, resume, pause and stop to SznStats, and
 * it gives the toolbar an up arrow that finishes the activity. On resume it sends the user back to
 * MainActivity after a long stay in the background. onPause records the time in a static field
 * that every activity in the process shares. onSaveInstanceState also copies a timestamp into the
 * bundle, so the check still works after the process was recreated and the static field is empty.
 */
package cz.dalretra.pubtran.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.stats.Analytics;
import cz.obrirel.stats.SznStats;

public abstract class BaseActivity extends AppCompatActivity {
	private Bundle savedInstanceState;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept only so ifLongTimeReset can read the saved pause time; it is null on a fresh start.
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	protected void onStart() {
		super.onStart();
		SznStats.onStart(this, Analytics.WEB_ANALYTICS_CONFIG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SznStats.onResume(this);

		ifLongTimeReset();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SznStats.onPause(this);

		// Measured on the elapsedRealtime clock, which keeps counting while the app sits in the
		// background.
		lastPauseTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SznStats.onStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("lastPauseTimeSaved", SystemClock.elapsedRealtime());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Delay in the background after which the app is reset to the initial state.
	 */
	private static final int APP_RESET_INTERVAL = 60*60*1000; // 1 h

	/**
	 * Time of the last {@link #onPause()} call.
	 */
	private static Long lastPauseTime;

	private void ifLongTimeReset() {
		Long pt = lastPauseTime;

		// restore last pause time if run from recent
		if (pt == null && savedInstanceState != null) {
			pt = savedInstanceState.getLong("lastPauseTimeSaved");
		}

		Long arrivalTime = getLatestArrivalTime();
		boolean hasTransportComingSoon = arrivalTime != null && System.currentTimeMillis() < arrivalTime;
		// Example: paused at 1,000,000 ms and resumed at 4,700,000 ms gives 3,700,000 ms, which is
		// above the 3,600,000 ms interval, so MainActivity is brought back unless a future arrival
		// time is returned.
		boolean longTimeInBackround = pt != null && SystemClock.elapsedRealtime()-pt > APP_RESET_INTERVAL;

		if (longTimeInBackround && !hasTransportComingSoon) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes every
			// activity above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0,0); // no transition!
		}
	}

	// ------------------------------------------------------------------------

	protected Toolbar getToolbar() {
		return findViewById(R.id.toolbar);
	}

	protected void setupToolbar(Toolbar toolbar, @StringRes int title) {
		setupToolbar(toolbar, getString(title));
	}

	protected void setupToolbar(Toolbar toolbar, String title) {
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(title);
	}

	/**
	 * Subclasses return wall-clock epoch milliseconds, since the value is compared with
	 * System.currentTimeMillis; only a time still in the future holds the reset back.
	 */
	protected Long getLatestArrivalTime() {
		return null; // null = no visible arrival, the reset is not held back
	}
}
