package cz.dalretra.pubtran.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.exceptions.JourneyGeometry;
import app.util.AppUtils;
import app.util.PagedSearch;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.fragment.JourneyMapFragment;
import cz.dalretra.pubtran.view.MiniJourneyPager;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity showing journeys on map.
 */
public class ResultsMapActivity extends BaseActivity implements PagedSearch.ResultsListener {
	/**
	 * Utility methods for creating launch intent and retrieving parameters from one.
	 */
	public static class ResultsIntents {
		private static final String KEY_JOURNEYS = "journeys";
		private static final String KEY_JOURNEY_INDEX = "journeyIndex";
		private static final String KEY_OPTIONS = "options";

		/**
		 * Create intent for launching this activity.
		 * @param journeys     List of journeys
		 * @param options      Search options that were used for the search
		 * @param journeyIndex Index of journey to be shown on initial page
		 * @return Intent
		 */
		public static Intent createIntent(List<Journey> journeys, SearchOptions options, int journeyIndex) {
			Intent intent = new Intent(App.getInstance(), ResultsMapActivity.class);
			// The cast means callers must pass an ArrayList. Any other List implementation throws
			// ClassCastException here.
			intent.putParcelableArrayListExtra(KEY_JOURNEYS, (ArrayList<Journey>)journeys);
			intent.putExtra(KEY_JOURNEY_INDEX, journeyIndex);
			intent.putExtra(KEY_OPTIONS, options);
			return intent;
		}

		/**
		 * Get journey index from intent.
		 * Intent has to be created with {@link #createIntent(List, SearchOptions, int)}
		 * @param intent Intent
		 * @return Journey index
		 */
		public static int getJourneyIndex(Intent intent) {
			// Returns -1 when the intent carries no index.
			return intent.getIntExtra(KEY_JOURNEY_INDEX, -1);
		}

		/**
		 * Get list of journeys from intent.
		 * @param intent Intent to get journeys from
		 * @return List of journeys
		 */
		public static ArrayList<Journey> getJourneys(Intent intent) {
			return intent.getParcelableArrayListExtra(KEY_JOURNEYS);
		}

		/**
		 * Get search options from intent.
		 * @param intent Intent to get search options from
		 * @return Search options
		 */
		public static SearchOptions getSearchOptions(Intent intent) {
			return (SearchOptions)intent.getParcelableExtra(KEY_OPTIONS);
		}
	}

	private MiniJourneyPager pager;
	private PagedSearch journeyModel;
	private JourneyMapFragment mapFragment;

	/**
	 * Callback for pager when current page is scrolled to another page.
	 * @param position New position on pager
	 */
	private void onPageChanged(int position) {
		// mapFragment is still null until the runnable posted in setupMapFragment has run.
		// Clearing the journey stops the map from showing the previous page while the new geometry
		// loads.
		if(mapFragment != null) {
			mapFragment.showJourney(null);
		}

		loadCurrentGeometry();
		updateNavigationArrows();
	}

	/**
	 * Notify the journey model when the first or the last journey is shown.
	 */
	private void updateNavigationArrows() {
		int position = pager.getCurrentItem();

		// The first page reports edge false and the last page reports edge true. Middle pages
		// report nothing. With a single journey both branches run.
		if(position == 0) {
			journeyModel.load(false);
		}
		if(position == (journeyModel.getResults().size() - 1)) {
			journeyModel.load(true);
		}
	}

	/**
	 * Load geometry of all parts in current journey which doesn't have it.
	 */
	private void loadCurrentGeometry() {
		Journey journey = (Journey)journeyModel.getResults().get(pager.getCurrentItem());

		// Return if journey has geometry
		List<Point> points = journey.getGeometry();
		// Null or empty geometry triggers a background load. The viewport is only updated once the
		// map fragment exists; before that, adding it shows the journey.
		if(points != null && points.size() > 0) {
			if(mapFragment != null) {
				updateMapViewport();
			}
			return;
		}

		// Load journey geometry in background
		new Thread(() -> {
			try {
				final List<List<Point>> pointLists = JourneyGeometry.collectGeometries(journey);
				runOnUiThread(() -> applyGeometry(journey, pointLists));
			} catch(final Exception e) {
				runOnUiThread(this::onGeometryLoadFailed);
			}
		}).start();
	}

	/**
	 * Apply given list of points to journey parts.
	 * @param journey Journey
	 * @param pointLists List of lists of points
	 */
	private void applyGeometry(Journey journey, List<List<Point>> pointLists) {
		// Expects at least one point list per part, in part order. A shorter list throws
		// IndexOutOfBoundsException.
		for(int i = 0; i < journey.getPartCount(); i++) {
			journey.getPart(i).setGeometry(pointLists.get(i));
		}
		if(mapFragment != null) {
			updateMapViewport();
		}
	}

	private void onGeometryLoadFailed() {
	}

	/**
	 * Setup map fragment inside activity. If this is first initialization of activity, add map fragment to UI. Otherwise get it from saved instance.
	 * @param savedInstanceState Saved instance
	 */
	private void setupMapFragment(Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			// On first creation the fragment is added later, so mapFragment stays null in the
			// meantime. On restore it is looked up by the same "map" tag used when adding it.
			new Handler().post(() -> { // runs later on the main thread
				mapFragment = new JourneyMapFragment();
				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				tx.add(R.id.map_container, mapFragment, "map");
				tx.commit();
				// The geometry may have come before the fragment. The fragment keeps the journey
				// until its map is ready.
				updateMapViewport();
			});
		} else {
			mapFragment = (JourneyMapFragment)getSupportFragmentManager().findFragmentByTag("map");
			updateMapViewport();
		}
	}

	/**
	 * Update map viewport so that whole journey shown in map is in visible part of screen (without parts occupied by status bar and pager).
	 */
	private void updateMapViewport() {
		int min = AppUtils.dpToPx(40);

		// Get top of visible part of screen
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		// The visible frame's top lies below the status bar, which this layout draws behind.
		int top = r.top + min;

		// Get top of pager
		int pagerTop;
		int[] location = new int[2];
		// Needs the pager to have at least one child, so this must run after layout.
		pager.getChildAt(0).getLocationInWindow(location);
		pagerTop = location[1];

		// Get bottom of visible part of map. The fragment's view fills the container, which is
		// laid out before the fragment's view is.
		View map = findViewById(R.id.map_container);
		location = new int[2];
		map.getLocationInWindow(location);
		// The bottom inset is the height of map hidden under the pager plus the margin. Example:
		// map at y 0 with height 1920, pager top 1500 and min 80 gives 1920 - 1500 + 80 = 500.
		int bottom = location[1] + map.getHeight() - pagerTop + min;

		Journey journey = (Journey)journeyModel.getResults().get(pager.getCurrentItem());
		mapFragment.showJourneyWithPadding(journey, min, top, min, bottom);
	}

	@Override
	public void onAppended(int journeyIndex) {
		// Both list callbacks ignore the index and just hand the model's current list to the
		// pager.
		pager.setData(journeyModel.getResults());
	}

	@Override
	public void onPrepended(int selectedJourneyIndex) {
		pager.setData(journeyModel.getResults());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_results_map);

		// Get parameters from intent
		Intent intent = getIntent();
		ArrayList<Journey> journeys = ResultsIntents.getJourneys(intent);
		SearchOptions searchOptions = ResultsIntents.getSearchOptions(intent);
		int journeyIndex = ResultsIntents.getJourneyIndex(intent);

		journeyModel = new PagedSearch(journeys, searchOptions, this);

		// Setup pager with journeys
		pager = (MiniJourneyPager)findViewById(R.id.pager);
		pager.setClipToPadding(false);
		pager.setPageMargin(AppUtils.dpToPx(12));
		pager.setData(journeys);
		pager.setCurrentItem(journeyIndex);

		// Set listener for journey paging
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onPageChanged(position);
			}
		});

		// After layout is prepared, setup map fragment
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on first call, so the map fragment is set up once,
				// after the pager has real positions.
				pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				setupMapFragment(savedInstanceState);
			}
		});

		// Draw behind translucent system bars
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setStatusBarColor(Color.parseColor("#44000000"));
			window.setNavigationBarColor(Color.parseColor("#44000000"));
			window.setBackgroundDrawable(new ColorDrawable(0xFFF2F1E1));
		}

		// The listener was registered after setCurrentItem, so the initial page gets no change
		// callback. Geometry and edges for it are handled here.
		loadCurrentGeometry();
		updateNavigationArrows();
	}
}
