/*
 * Prompts for the exact-alarm permission through a system settings screen, and offers a static
 * check that shows the prompt only when the permission is missing. The caller uses the check's
 * result to know whether a prompt went up. The dialog itself does nothing but open the settings
 * screen when the user confirms.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog asking the user to allow exact alarms and reminders in the system settings.
 */
public class ExactAlarmPermissionDialog extends DialogFragment {

    /**
     * This settings action exists from Android 12 (API 31). requestExactAlarmPermission only shows
     * this dialog on that level or higher.
     */
    private void openExactAlarmSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
    }

    /**
     * Returns true when the dialog was shown and the user still has to act. Returns false when no
     * prompt was needed or the alarm service was unavailable.
     */
    public static boolean requestExactAlarmPermission(
            AppCompatActivity activity, String tag
    ) {
        AlarmManager alarmManager = ContextCompat.getSystemService(
                activity, AlarmManager.class
        );
        // canScheduleExactAlarms exists only from Android 12, so the version test must come first.
        // A null AlarmManager also skips the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && alarmManager != null
                && !alarmManager.canScheduleExactAlarms()) {
            ExactAlarmPermissionDialog dialog =
                    new ExactAlarmPermissionDialog();
            dialog.show(activity.getSupportFragmentManager(), tag);
            return true;
        } else {
            return false;
        }
    }

    private void onConfirmClicked(DialogInterface dialog, int id) {
        openExactAlarmSettings();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Tato funkce vyžaduje oprávnění nastavovat budíky a připomenutí");
        builder.setMessage("Toto oprávnění je potřeba povolit pro aplikaci Jízdní Řády v nastavení systému.");
        builder.setPositiveButton(
                "Přejít do nastavení",
                (DialogInterface.OnClickListener) (dialog, id) -> {
                    onConfirmClicked(dialog, id);
                });
        // Cancel only closes the dialog; nothing is reported back to the caller.
        builder.setNegativeButton("Zrušit", null);

        return builder.create();
    }

}
