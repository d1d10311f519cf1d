/*
 * Asks the user to turn on location, offering one positive button that opens the system location
 * settings through ConnectivityUtils.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;

import app.util.ConnectivityUtils;

public class LocationSettingsDialog extends DialogFragment {

    private void openLocationSettings(DialogInterface dialog, int which) {
        ConnectivityUtils.openLocationSettings(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enable_location_title);
        builder.setMessage(R.string.enable_location_title_text);
        // There is no negative button; the positive button closes the dialog after the settings
        // screen is opened.
        builder.setPositiveButton(R.string.open_settings, this::openLocationSettings);

        return builder.create();
    }
}
