/*
 * Shows a dialog while waiting for a location reading better than 100 m, animating the title with
 * a cycling run of dots, and tells the host through OnSkipListener to go ahead when such a reading
 * arrives or the user presses skip. The dot ticker reposts itself every 300 ms from onResume until
 * onPause or an accurate fix removes it. The message is chosen once, when the dialog is built,
 * from the current GPS and Wi-Fi state.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;

import app.util.AppUtils;
import app.util.ConnectivityUtils;
import app.util.LocationProvider;

/**
 * Waits for a location more accurate than 100 m and then lets the host continue;
 * the user may skip the wait.
 */
public class InaccurateLocationDialog extends DialogFragment {

    private OnSkipListener listener;

    private Handler handler = new Handler();

    private int dotCount;

    private Runnable dotsTicker = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the dot count between 0 and 3; for example a count of 5 gives 1
            // dot, so the title cycles through zero to three dots.
            int dots = dotCount % 4;
            String id = "";
            for (int i = 0; i < dots; i++) {
                id += ".";
            }
            getDialog().setTitle(getString(R.string.inaccurate_location) + id);
            dotCount++;

            // Reposting makes this an endless loop; it stops only through the removeCallbacks
            // calls in onPause and onLocationUpdate.
            handler.postDelayed(this, 300);
        }
    };

    public interface OnSkipListener {
        void onSkip();
    }

    private String getAccuracyMessage() {
        boolean gps = ConnectivityUtils.isGpsEnabled();
        boolean wifi = ConnectivityUtils.isWifiEnabled();
        String message;
        // The four branches cover every combination of the two flags, so the final else cannot be
        // reached.
        if (gps && wifi) {
            message = getString(R.string.obtaining_better_location_normal);
        } else if (!gps && wifi) {
            message = getString(R.string.obtaining_better_location_no_gps);
        } else if (gps && !wifi) {
            message = getString(R.string.obtaining_better_location_no_wifi);
        } else if (!gps && !wifi) {
            message = getString(R.string.obtaining_better_location_no_wifi_no_gps);
        } else {
            throw new AssertionError();
        }
        return message;
    }

    private void onSkipClicked(DialogInterface dialog, int which) {
        listener.onSkip();
    }

    private void skipLocation() {
        listener.onSkip();
    }

    //---------------------------------------------------------------------------------------
    // events
    //---------------------------------------------------------------------------------------

    public void onLocationUpdate(Location location) {
        // Location.getAccuracy is in metres, so a reading of 65 passes while exactly 100 does not;
        // null readings are ignored.
        if (location != null && location.getAccuracy() < 100) {
            handler.removeCallbacks(dotsTicker);
            dismiss();
            // The listener call is posted through a new Handler, so it runs on a later pass of the
            // looper, after dismiss has been issued.
            new Handler().post(this::skipLocation);
        }
    }

    //---------------------------------------------------------------------------------------
    // lifecycle
    //---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment is passed as the owner, and each reported location is routed into
        // onLocationUpdate.
        LocationProvider.getInstance().observeLocation(this, location -> onLocationUpdate(location));
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(dotsTicker);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is looked up again on every resume; the host must implement OnSkipListener,
        // or the cast throws ClassCastException.
        listener = (OnSkipListener) AppUtils.getFragmentHost(this);
        // The first tick runs at once with the leftover count; the counter is then reset, so the
        // next posted tick shows no dots.
        dotsTicker.run();
        dotCount = 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.inaccurate_location);
        builder.setMessage(getAccuracyMessage());
        // As with any AlertDialog button, pressing skip closes the dialog before onSkipClicked
        // notifies the listener.
        builder.setNegativeButton(R.string.skip, this::onSkipClicked);

        return builder.create();
    }
}
