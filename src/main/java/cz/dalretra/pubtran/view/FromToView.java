/*
 * Shows the chosen departure and arrival places of a search and lets the user pick, swap or clear
 * them. Clicks open AutocompleteActivity through the fragment tagged "search", and the result
 * returns via onActivityResult into setPlace. Places that were not picked by hand are autofilled
 * from the most relevant suggestion, which is recomputed whenever the places or the last known
 * location change. The *Autofilled flags record which side may be overwritten this way, and they
 * are saved with the places across instance state. updateTexts calls into the SearchFragment, so
 * setFragment must run before any path that refreshes the texts.
 */
package cz.dalretra.pubtran.view;

import app.ui.SearchFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.AutocompleteActivity;
import cz.dalretra.pubtran.activity.MainActivity;
import cz.dalretra.pubtran.autocomplete.AutocompleteHelper;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import app.analytics.AnalyticsLogger;

import app.util.AppUtils;
import app.util.IdGenerator;
import app.util.LocationProvider;
import app.util.ViewFinder;

import java.util.List;

public class FromToView extends FrameLayout {

    /**
     * One code shared by both the start and the end search; the side being edited travels inside
     * the result intent instead.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = IdGenerator.nextValue();

    private Location lastLocation;
    private AnnotatedPlace start;
    private AnnotatedPlace end;
    private int primaryTextColor;
    private int secondaryTextColor;
    private PlaceView departureView;
    private PlaceView arrivalView;
    /**
     * True when the side was filled by autofillPlaces rather than chosen by the user. Such a place
     * is drawn grayed out and may be replaced on the next autofill.
     */
    private boolean startAutofilled;
    private boolean endAutofilled;
    private SearchFragment fragment;

    public FromToView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        primaryTextColor = res.getColor(R.color.text);
        secondaryTextColor = res.getColor(R.color.text_2);

        // The context must be a LifecycleOwner, and location updates follow its lifecycle.
        LocationProvider.getInstance().observeLocation((LifecycleOwner) context,
                location -> onLocationChanged(location));

        initViews();
    }

    /**
     * Launching from the "search" fragment means the result is delivered to that fragment's
     * onActivityResult, not to this view.
     */
    private void startAutocomplete(Intent intent, int requestId) {
        ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("search")
                .startActivityForResult(intent, requestId);
    }

    /**
     * For a non-location place the second span is empty, because it runs from the name length to
     * the same length. For my-location, a text like label plus " (50 m)" colours the label as
     * primary and the accuracy part as secondary. grayedOut only affects non-location places.
     */
    private Spannable buildPlaceText(Place place, boolean grayedOut) {
        int primaryLength;
        CharSequence name;
        int primaryColor = primaryTextColor;
        if (place.getType() == Place.Type.MY_LOCATION) {
            primaryLength = App.getInstance().getString(R.string.my_position).length();
            name = App.getInstance().getString(R.string.my_position) + " (" + place.getMyLocationAccuracyText() + ")";
        } else {
            name = place.getName();
            primaryLength = name.length();
            primaryColor = grayedOut ? secondaryTextColor : primaryTextColor;
        }

        SpannableString text = new SpannableString(name);
        text.setSpan(new ForegroundColorSpan(primaryColor), 0, primaryLength, 0);
        text.setSpan(new ForegroundColorSpan(secondaryTextColor), primaryLength, text.length(), 0);

        return text;
    }

    private void setPlaceText(PlaceView view, Place place, boolean grayedOut) {
        // A null place shows a single space rather than an empty string.
        if (place == null)
            view.setText(" ");
        else
            view.setText(buildPlaceText(place, grayedOut));
    }

    /**
     * Returns silently without Play services. Otherwise it checks balanced-power location settings
     * and may show a resolution dialog. The context must be MainActivity.
     */
    private void requestLocation() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        if (gApi.isGooglePlayServicesAvailable(App.getInstance()) != ConnectionResult.SUCCESS)
            return;

        final Activity activity = (MainActivity)getContext();
        // A fresh code is taken on each call, so the resolution dialog result comes back to the
        // activity under a code used nowhere else.
        final int requestCode = IdGenerator.nextValue();
        LocationRequest lr = LocationRequest.create();
        lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(lr);

        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(builder.build())
            .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {

                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    resolveLocationSettings(activity, requestCode, task);
                }
            });
    }

    private void initViews() {
        View root = View.inflate(getContext(), R.layout.from_to_view, this);

        // region Departure & Arrival
        departureView = (PlaceView) ViewFinder.find(root, R.id.departure);
        departureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDepartureClick(v);
            }
        });
        arrivalView = (PlaceView) ViewFinder.find(root, R.id.arrival);
        arrivalView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onArrivalClick(v);
            }
        });

        root.findViewById(R.id.swap)
            .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSwapClick(v);
                }
            });
        // endregion
    }

    /**
     * getResult throws ApiException when the settings are not satisfied. Only RESOLUTION_REQUIRED
     * leads to a dialog; any other status code does nothing.
     */
    private static void resolveLocationSettings(Activity activity, int requestCode, Task<LocationSettingsResponse> task) {
        try {
            task.getResult(ApiException.class);
            // All location settings are satisfied.

        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(activity, requestCode);
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.
                    } catch (ClassCastException e) {
                        // Ignore, should be an impossible error.
                    }
                    break;
            }
        }
    }

    private void onDepartureClick(View v) {
        searchStart();
    }

    private void onArrivalClick(View v) {
        searchEnd();
    }

    private void onSwapClick(View v) {
        swapWithAnimation();
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        processResult(requestCode, resultCode, data);
    }

    /**
     * Runs after the swap animation ends. Each non-null side is rewrapped as a swapped place and
     * marked as user-chosen, so autofill keeps it. Autofill then fills only a side that became
     * null. Resetting the tag to false releases the guard in swapWithAnimation.
     */
    private void swapPlaces(View v) {
        AnnotatedPlace tmp = start;
        start = end;
        end = tmp;
        if (start != null) {
            startAutofilled = false;
            start = AnnotatedPlace.swapped(start.getPlace());
        }
        if (end != null) {
            endAutofilled = false;
            end = AnnotatedPlace.swapped(end.getPlace());
        }

        autofillPlaces();
        updateTexts();

        v.setTag(false);
    }

    /**
     * delta goes from 0 to the gap between the two rows. With tops 40 and 120 it runs 0..80, so
     * the departure copy moves 40→120 and the arrival copy moves 120→40, and the rows end in each
     * other's place.
     */
    private static void updateAnimatedPositions(
            TextView departureView,
            int departureTop,
            TextView arrivalView,
            int arrivalTop,
            ValueAnimator animator
    ) {
        int delta = (int) animator.getAnimatedValue();
        departureView.setY(departureTop + delta);
        arrivalView.setY(arrivalTop - delta);
    }

    /**
     * Results with another request code or without RESULT_OK are ignored. Confirming by keyboard
     * chains the flow: a confirmed start opens the end search, and a confirmed end starts the
     * search in the "search" fragment.
     */
    private void processResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTOCOMPLETE_REQUEST_CODE)
            return;

        if (resultCode != Activity.RESULT_OK)
            return;

        StartEndVia startOrEnd = AutocompleteActivity.ResultIntents.getResultStartEndVia(data);
        AnnotatedPlace place = AutocompleteActivity.ResultIntents.getResultPlace(data);
        setPlace(place, startOrEnd);

        if (AutocompleteActivity.ResultIntents.isConfirmedViaKeyboard(data)) {
            if (startOrEnd == StartEndVia.START)
                searchEnd();
            else if (startOrEnd == StartEndVia.END) {
                SearchFragment fragment = (SearchFragment) ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("search");

                fragment.search();
            }
        }
    }

    private void searchEnd() {
        startAutocomplete(AutocompleteActivity.LaunchIntents.createIntent(StartEndVia.END, getStart(), getEnd(), lastLocation), AUTOCOMPLETE_REQUEST_CODE);
    }

    private void searchStart() {
        startAutocomplete(AutocompleteActivity.LaunchIntents.createIntent(StartEndVia.START, getStart(), getEnd(), lastLocation), AUTOCOMPLETE_REQUEST_CODE);
    }

    /**
     * A second tap while the tag is true is dropped, so two swaps never overlap.
     */
    private void swapWithAnimation() {
        final View root = ViewFinder.find(this, R.id.swap);
        // The tag marks a swap animation in progress
        if (root.getTag() != null && (boolean) root.getTag())
            return;

        root.setTag(true);

        animateSwap(root, new Runnable() {

            @Override
            public void run() {
                swapPlaces(root);
            }
        });

        AnalyticsLogger.logEvent("prohodit_odkud_kam");
    }

    /**
     * The button turns 180° in the same 200 ms that the texts slide. The real text views are set
     * INVISIBLE so they keep their space while the overlaid copies move.
     */
    private void animateSwap(View root, Runnable onAnimationFinished) {
        ObjectAnimator.ofFloat(root, "rotation", 0f, 180f)
            .setDuration(200)
            .start();

        int[] startAndEnd = new int[] {0, 0};

        View startLayout = ViewFinder.find(this, R.id.departure);
        View endLayout = ViewFinder.find(this, R.id.arrival);
        final TextView startTextView = (TextView) ViewFinder.find(startLayout, R.id.text);
        final TextView endTextView = (TextView) ViewFinder.find(endLayout, R.id.text);
        final TextView startAnimatedView = (TextView) ViewFinder.find(this, R.id.animated_departure);
        final TextView endAnimatedView = (TextView) ViewFinder.find(this, R.id.animated_arrival);
        startTextView.setVisibility(View.INVISIBLE);
        startAnimatedView.setVisibility(View.VISIBLE);
        startAnimatedView.setText(startTextView.getText());
        endTextView.setVisibility(View.INVISIBLE);
        endAnimatedView.setVisibility(View.VISIBLE);
        endAnimatedView.setText(endTextView.getText());
        int startPosition = AppUtils.relativeLocation(startTextView, this)[1];
        int endPosition = AppUtils.relativeLocation(endTextView, this)[1];
        // Only the end value is set, so the animator runs from 0 to the signed distance between
        // the two text views.
        startAndEnd[1] = endPosition - startPosition;

        ValueAnimator animator = ValueAnimator.ofInt(startAndEnd);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                updateAnimatedPositions(
                        startAnimatedView, startPosition,
                        endAnimatedView, endPosition,
                        updatedAnimator
                );
            }
        });
        animator.setDuration(200).start();

        // The listener is added after start(), but the 200 ms animation ends on a later frame, so
        // it still gets the end callback.
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                startTextView.setVisibility(View.VISIBLE);
                startAnimatedView.setText(" ");
                startAnimatedView.setVisibility(View.GONE);
                endTextView.setVisibility(View.VISIBLE);
                endAnimatedView.setText(" ");
                endAnimatedView.setVisibility(View.GONE);

                // The data swap happens only after the copies are hidden, so the real views are
                // redrawn with the swapped texts.
                onAnimationFinished.run();
            }
        });
    }

    /**
     * Requires setFragment to have been called, since the fragment's history is refreshed on every
     * call.
     */
    public void updateTexts() {
        setPlaceText(departureView, getStart(), startAutofilled);
        setPlaceText(arrivalView, getEnd(), endAutofilled);

        fragment.onHistoryRefresh();
    }

    public AnnotatedPlace getAnnotatedEnd() {
        return end;
    }

    public AnnotatedPlace getAnnotatedStart() {
        return start;
    }

    public Place getEnd() {
        return end == null ? null : end.getPlace();
    }

    public Place getStart() {
        return start == null ? null : start.getPlace();
    }

    /**
     * Start is filled first from an empty query. End is filled only when a start exists, using
     * that start as context. A user-chosen side is never touched. Only a suggestion with relevance
     * above 8 is used: 9 autofills the side, while 8 or no result clears it to null.
     */
    public void autofillPlaces() {
        if (start == null || startAutofilled) {
            List<RankedPlace> mostRelevants = AutocompleteHelper.findPlaces("", StartEndVia.START, getStart(), lastLocation, 1);
            if (!mostRelevants.isEmpty() && mostRelevants.get(0).getRelevance() > 8) {
                start = AnnotatedPlace.autofilled(mostRelevants.get(0).getPlace());
                startAutofilled = true;
            } else {
                start = null;
                startAutofilled = false;
            }
        }
        if (start != null && (end == null || endAutofilled)) {
            List<RankedPlace> mostRelevants = AutocompleteHelper.findPlaces("", StartEndVia.END, getStart(), lastLocation, 1);
            if (!mostRelevants.isEmpty() && mostRelevants.get(0).getRelevance() > 8) {
                end = AnnotatedPlace.autofilled(mostRelevants.get(0).getPlace());
                endAutofilled = true;
            } else {
                end = null;
                endAutofilled = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState, with the same keys.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));

        start = bundle.getParcelable("start");
        startAutofilled = bundle.getBoolean("startIsAutofilled");
        end = bundle.getParcelable("end");
        endAutofilled = bundle.getBoolean("endIsAutofilled");

        // Redraws at once, which again needs the fragment to be set.
        updateTexts();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putParcelable("start", start);
        bundle.putBoolean("startIsAutofilled", startAutofilled);
        bundle.putParcelable("end", end);
        bundle.putBoolean("endIsAutofilled", endAutofilled);

        return bundle;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handling is posted to the current thread's looper, so it runs after the caller returns
        // instead of inside its callback.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Marks the place as chosen by the user. Texts are not refreshed here, so callers follow with
     * autofillPlaces and updateTexts, as setPlace and clearPlaces do.
     */
    public void setEnd(AnnotatedPlace end) {
        this.end = end;
        endAutofilled = false;
    }

    public void setFragment(SearchFragment fragment) {
        this.fragment = fragment;
    }

    public void setStart(AnnotatedPlace start) {
        this.start = start;
        startAutofilled = false;
    }

    /**
     * My-location places are updated in place with the new fix. Autofill is rerun because its
     * suggestions depend on lastLocation.
     */
    public void onLocationChanged(android.location.Location location) {
        this.lastLocation = location;
        if (getStart() != null && getStart().getType() == Place.Type.MY_LOCATION)
            getStart().setMyLocation(location);
        if (getEnd() != null && getEnd().getType() == Place.Type.MY_LOCATION)
            getEnd().setMyLocation(location);

        autofillPlaces();
        updateTexts();
    }

    /**
     * Only START and END are accepted; any other value throws AssertionError. place must be
     * non-null, because its type is read after the texts are updated.
     */
    public void setPlace(AnnotatedPlace place, StartEndVia startOrEnd) {
        if (startOrEnd == StartEndVia.START)
            setStart(place);
        else if (startOrEnd == StartEndVia.END)
            setEnd(place);
        else
            throw new AssertionError();

        autofillPlaces();
        updateTexts();

        // Choosing my-location also checks the location settings, which may open a dialog.
        if (place.getPlace().getType() == Place.Type.MY_LOCATION)
            requestLocation();
    }

    /**
     * Both sides become user-chosen nulls, and the autofill that follows may fill them again at
     * once.
     */
    public void clearPlaces() {
        setStart(null);
        setEnd(null);
        autofillPlaces();
        updateTexts();
    }
}
