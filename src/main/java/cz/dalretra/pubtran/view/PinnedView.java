/*
 * Shows and edits two notification offsets for one ride: how long before departure to notify, and
 * how long before a transfer. Each row opens a PinnedOptionsDialog listing preset choices. The
 * picked index comes back to onOptionSelected, which stores the offset through JourneyWatchManager
 * and redraws the rows from it. Type 0 means departure and type 1 means transfer throughout the
 * dialog, option building and saving.
 */
package cz.dalretra.pubtran.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.notification.JourneyWatchManager;

import app.util.ViewFinder;

public class PinnedView extends FrameLayout {

    /**
     * Offsets in seconds. -1 is shown as now for departure and as no notifications for transfers.
     * The order matches the dialog items, so an item index is also an index into these arrays.
     */
    private static final int[] DEPARTURE_OPTIONS = new int[]{-1, 5 * 60, 10 * 60, 15 * 60, 20 * 60, 30 * 60, 60 * 60};
    private static final int[] TRANSFER_OPTIONS = new int[]{-1, 1 * 60, 3 * 60, 5 * 60};

    public static class PinnedOptionsDialog extends DialogFragment {

        private int type;
        private CharSequence[] items;

        /**
         * Type and titles travel in the fragment arguments, which the framework keeps when it
         * recreates the dialog; onCreate reads them back.
         */
        public static PinnedOptionsDialog newInstance(int type, String[] items) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putCharSequenceArray("items", items);
            PinnedOptionsDialog fragment = new PinnedOptionsDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.type = getArguments().getInt("type");
            this.items = getArguments().getCharSequenceArray("items");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Any type other than 0 gets the transfer title.
            builder.setTitle(getString(type == 0 ? R.string.pinned_box_time_before_appear : R.string.pinned_box_time_before_transfer));
            builder.setItems(items, this::onItemSelected);
            return builder.create();
        }

        private void onItemSelected(DialogInterface dialogInterface, int which) {
            applyChoice(which);
        }

        private void applyChoice(int which) {
            // Reaches the view by its id in the activity, so the PinnedView must carry the id
            // pinned there; the dialog holds no reference to it.
            PinnedView pinnedView = getActivity().findViewById(R.id.pinned);
            pinnedView.onOptionSelected(type, which);
        }
    }

    private ViewGroup departureRow, transferRow;
    private Long rideId;

    public PinnedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.pinned, this);
        departureRow = (ViewGroup) ViewFinder.findView(this, R.id.notify_departure);
        transferRow = (ViewGroup) ViewFinder.findView(this, R.id.notify_transfer);
        departureRow.setOnClickListener(this::onDepartureClick);
        transferRow.setOnClickListener(this::onTransferClick);
    }

    private void onDepartureClick(View v) {
        // The cast needs the hosting context to be an AppCompatActivity.
        FragmentActivity activity = (AppCompatActivity) getContext();
        PinnedOptionsDialog dialog = PinnedOptionsDialog.newInstance(0, buildOptions(0));
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    private void onTransferClick(View v) {
        FragmentActivity activity = (AppCompatActivity) getContext();
        PinnedOptionsDialog dialog = PinnedOptionsDialog.newInstance(1, buildOptions(1));
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * E.g. 900 seconds gives 15 min. -1 gives the now text for type 0 and the no-transfer text for
     * any other type.
     */
    private String formatOption(int type, int seconds) {
        if (seconds == -1) {
            if (type == 0) {
                return getContext().getString(R.string.now);
            }
            return getContext().getString(R.string.no_transfer_notifs);
        }
        return (seconds / 60) + " min";
    }

    private String[] buildOptions(int type) {
        int[] options;
        if (type == 0) {
            options = DEPARTURE_OPTIONS;
        } else {
            options = TRANSFER_OPTIONS;
        }
        String[] titles = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            titles[i] = formatOption(type, options[i]);
        }
        return titles;
    }

    /**
     * which indexes the same array the titles were built from. A type other than 0 or 1 stores
     * nothing but still refreshes the rows.
     */
    public void onOptionSelected(int type, int which) {
        if (type == 0) {
            JourneyWatchManager.instance.setDepartureOffset(rideId, DEPARTURE_OPTIONS[which]);
        } else if (type == 1) {
            JourneyWatchManager.instance.setArrivalOffset(rideId, TRANSFER_OPTIONS[which]);
        }
        setData(rideId);
    }

    public void setData(Long rideId) {
        this.rideId = rideId;
        // A null ride hides the whole box and leaves the stored offsets untouched.
        if (rideId == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            int departureOffset = JourneyWatchManager.instance.getDepartureOffset(rideId);
            int arrivalOffset = JourneyWatchManager.instance.getArrivalOffset(rideId);
            // Each row's text goes to its child at index 1, so the pinned layout must put a
            // TextView there.
            String departureText = formatOption(0, departureOffset);
            ((TextView) departureRow.getChildAt(1)).setText(departureText);
            String transferText = formatOption(1, arrivalOffset);
            ((TextView) transferRow.getChildAt(1)).setText(transferText);
        }
    }

}
