/*
 * Waits for a more accurate location while the title shows an animated row of dots, and runs the
 * parent's search either when the user taps skip or when an update arrives with accuracy under
 * 100. The location source is observed from onCreate with this fragment as the owner. The parent
 * is resolved in onResume. The dot animation runs on the handler while resumed. The message
 * depends on whether GPS and Wi-Fi are enabled.
 */
package cz.dalretra.pubtran.fragment;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.utils.LocationTool;
import cz.dalretra.pubtran.utils.LocationUtil;
import cz.dalretra.pubtran.utils.Utils;

public class LocationInaccurateDialog extends DialogFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; it drives the title
     * animation.
     */
    private Handler handler = new Handler();
    /**
     * Number of animation steps so far; the dot count is this value modulo 4.
     */
    private int titleAnimProgress;
    /**
     * Resolved in onResume; the skip button and onLocationUpdated both call search on it.
     */
    private Parent parent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationTool.get().observe(this, this::onLocationUpdated);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.inaccurate_location);
        builder.setMessage(getText());
        builder.setNegativeButton(R.string.skip, (dialog, which) -> {
            parent.search();
        });
        return builder.create();
    }

    private String getText() {
        boolean gpsEnabled = LocationUtil.gpsEnabled();
        boolean wifiEnabled = LocationUtil.wifiEnabled();
        // The four branches cover every combination of the two flags, so the final else is never
        // reached.
        if (gpsEnabled && wifiEnabled)
            return getString(R.string.obtaining_better_location_normal);
        else if (!gpsEnabled && wifiEnabled)
            return getString(R.string.obtaining_better_location_no_gps);
        else if (gpsEnabled && !wifiEnabled)
            return getString(R.string.obtaining_better_location_no_wifi);
        else if (!gpsEnabled && !wifiEnabled)
            return getString(R.string.obtaining_better_location_no_wifi_no_gps);
        else
            throw new AssertionError();
    }

    @Override
    public void onResume() {
        super.onResume();
        parent = (Parent) Utils.getParentOfFragment(this);
        // Runs the first frame at once; the runnable then reposts itself every 300 ms until
        // onPause removes it.
        updateTitleRunnable.run();
        titleAnimProgress = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updateTitleRunnable);
    }

    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            // Progress 0, 1, 2 and 3 give 0 to 3 dots; 4 wraps back to none.
            int showDots = titleAnimProgress % 4;
            String dots = "";
            for (int i = 0; i < showDots; i++) {
                dots += ".";
            }
            getDialog().setTitle(getString(R.string.inaccurate_location) + dots);
            titleAnimProgress += 1;
            handler.postDelayed(this, 300);
        }
    };

    public void onLocationUpdated(Location location) {
        // Location.getAccuracy is in metres, so only a fix better than 100 m ends the wait; null
        // updates are ignored.
        if (location != null && location.getAccuracy() < 100) {
            handler.removeCallbacks(updateTitleRunnable);
            dismiss();
            // The search is posted rather than called directly, so it runs after this callback
            // returns and the dismiss has been issued.
            new Handler().post(() -> {
                parent.search();
            });
        }
    }

    public interface Parent {
        void search();
    }

}
