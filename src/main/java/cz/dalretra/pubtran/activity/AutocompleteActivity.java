/*
 * Screen for picking a start, end or via place by typing, tapping a prediction, using the map or
 * taking the current location. Each text change resets the paging flags and asks the Autocomplete
 * presenter for 10 results. onResults replaces the list and flags and refreshes the adapter, and
 * scrolling to the last row asks for 10 more. Every way of choosing ends by returning a
 * ResultIntents result and finishing.
 */
package cz.dalretra.pubtran.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.IdGenerator;
import app.util.LocationProvider;
import app.util.ViewFinder;

import cz.dalretra.pubtran.autocomplete.Autocomplete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends BaseActivity implements Autocomplete.ResultListener {

    /**
     * The key strings are private, so the launch Intent must be both built and read through these
     * helpers. An extra that was put as null reads back as null.
     */
    public abstract static class LaunchIntents {
        public static Intent createIntent(
            StartEndVia startEndVia,
            Place startPlace,
            Place endPlace,
            Location location) {

            Intent i = new Intent(
                App.getInstance(),
                AutocompleteActivity.class);

            i.putExtra(KEY_START_END_VIA, startEndVia);
            i.putExtra(KEY_START_PLACE, startPlace);
            i.putExtra(KEY_END_PLACE, endPlace);
            i.putExtra(KEY_LOCATION, location);
            return i;
        }

        public static StartEndVia getStartEndVia(Intent intent) {
            return (StartEndVia) intent.getSerializableExtra(KEY_START_END_VIA);
        }

        public static Place getStartPlace(Intent intent) {
            return (Place) intent.getParcelableExtra(KEY_START_PLACE);
        }

        public static Place getEndPlace(Intent intent) {
            return (Place) intent.getParcelableExtra(KEY_END_PLACE);
        }

        public static Location getLocation(Intent intent) {
            return (Location) intent.getParcelableExtra(KEY_LOCATION);
        }

        private static final String KEY_START_END_VIA = "startEndVia";
        private static final String KEY_START_PLACE = "start";
        private static final String KEY_END_PLACE = "end";
        private static final String KEY_LOCATION = "location";
    }

    /**
     * Result extras read back by the caller; isConfirmedViaKeyboard yields false when the extra is
     * absent.
     */
    public abstract static class ResultIntents {
        public static Intent createResultIntent(
            StartEndVia startEndVia,
            AnnotatedPlace place,
            boolean confirmedViaKeyboard) {

            Intent data = new Intent();
            data.putExtra(KEY_START_END_VIA, startEndVia);
            data.putExtra(KEY_RESULT_PLACE, place);
            data.putExtra(KEY_CONFIRMED_VIA_KEYBOARD, confirmedViaKeyboard);
            return data;
        }

        public static StartEndVia getResultStartEndVia(Intent intent) {
            return (StartEndVia) intent.getSerializableExtra(KEY_START_END_VIA);
        }

        public static AnnotatedPlace getResultPlace(Intent intent) {
            return intent.getParcelableExtra(KEY_RESULT_PLACE);
        }

        public static boolean isConfirmedViaKeyboard(Intent intent) {
            return intent.getBooleanExtra(KEY_CONFIRMED_VIA_KEYBOARD, false);
        }

        private static final String KEY_START_END_VIA = "startEndVia";
        private static final String KEY_RESULT_PLACE = "place";
        private static final String KEY_CONFIRMED_VIA_KEYBOARD = "confirmedViaKeyboard";
    }

    /**
     * Taken from IdGenerator and compared in onActivityResult to recognise the map screen's
     * answer.
     */
    private static final int REQUEST_MAP = IdGenerator.nextValue();

    // Current location (initially from Intent):
    private Location location;

    // Views:
    private EditText editText;
    private ListView listView;
    private PlaceAdapter adapter;

    // Predictions:
    private Autocomplete presenter;
    /**
     * Replaced wholesale by onResults; the adapter reads rows straight from it.
     */
    private List<RankedPlace> places = new ArrayList<>(); // Predictions
    /**
     * The scroll listener asks for more only when loading, loadError and noMoreResults are all
     * false; search clears them and onResults overwrites them.
     */
    boolean loading = false;
    boolean loadError = false;
    boolean noMoreResults = false;
    private String query = ""; // Current search text
    private StartEndVia startEndVia;
    private Place startPlace;
    private Place endPlace;
    /**
     * SystemClock.elapsedRealtime at the last onResume, the base for elapsedSinceResume.
     */
    private long resumeTime;
    private TextWatcher textWatcher;
    private AbsListView.OnScrollListener scrollListener;

    /**
     * setText fires the text watcher, so this also starts a new search; the cursor is then moved
     * to the end.
     */
    private void setEditText(String text) {
        editText.setText(text);
        editText.setSelection(text.length());
    }

    private void setupList() {
        listView = (ListView) ViewFinder.findView(this, R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this::onPlaceSelected);

        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(
                AbsListView view,
                int firstVisibleItem,
                int visibleItemCount,
                int totalItemCount) {

                // The adapter count includes the trailing status row while loading, after an error
                // or with no places. With no places the count is 1, so position 0 already counts
                // as last.
                boolean lastItemVisible =
                    listView.getLastVisiblePosition() == adapter.getCount() - 1;

                // loading is set before the request, so further onScroll calls send nothing until
                // onResults resets it.
                if (lastItemVisible && !loading && !loadError && !noMoreResults) {
                    loading = true;
                    // The requested amount grows by 10 over the current list: with 10 places shown
                    // it passes 20.
                    presenter.requestResults(query, location, places.size() + 10);
                }
            }
        };
        listView.setOnScrollListener(scrollListener);
    }

    private void setupStatusBar() {
        AppUtils.setStatusBarColor(
            ContextCompat.getColor(this, R.color.autocomplete_status_bar),
            this);
    }

    /**
     * The tip shows while the stored counter is positive, and a fresh launch lowers the counter by
     * one, but a recreation does not. A counter of 3 shows it at 3, 2 and 1 and hides it from 0
     * on, and the value may go negative.
     */
    private void setupTip(Bundle savedInstanceState) {
        int tipCounter = AppPrefs.getInt("AUTOCOMPLETE_TIP_COUNTER");
        View tipView = ViewFinder.findView(this, R.id.tip);
        tipView.setVisibility(tipCounter <= 0 ? View.GONE : View.VISIBLE);

        if (savedInstanceState == null) {
            AppPrefs.putInt("AUTOCOMPLETE_TIP_COUNTER", tipCounter - 1);
        }
    }

    private void setupEditText() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the query, restarts the search at 10 results and scrolls back
                // to the top.
                query = s.toString();
                search();
                listView.setSelection(0);
            }
        };

        editText = (EditText) ViewFinder.findView(this, R.id.edit_text);
        editText.requestFocus();
        editText.addTextChangedListener(textWatcher);

        if (startEndVia == StartEndVia.START) {
            editText.setHint(R.string.from);
        } else if (startEndVia == StartEndVia.END) {
            editText.setHint(R.string.to);
        } else if (startEndVia == StartEndVia.VIA) {
            editText.setHint(R.string.via);
        }

        // Start and via get a Next key and end gets a Search key; both reach onEditorAction, which
        // takes the first prediction.
        if (startEndVia == StartEndVia.START || startEndVia == StartEndVia.VIA) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (startEndVia == StartEndVia.END) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }

        editText.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * The status row is disabled by the adapter, so ListView never reports it and position always
     * indexes places.
     */
    private void onPlaceSelected(AdapterView parent, View view, int position, long id) {
        RankedPlace predictionPlace = places.get(position);
        Place place = predictionPlace.getPlace();

        // Detached first so that writing the chosen name into the box starts no new search while
        // the activity finishes.
        editText.removeTextChangedListener(textWatcher);
        editText.setText(place.getName());
        editText.setSelection(place.getName().length());

        // Records query length, 1-based row and milliseconds since resume: tapping the third row
        // after typing "Nam" gives 3 and 3.
        AnnotatedPlace annotatedPlace = AnnotatedPlace.fromAutocomplete(
            place,
            query.length(),
            position + 1,
            elapsedSinceResume());

        setResult(RESULT_OK, ResultIntents.createResultIntent(
            startEndVia,
            annotatedPlace,
            false));
        finish();
    }

    /**
     * Any action code picks the first prediction as row 1 and marks the result as
     * keyboard-confirmed. With no predictions it only consumes the action by returning true.
     */
    private boolean onEditorAction(TextView textView, int actionCode, KeyEvent keyEvent) {
        if (places.size() > 0) {
            RankedPlace predictionPlace = places.get(0);

            AnnotatedPlace annotatedPlace = AnnotatedPlace.fromAutocomplete(
                predictionPlace.getPlace(),
                query.length(),
                1,
                elapsedSinceResume());

            setResult(RESULT_OK, ResultIntents.createResultIntent(
                startEndVia,
                annotatedPlace,
                true));
            finish();
        }
        return true;
    }

    /**
     * The difference is cast to int, which holds up to about 24.8 days of milliseconds.
     */
    private int elapsedSinceResume() {
        return (int) (SystemClock.elapsedRealtime() - resumeTime);
    }

    /**
     * Setting loading first makes the status row show the loading text and holds back the scroll
     * listener until onResults arrives.
     */
    private void search() {
        loading = true;
        loadError = false;
        noMoreResults = false;
        presenter.requestResults(query, location, 10);
    }

    /**
     * Called after new results and after each location update, so MY_LOCATION entries always carry
     * the latest location this activity holds.
     */
    private void updateMyLocationPlaces() {
        for (RankedPlace p : places) {
            if (p.getPlace().getType() == Place.Type.MY_LOCATION) {
                p.getPlace().setMyLocation(location);
            }
        }
    }

    /**
     * The presenter's callback. The given list becomes the adapter's data as it is, and the three
     * flags decide the status row and further paging.
     */
    @Override
    public void onResults(
        List<RankedPlace> places,
        boolean noMoreResults,
        boolean loading,
        boolean loadError) {

        this.places = places;
        this.noMoreResults = noMoreResults;
        this.loading = loading;
        this.loadError = loadError;
        updateMyLocationPlaces();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled map screen leaves this activity open; only REQUEST_MAP with RESULT_OK
        // finishes it.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_MAP) {
            Place place = MapSelectActivity.SelectedPlaceIntent.getPlace(data);
            setResult(RESULT_OK, ResultIntents.createResultIntent(
                startEndVia,
                AnnotatedPlace.fromMap(place),
                false));
            finish();
        }
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Slides the tip down by its own height over 150 ms and hides it at the end. The counter is
     * set to 0, so setupTip keeps it hidden on later launches.
     */
    public void onCloseTipClicked(View closeView) {
        View tipView = ViewFinder.findView(this, R.id.tip);

        ObjectAnimator animation = ObjectAnimator.ofFloat(
            tipView,
            "y",
            tipView.getY(),
            tipView.getY() + tipView.getHeight());
        animation.setDuration(150);

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tipView.setVisibility(View.GONE);
            }
        });

        animation.start();

        AppPrefs.putInt("AUTOCOMPLETE_TIP_COUNTER", 0);
    }

    /**
     * Adapter and presenter are created before location observing and the setup calls, because
     * onLocationUpdated and the listeners wired in setupEditText and setupList use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autocomplete);

        Intent intent = getIntent();
        startEndVia = LaunchIntents.getStartEndVia(intent);
        startPlace = LaunchIntents.getStartPlace(intent);
        endPlace = LaunchIntents.getEndPlace(intent);
        location = LaunchIntents.getLocation(intent);

        adapter = new PlaceAdapter();
        presenter = new Autocomplete(startEndVia, startPlace, this);

        LocationProvider
            .getInstance()
            .observeLocation(this, newLocation -> onLocationUpdated(newLocation));

        setupStatusBar();
        setupEditText();
        setupList();
        setupTip(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter once the activity is gone.
        presenter.destroy();
    }

    /**
     * Opens the map picker with the same role and places; its answer comes back in
     * onActivityResult under REQUEST_MAP.
     */
    public void onMapClicked(View view) {
        Intent intent = MapSelectActivity.StartEndViaIntent.createIntent(
            this,
            startEndVia,
            startPlace,
            endPlace);
        startActivityForResult(intent, REQUEST_MAP);
    }

    /**
     * Without permission it only asks for it, and a grant recreates the screen, so the user taps
     * again. With permission it returns a my-location place holding the current location, which
     * may still be the one from the launch Intent.
     */
    public void onMyLocationClicked(View view) {
        if (!AppUtils.hasLocationPermission()) {
            AppUtils.requestLocationPermission(this);
        } else {
            AnnotatedPlace place = AnnotatedPlace.other(Place.newMyLocationPlace());
            place.getPlace().setMyLocation(location);

            setResult(RESULT_OK, ResultIntents.createResultIntent(
                startEndVia,
                place,
                false));
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed while paused and restored in onResume, so no paging request starts in between.
        listView.setOnScrollListener(null);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {

        // Only the first result is checked. recreate passes a saved state, so setupTip does not
        // lower the counter again.
        boolean granted = grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            recreate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTime = SystemClock.elapsedRealtime();
        // onPause takes the scroll listener away, so paging works again after coming back.
        listView.setOnScrollListener(scrollListener);
    }

    public void onLocationUpdated(Location location) {
        this.location = location;
        updateMyLocationPlaces();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are the places plus one trailing status row while loading, after an error or when there
     * are no places. Type 0 is a place and type 1 the status row, and only type 0 is enabled.
     */
    private class PlaceAdapter extends BaseAdapter {

        private List<Place.Type> metroTypes;

        {
            metroTypes = Arrays.asList(
                Place.Type.METRO_A,
                Place.Type.METRO_B,
                Place.Type.METRO_C);
        }

        /**
         * Message priority is loading, then error, then no results. An empty query with no places
         * shows the empty-string resource.
         */
        private View getLoadingView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_autocomplete_loading, parent, false);
            }

            int messageResource = R.string.empty_string;
            if (loading) {
                messageResource = R.string.autocomplete_loading;

            } else if (loadError) {
                messageResource = R.string.autocomplete_loading_error;

            } else if (places.isEmpty() && !query.equals("")) {
                messageResource = R.string.autocomplete_no_results;
            }

            ((TextView) view).setText(messageResource);
            return view;
        }

        /**
         * The name plus a trailing space goes into the box, and through the text watcher this
         * starts a fresh search.
         */
        private void onFillClicked(Place place, View view) {
            setEditText(place.getName() + " ");
        }

        /**
         * An explicit subtitle wins. Otherwise it gives "municipality, <district label> district",
         * the district alone or "", as far as those values exist.
         */
        private String getSubtitleText(Place place) {
            if (place.getSubtitle() != null) {
                return place.getSubtitle();
            }

            String districtText = getString(R.string.autocomplete_district);

            if (place.getMunicipality() != null) {
                return place.getMunicipality() + (place.getDistrict() != null
                    ? ", " + districtText + " " + place.getDistrict()
                    : "");

            } else if (place.getDistrict() != null) {
                return districtText + " " + place.getDistrict();

            } else {
                return "";
            }
        }

        /**
         * Used as the row's content description. Municipality places get the "obec " prefix, and
         * only other types get a ", obec" municipality part.
         */
        private String buildDescription(Place place) {
            StringBuilder builder = new StringBuilder();

            if (place.getType() == Place.Type.MUNICIPALITY) {
                builder.append("obec ");
            }

            builder.append(place.getName());

            if (place.getSubtitle() != null) {
                builder.append(", ");
                builder.append(place.getSubtitle());

            } else {
                if (place.getMunicipality() != null
                    && place.getType() != Place.Type.MUNICIPALITY) {

                    builder.append(", obec ");
                    builder.append(place.getMunicipality());
                }

                if (place.getDistrict() != null) {
                    builder.append(", ");
                    builder.append(getString(R.string.autocomplete_district));
                    builder.append(" ");
                    builder.append(place.getDistrict());
                }
            }

            return builder.toString();
        }

        private void setMiniIcon(
            View view,
            List<Place.Type> types,
            int index,
            int viewResource) {

            ImageView iconView = ViewFinder.findViewOfClass(ImageView.class, view, viewResource);

            if (types.size() > index) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(types.get(index).autocompleteIcon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        /**
         * Expects a non-empty list. A single type uses its own icon. When the first two types are
         * metro lines A, B or C, they get one combined icon in either order; otherwise the first
         * type's icon is used.
         */
        private int getIconForTypes(List<Place.Type> types) {
            if (types.size() == 1) {
                return types.get(0).autocompleteIcon;
            }

            Place.Type first = types.get(0);
            Place.Type second = types.get(1);

            if (!metroTypes.contains(first) || !metroTypes.contains(second)) {
                return types.get(0).autocompleteIcon;
            }

            if ((first == Place.Type.METRO_A && second == Place.Type.METRO_B)
                || (first == Place.Type.METRO_B && second == Place.Type.METRO_A)) {

                return R.drawable.metro_ab;

            } else if ((first == Place.Type.METRO_A && second == Place.Type.METRO_C)
                || (first == Place.Type.METRO_C && second == Place.Type.METRO_A)) {

                return R.drawable.metro_ac;

            } else if ((first == Place.Type.METRO_B && second == Place.Type.METRO_C)
                || (first == Place.Type.METRO_C && second == Place.Type.METRO_B)) {

                return R.drawable.metro_bc;

            } else {
                throw new java.lang.RuntimeException();
            }
        }

        private View getPlaceView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_autocomplete, parent, false);
            }

            Place place = places.get(position).getPlace();

            int resourceId = getIconForTypes(place.getTypes());
            ImageView iconView = ViewFinder.findViewOfClass(ImageView.class, view, R.id.icon);
            iconView.setImageResource(resourceId);

            // Mini icons start after the types the main icon covers: index 1 normally, 2 after
            // merged metro lines. [METRO_A, METRO_C, STREET] shows metro_ac and one mini icon.
            int imageIndex = 1;
            if (place.getTypes().size() > 1 && metroTypes.contains(place.getTypes().get(0))
                && metroTypes.contains(place.getTypes().get(1))) {
                imageIndex = 2; // Skip the second metro type
            }

            // Three slots; any slot past the end of the list is hidden, which also clears a
            // recycled row.
            setMiniIcon(view, place.getTypes(), imageIndex, R.id.mini_icon_1);
            setMiniIcon(view, place.getTypes(), imageIndex + 1, R.id.mini_icon_2);
            setMiniIcon(view, place.getTypes(), imageIndex + 2, R.id.mini_icon_3);

            if (place.getType() == Place.Type.MY_LOCATION) {
                ViewFinder.findViewOfClass(TextView.class, view, R.id.title)
                    .setText(App.getInstance().getString(R.string.my_position));

                ViewFinder.findViewOfClass(TextView.class, view, R.id.info)
                    .setText(place.getMyLocationAccuracyText());

            } else {
                ViewFinder.findViewOfClass(TextView.class, view, R.id.title)
                    .setText(place.getName());

                ViewFinder.findViewOfClass(TextView.class, view, R.id.info)
                    .setText(getSubtitleText(place));
            }

            // The fill button shows only for streets, and its listener is bound again on every
            // call because rows are recycled.
            View fillView = view.findViewById(R.id.fill);
            fillView.setVisibility(place.getType() == Place.Type.STREET
                ? View.VISIBLE
                : View.GONE);
            fillView.setOnClickListener(view1 -> onFillClicked(place, view1));

            view.setContentDescription(buildDescription(place));
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int itemViewType = 0; // Place

            // Only the last position can be the status row, and only under the same condition that
            // adds the extra row in getCount.
            if ((loading || loadError || places.isEmpty()) && position == getCount() - 1) {
                itemViewType = 1; // Loading
            }

            return itemViewType;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0; // Place
        }

        @Override
        public int getCount() {
            int extra = 0;

            // With 5 places while loading there are 6 rows and position 5 is the status row; an
            // idle empty list still has 1 row.
            if (loading || loadError || places.isEmpty()) {
                extra = 1;
            }

            return places.size() + extra;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from places directly, so no item object is given out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                return getPlaceView(position, view, parent);

            } else if (getItemViewType(position) == 1) {
                return getLoadingView(position, view, parent);

            } else {
                // Reached only if getItemViewType returned a value other than 0 or 1.
                throw new AssertionError();
            }
        }
    }
}
