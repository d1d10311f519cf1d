/*
 * Lets the user choose how long before a journey's departure, and before each of its transfers, to
 * be notified. The journey comes from the "journey" argument. Two spinners write their selected
 * positions into index fields, and those positions map into the minute tables. On OK the dialog
 * sets transfer notification on the journey, stores the watch with its computed time, calls the
 * host activity through Parent, and saves the chosen minutes as preferences that preselect the
 * spinners next time.
 */
package cz.dalretra.pubtran.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.db.WatchedJourneysTable;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.stats.Analytics;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.Preferences;

public class WatchJourneyDialog extends DialogFragment {

    /**
     * The host activity must implement this, because onConfirmed casts getActivity to Parent.
     */
    public interface Parent {
        public void onJourneyWatched();
    }

    // All values are in minutes.
    private static final int[] TIME_PERIODS_DEPARTURE = {
            -1, 5, 10, 15, 20, 30, 45, 60, 2 * 60
    };
    /**
     * Spinner positions match table positions, because createTimePeriods builds labels in table
     * order. In the transfer table -1 means no transfer notifications and 0 means just in time; in
     * the departure table -1 means notify immediately.
     */
    private static final int[] TIME_PERIODS_TRANSFER = {
            -1, 0, 1, 2, 3, 5, 10
    };

    private Journey journey;

    /** Index of time period (Spinner position). -1 means no period chosen. */
    private int beforeDepartureIndex;
    /** Index of time period (Spinner position). -1 means no period chosen. */
    private int beforeTransferIndex;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        journey = getArguments().getParcelable("journey");

        int notifyBeforeDepartureTime = Preferences.getInt("KEY_WATCH_MINS_BEFORE_DEPARTURE");
        int notifyBeforeTransfersTime = Preferences.getInt("KEY_WATCH_MINS_BEFORE_TRANSFER");

        // Maps the remembered minutes back to a spinner position; a stored value not found in the
        // table gives -1.
        beforeDepartureIndex = indexOf(TIME_PERIODS_DEPARTURE, notifyBeforeDepartureTime);
        beforeTransferIndex = indexOf(TIME_PERIODS_TRANSFER, notifyBeforeTransfersTime);

        // Saved indices override the preferences, so a choice not yet confirmed survives
        // recreation of the dialog.
        if (savedInstanceState != null) {
            beforeDepartureIndex = savedInstanceState.getInt("beforeDepartureIndex");
            beforeTransferIndex = savedInstanceState.getInt("beforeTransferIndex");
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_watch_journey, null);

        initView(view);

        return createDialog(view);
    }

    private int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void initView(View view) {
        // Dropdown for selecting time when we are going to be notified.
        Spinner whenSpinner = (Spinner) Find.view(view, R.id.when);
        whenSpinner.setAdapter(createAdapter(false));
        whenSpinner.setSelection(beforeDepartureIndex);
        whenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                beforeDepartureIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Dropdown for selecting time when we are going to be notified about transfers.
        Spinner transfersSpinner = (Spinner) Find.view(view, R.id.transfer_notifications);
        transfersSpinner.setAdapter(createAdapter(true));
        transfersSpinner.setSelection(beforeTransferIndex);
        transfersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                beforeTransferIndex = position;
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private Dialog createDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_notification);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmed();
            }
        });
        // Cancel only dismisses, so nothing is stored or remembered.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /** Adapter for selecting departure/transfer time period. */
    private ArrayAdapter<String> createAdapter(boolean isTransfer) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                isTransfer ? R.layout.watch_transfers_spinner_item : R.layout.watch_when_spinner_item,
                android.R.id.text1,
                createTimePeriods(isTransfer));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** Creates list of strings describing time periods 5 minutes, 10 minutes etc. */
    private String[] createTimePeriods(boolean isTransfer) {
        int[] values = isTransfer ? TIME_PERIODS_TRANSFER : TIME_PERIODS_DEPARTURE;
        String[] timePeriods = new String[values.length];
        for (int i = 0; i < timePeriods.length; i++) {
            String str;
            int value = values[i];
            // Picks the label by value: 5 becomes a plural "minutes before" string, and 120
            // becomes the hours form with 120 / 60 = 2. Values over 60 occur only in the departure
            // table.
            if (value == -1) {
                str = getString(isTransfer ? R.string.no_transfer_notifs : R.string.now);
            } else if (value == 0) {
                // Transfer
                str = getString(R.string.just_in_time);
            } else if (value < 60) {
                // 5 minutes
                if (isTransfer) {
                    str = getResources().getQuantityString(R.plurals.minutes_before_transfer, value, value);
                } else {
                    str = getString(R.string.x_minutes_before_departure, value);
                }
            } else if (value == 60) {
                // 1 hour
                if (isTransfer) {
                    str = getString(R.string.one_hour_before_transfer);
                } else {
                    str = getString(R.string.one_hour_before_departure);
                }
            } else {
                // 2 hours
                str = getString(R.string.x_hours_before_departure, value / 60);
            }
            timePeriods[i] = str;
        }
        return timePeriods;
    }


    @Override
    public void onResume() {
        super.onResume();
        AlertDialog d = (AlertDialog) getDialog();
        // The dialog buttons exist only once the dialog has been shown, so they are coloured here
        // rather than in onCreateDialog.
        d.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
        d.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("beforeDepartureIndex", beforeDepartureIndex);
        outState.putInt("beforeTransferIndex", beforeTransferIndex);
    }

    private void onConfirmed() {
        // Transfer notifications are enabled only when a transfer option other than -1 is
        // selected.
        boolean notifyTransfers = beforeTransferIndex != -1
                && TIME_PERIODS_TRANSFER[beforeTransferIndex] != -1;
        journey.setTransportTrasferNotify(notifyTransfers);
        if (notifyTransfers) {
            journey.setTransportTrasferNotifyBefore(TIME_PERIODS_TRANSFER[beforeTransferIndex]);
        }

        WatchedJourneysTable.watchJourney(getNotificationTime(), journey);
        Toast.makeText(getActivity(), getString(R.string.notification_set), Toast.LENGTH_SHORT).show();
        ((Parent) getActivity()).onJourneyWatched();

        // The raw minutes are stored rather than positions, so indexOf can find them even if the
        // tables change order.
        Preferences.setInt("KEY_WATCH_MINS_BEFORE_DEPARTURE", TIME_PERIODS_DEPARTURE[beforeDepartureIndex]);
        Preferences.setInt("KEY_WATCH_MINS_BEFORE_TRANSFER", TIME_PERIODS_TRANSFER[beforeTransferIndex]);

        // The transfer value is logged as -1 when transfer notifications are off.
        Analytics.logNotificationConfirmed(
                TIME_PERIODS_DEPARTURE[beforeDepartureIndex],
                notifyTransfers ? TIME_PERIODS_TRANSFER[beforeTransferIndex] : -1);
    }

    private long getNotificationTime() {
        long departureTime = journey.getDepartureTime();
        int minutesBeforeDeparture = TIME_PERIODS_DEPARTURE[beforeDepartureIndex];
        // With 15 minutes this subtracts 15 * 60 * 1000 = 900000 ms from the departure time; the
        // -1 option instead uses the current time.
        long time = departureTime - minutesBeforeDeparture * 60 * 1000;
        if (minutesBeforeDeparture == -1) {
            time = System.currentTimeMillis();
        }
        return time;
    }
}
