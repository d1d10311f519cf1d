package cz.dalretra.pubtran.activity;

import android.os.Bundle;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.fragment.MapFragment;

/**
 * Base of the screens with one map (MapSelectActivity, MapStopActivity): a toolbar over a map
 * fragment, a picker icon at the map's centre and a bottom bar with a place name and a done
 * button. The picker and the bottom bar stay hidden until a subclass shows them.
 */
public abstract class BaseMapActivity extends BaseActivity {

	/**
	 * Its view, and with it the map context, exists from onStart on.
	 */
	protected MapFragment mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_base);

		// A recreated activity gets its fragment back from the fragment manager, under the same tag.
		mapView = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
		if (mapView == null) {
			mapView = new MapFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapView, "map").commitNow();
		}
	}
}
