/*
 * Dialog fragment for picking a date and time and for marking it as a departure or an arrival.
 * newInstance stores the starting instant and the mode in arguments. onCreateDialog inflates the
 * layout, seeds the picker and the mode from those arguments or from saved state, and wires up the
 * two option views. The departure field is the shared state: the option click handlers change it
 * and updateSelection draws it. Pressing done hands the picker's time and the mode to the parent
 * fragment.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.view.DateTimePicker;

import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.ViewFinder;

import hirondelle.date4j.DateTime;

public class DateTimeDialog extends DialogFragment {

    private View dialogView;
    private DateTimePicker picker;
    private boolean departure;

    /**
     * onCreateDialog reads these keys on first creation, and departure uses the same key as the
     * saved state, so a single lookup serves both cases.
     */
    public static DateTimeDialog newInstance(long time, boolean departure) {
        Bundle args = new Bundle();
        args.putLong("time", time);
        args.putBoolean("departure", departure);
        DateTimeDialog dialog = new DateTimeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The selected option gets the primary text color and a visible underline. The other option is
     * grey, and its underline is set to GONE, so it takes no space.
     */
    private void styleOption(View view, boolean selected) {
        int color = getResources().getColor(R.color.primary);

        TextView textView = ViewFinder.findViewOfClass(TextView.class, view, R.id.text);
        textView.setTextColor(selected ? color : Color.GRAY);

        ViewFinder.findView(view, R.id.underline).setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * The flag goes to one option and its negation to the other, so exactly one option always
     * appears selected.
     */
    private void updateSelection() {
        View departureView = ViewFinder.findView(dialogView, R.id.departure);
        styleOption(departureView, departure);

        View arrivalView = ViewFinder.findView(dialogView, R.id.arrival);
        styleOption(arrivalView, !departure);
    }

    private void selectDeparture(View view) {
        departure = true;
        updateSelection();
    }

    private void selectArrival(View view) {
        departure = false;
        updateSelection();
    }

    /**
     * The parent fragment must implement the listener. Any other parent throws ClassCastException
     * here, and a null parent leads to a NullPointerException on the call.
     */
    private void onDoneClicked(DialogInterface dialog, int id) {
        OnDateTimeSelectedListener listener =
                (OnDateTimeSelectedListener) getParentFragment();
        listener.onDateTimeSelected(picker.getTime(), departure);
    }

    /**
     * Saves the picker's own state and the current mode, so a recreated dialog shows what the user
     * had picked instead of the initial arguments. This relies on picker having been assigned in
     * onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("picker_state", picker.onSaveInstanceState());
        outState.putBoolean("departure", departure);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.date_time_dialog, null);
        picker = (DateTimePicker) ViewFinder.findView(dialogView, R.id.picker);

        // On first creation the picker is set from the argument instant in the Prague zone; after
        // recreation its saved state is restored instead.
        if (savedInstanceState == null) {
            long time = getArguments().getLong("time");
            picker.setDateTime(DateTime.forInstant(time, TimeUtils.pragueZone));
        } else {
            picker.onRestoreInstanceState(savedInstanceState.getParcelable("picker_state"));
        }

        // Both bundles store the mode under the same key, so whichever bundle applies gives the
        // current mode.
        Bundle stateBundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        departure = stateBundle.getBoolean("departure");

        // This must run after departure is assigned, so the first highlight matches the mode.
        updateSelection();

        ViewFinder.findView(dialogView, R.id.departure).setOnClickListener(view -> selectDeparture(view));
        ViewFinder.findView(dialogView, R.id.arrival).setOnClickListener(view -> selectArrival(view));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.done), (dialog, id) -> onDoneClicked(dialog, id));
        // Cancel has no listener; it only closes the dialog, and the parent is not notified.
        alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.cancel), null);

        Dialog dialog = alertDialogBuilder.create();
        // Sets the width once the dialog is shown, giving a fixed 340 dp width with height
        // wrapping the content.
        dialog.setOnShowListener(shown -> dialog.getWindow().setLayout(AppUtils.dpToPx(340), ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    /**
     * Implemented by the parent fragment to receive the selected time
     */
    public interface OnDateTimeSelectedListener {
        /**
         * time is whatever the picker's getTime returns; departure is true for departure and false
         * for arrival.
         */
        void onDateTimeSelected(long time, boolean departure);
    }

}
