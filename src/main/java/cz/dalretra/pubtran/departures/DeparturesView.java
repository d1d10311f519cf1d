/*
 * Shows a panel of upcoming departures for the trips the user most often searched from near the
 * current location, and hides itself when there is nothing to show. An accurate location fix that
 * is far enough from the last one starts one background journey search per likely start–end pair,
 * and the view adds a placeholder row for each. Each search result replaces its placeholder by row
 * index. A one-second ticker, run between onResume and onPause, redraws the rows so that departed
 * journeys drop out. The fields rows, location and searchGeneration are shared by the location
 * callback, the task callback and update, and they are kept across saved instance state.
 */
package cz.dalretra.pubtran.departures;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.velnora.backgroundTasks.BgTasks;
import com.github.velnora.backgroundTasks.IBgTaskSimpleCallbacks;

import cz.telsavan.location.AnuLocation;
import cz.telsavan.location.AnuLocationChangeListener;
import cz.telsavan.location.AnuLocationManager;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import app.exceptions.JourneySearchTask;
import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class DeparturesView extends FrameLayout implements IBgTaskSimpleCallbacks, AnuLocationChangeListener {

    /**
     * One start–end pair with its loaded journeys, where null journeys means the search has not
     * returned yet. It is Parcelable so rows can be stored in the view's saved state.
     */
    private static class Row implements Parcelable {

        private final Place start;
        private final Place end;
        private final List<Journey> journeys;

        public Row(Place start, Place end, List<Journey> journeys) {
            this.start = start;
            this.end = end;
            this.journeys = journeys;
        }

        /** Returns up to 4 upcoming journeys with rides, or null if none are loaded yet. */
        public List<Journey> getVisibleJourneys() {
            if (journeys != null) {
                List<Journey> result = new ArrayList<>();
                for (Journey journey : journeys) {
                    // Departure times are checked against the clock on every call, so as the
                    // ticker redraws, departed journeys drop out and later ones move up; a list of
                    // six with the first already gone yields the next four.
                    if (journey.getDepartureTime() < System.currentTimeMillis() || journey.getRideCount() == 0) {
                        continue;
                    }
                    result.add(journey);
                    if (result.size() == 4) {
                        break;
                    }
                }
                return result;
            } else {
                return null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order start, end, journeys, and the Parcel constructor
            // must read them back in that same order.
            dest.writeParcelable(this.start, 0);
            dest.writeParcelable(this.end, 0);
            dest.writeTypedList(journeys);
        }

        protected Row(Parcel in) {
            this.start = in.readParcelable(Place.class.getClassLoader());
            this.end = in.readParcelable(Place.class.getClassLoader());
            // A null list is written as length -1, and createTypedArrayList reads that back as
            // null, so a pending row stays pending after restore.
            this.journeys = in.createTypedArrayList(Journey.CREATOR);
        }

        public static final Parcelable.Creator<Row> CREATOR = new Parcelable.Creator<Row>() {
            @Override
            public Row createFromParcel(Parcel source) {
                return new Row(source);
            }

            @Override
            public Row[] newArray(int size) {
                return new Row[size];
            }
        };
    }

    /**
     * Used to inflate rows, items and the small vehicle icons.
     */
    private final LayoutInflater inflater;

    /** Handler for periodic updating of the time. */
    private final Handler handler = new Handler();
    /**
     * Set when a batch of searches starts, and kept across save and restore.
     */
    private boolean requestSent = false;
    /**
     * Bumped each time the location moves far enough; it is embedded in every task tag so
     * onTaskSuccess can drop results from older batches.
     */
    private int searchGeneration = 0;

    private AnuLocationManager locationManager;
    /**
     * The accurate fix that the current rows were searched for, or null when there is none.
     */
    private Location location;
    /**
     * Null hides the view; an element's index equals the index part of its task tag.
     */
    private ArrayList<Row> rows;

    public DeparturesView(Context context) {
        super(context);

        inflater = LayoutInflater.from(context);
        inflate(getContext(), R.layout.departures_view, this);
        setTag("departures");

        locationManager = new AnuLocationManager(getContext());
        // Registration alone does not deliver fixes: onResume enables updates, and the host must
        // call it.
        locationManager.addOnMapLocationChangeListener(this);
    }

    public void onResume() {
        locationManager.onResume(getContext());
        locationManager.enableLocationUpdates();
        // Posting the runnable runs update at once and then starts the repeating one-second tick.
        handler.post(updateRunnable);
    }

    public void onPause() {
        // Removing the pending callback breaks the self-posting chain, so nothing is redrawn while
        // paused.
        handler.removeCallbacks(updateRunnable);
        locationManager.onPause();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested inside a Bundle, so onRestoreInstanceState must cast back to
        // Bundle and unwrap the same key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("requestSent", requestSent);
        bundle.putInt("searchGeneration", searchGeneration);
        bundle.putParcelable("location", location);
        bundle.putParcelableArrayList("rows", rows);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        requestSent = bundle.getBoolean("requestSent");
        searchGeneration = bundle.getInt("searchGeneration");
        location = bundle.getParcelable("location");
        rows = bundle.getParcelableArrayList("rows");
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is scheduled before update runs, which keeps the 1000 ms cycle going
            // until onPause removes it.
            handler.postDelayed(updateRunnable, 1000);
            update();
        }
    };

    // Location callbacks

    @Override
    public void onLocationChanged(AnuLocation location) {
        // Searches start only when the fix is accurate to under 100 m.
        boolean goodEnough = location.hasAccuracy() && location.getAccuracy() < 100;
        // A move counts as different when it is over 200 m from the last accepted accurate fix, or
        // when no fix has been accepted.
        boolean differentEnough = this.location == null || AppUtils.distanceMeters(
                location.getLatitude(), location.getLongitude(),
                this.location.getLatitude(), this.location.getLongitude()) > 200;

        // A large move clears the data even when the new fix is inaccurate. For example, a first
        // fix at 150 m accuracy hides the view and bumps the generation to 1; a later fix at 50 m
        // accuracy still counts as different, because location is null, and then starts the
        // searches.
        if (differentEnough) {
            rows = null;
            this.location = null;
            searchGeneration++;
        }

        if (differentEnough && goodEnough) {
            requestSent = true;
            this.location = location;
            this.rows = new ArrayList<>();

            // From FindLikelySearches this list holds at most two pairs, so at most two tasks
            // start per batch.
            List<Pair<Place, Place>> searches = FindLikelySearches.find(location);
            for (int i = 0; i < searches.size(); i++) {
                Pair<Place, Place> search = searches.get(i);

                // The placeholder row is added before its task starts, so the index i in the task
                // tag is also the row's position in rows.
                this.rows.add(new Row(search.first, search.second, null));
                SearchOptions searchOptions = new SearchOptions(
                        search.first, search.second, System.currentTimeMillis(), true);
                // The tag has the form generation:index, for example "3:1" for the second row of
                // batch 3.
                BgTasks.startTask(this, searchGeneration + ":" + i, new JourneySearchTask(searchOptions));
            }
        }

        // Runs even when no searches started, so a cleared rows hides the view at once.
        update();
    }

    @Override
    public void onLocationProvidersChanged() {
    }

    @Override
    public void onTaskSuccess(Object tag, Object result) {
        String[] tagParts = ((String) tag).split(":");
        // A result from an older generation, or one arriving after rows was cleared, is ignored;
        // otherwise its index could point into a different batch's rows.
        if (rows == null || Integer.parseInt(tagParts[0]) != searchGeneration) {
            return;
        }
        int index = Integer.parseInt(tagParts[1]);
        // The tag holds the search generation and the row index given to startTask. The result is
        // expected to be the journey list from GetJourney.
        rows.set(index, new Row(rows.get(index).start, rows.get(index).end, (ArrayList<Journey>) result));
        update();
    }

    @Override
    public void onTaskFail(Object tag, Exception result) {
    }

    // View updating
    
    private void update() {
        // Also hides the view when no history is near, because rows is then an empty list.
        if (rows != null && rows.size() != 0) {
            setVisibility(VISIBLE);

            LinearLayout rowsContainer = (LinearLayout) ViewFinder.find(this, R.id.rows);
            for (int i = 0; i < rows.size(); i++) {
                // Inflate row.
                if (i >= rowsContainer.getChildCount()) {
                    // Inflating with a root attaches the new row to the container, so it is then
                    // fetched by position. Existing row views are reused, and only missing ones
                    // are created.
                    inflater.inflate(R.layout.departures_row, rowsContainer);
                }
                View rowView = rowsContainer.getChildAt(i);
                updateRow(rowView, rows.get(i));
            }
            // Drops surplus views; with 2 row views and 1 row this is removeViews(1, 1).
            rowsContainer.removeViews(rows.size(), rowsContainer.getChildCount() - rows.size());
        } else {
            setVisibility(GONE);
        }
    }

    private void updateRow(View rowView, Row row) {
        // Title
        ViewFinder.findAs(TextView.class, rowView, R.id.title).setText(
                "Z " + row.start.getName() + " do " + row.end.getName());

        // Content
        LinearLayout itemsContainer = (LinearLayout) ViewFinder.find(rowView, R.id.items);
        List<Journey> journeys = row.getVisibleJourneys();

        // A pending row shows 4 blank items, while a loaded but empty list shows none.
        int count = journeys == null ? 4 : journeys.size();
        for (int i = 0; i < count; i++) {
            if (i >= itemsContainer.getChildCount()) {
                inflater.inflate(R.layout.departures_item, itemsContainer);
            }
            View itemView = itemsContainer.getChildAt(i);
            updateItem(itemView, journeys == null ? null : journeys.get(i));
        }
        itemsContainer.removeViews(count, itemsContainer.getChildCount() - count);
    }

    private void updateItem(View view, final Journey journey) {
        // The first ride supplies the icon, line name, colour and departure time; the later rides
        // only appear as small icons.
        JourneyPartRide ride = journey == null ? null : journey.getRide(0);
        ImageView icon = (ImageView) ViewFinder.find(view, R.id.vehicle_icon);
        icon.setVisibility(ride == null ? GONE : VISIBLE);
        if (ride != null) {
            icon.setImageResource(ride.getVehicleType().getResId());
        }
        ViewFinder.findAs(TextView.class, view, R.id.vehicle_symbol).setText(ride == null ? "" : ride.getName());
        if (ride != null) {
            ViewFinder.findAs(TextView.class, view, R.id.vehicle_symbol).setTextColor(ride.getColor(getContext()));
        }

        ViewGroup layout = (ViewGroup) ViewFinder.find(view, R.id.next_vehicles);
        // Cleared on every redraw, because update runs every second on reused views.
        layout.removeAllViews();
        if (journey != null) {
            for (int i = 1; i < journey.getRideCount(); i++) {
                // attachToRoot is false so the call returns the ImageView itself, which is then
                // filled in and added by hand.
                ImageView iv = (ImageView) inflater.inflate(R.layout.departures_vehicle_icon, layout, false);
                iv.setImageResource(journey.getRide(i).getVehicleType().getResId());
                layout.addView(iv);
            }
        }

        // Relative departure time without its first word (the preposition "za", "v" or "ve").
        String time = ride == null ? ""
                : TimeUtils.formatDepartureIn(ride.getDepartureTime(), false, false).replaceFirst("^\\S+ ", "");
        ViewFinder.findAs(TextView.class, view, R.id.time_to_departure).setText(time);

        if (journey != null) {
            // The captured journey opens JourneyActivity for that exact journey.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = JourneyActivity.JourneyIntents.createIntent(null, journey, false);
                    getContext().startActivity(intent);
                }
            });
        } else {
            // Item views are reused, so placeholders must lose any earlier listener; setting a
            // null listener does not reset clickability, hence the explicit setClickable(false).
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }
}
