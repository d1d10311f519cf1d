/*
 * Shows a date and time picker inside an alert dialog, with two tabs that switch between departure
 * and arrival, and hands the chosen time and mode to the parent fragment through Parent.onTimeSet
 * when Done is pressed. On first creation the time and mode come from the arguments written by
 * newInstance. After recreation they come from the bundle that onSaveInstanceState filled. The
 * departure flag is shared by the tab clicks, updateTabs and the Done handler.
 */
package cz.dalretra.pubtran.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.Utils;
import cz.dalretra.pubtran.view.DateTimePicker;

import hirondelle.date4j.DateTime;

public class DateTimeDialog extends DialogFragment {

    /**
     * Stores the keys that onCreateDialog reads on first creation; time is an instant in
     * milliseconds, later shown through DateTime.forInstant in TimeUtils.CZECH_TIMEZONE.
     */
    public static DateTimeDialog newInstance(long time, boolean departure) {
        Bundle args = new Bundle();
        args.putLong("time", time);
        args.putBoolean("departure", departure);
        DateTimeDialog fragment = new DateTimeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigned in onCreateDialog; updateTabs and onSaveInstanceState read these views.
     */
    private DateTimePicker picker = null;
    private View contentView;
    private boolean departure;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.date_time_dialog, null);
        picker = (DateTimePicker) Find.find(contentView, R.id.picker);

        if (savedInstanceState == null) {
            long time = getArguments().getLong("time");
            picker.setDateTime(DateTime.forInstant(time, TimeUtils.CZECH_TIMEZONE));
        } else {
            Parcelable state = savedInstanceState.getParcelable("picker_state");
            picker.onRestoreInstanceState(state);
        }

        // Saved state takes precedence, so a tab switched before rotation survives instead of
        // reverting to the argument value.
        Bundle dialogState = savedInstanceState == null ? getArguments() : savedInstanceState;
        departure = dialogState.getBoolean("departure");
        // Must run after contentView is inflated and departure is set, because it looks up the tab
        // views and colours them from the flag.
        updateTabs();

        View.OnClickListener onTabClickListener = this::onTabClick;
        Find.find(contentView, R.id.departure).setOnClickListener(onTabClickListener);
        Find.find(contentView, R.id.arrival).setOnClickListener(onTabClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        // The hosting parent fragment must implement Parent or the cast fails; the picker time and
        // flag are read at click time, not when the dialog was built.
        builder.setPositiveButton(getActivity().getString(R.string.done), (dialog1, which) -> {
            //noinspection ConstantConditions
            ((Parent) getParentFragment())
                    .onTimeSet(picker.getTime(), departure);
        });

        // A null listener only dismisses, so the parent is not notified on cancel.
        builder.setNegativeButton(getActivity().getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        // Width is fixed at 340 dp, converted to pixels, once the dialog is shown. Height wraps
        // the content.
        dialog.setOnShowListener(shown -> dialog.getWindow().setLayout(Utils.dpToPx(340), WindowManager.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("picker_state", picker.onSaveInstanceState());
        outState.putBoolean("departure", departure);
    }

    private void onTabClick(View view) {
        // Only the departure and arrival views carry this listener, so any id other than departure
        // means arrival.
        departure = view.getId() == R.id.departure;
        updateTabs();
    }

    private void updateTabs() {
        updateTab(Find.find(contentView, R.id.departure), departure);
        updateTab(Find.find(contentView, R.id.arrival), !departure);
    }

    /**
     * The selected tab gets primary-coloured text and a visible underline; the other gets gray
     * text and an underline set to GONE, so it takes no space.
     */
    private void updateTab(View tab, boolean selected) {
        int primaryColor = getResources().getColor(R.color.primary);
        Find.find(TextView.class, tab, R.id.text)
                .setTextColor(selected ? primaryColor : Color.GRAY);
        Find.find(tab, R.id.underline)
                .setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    public interface Parent {
        void onTimeSet(long time, boolean departure);
    }

}
