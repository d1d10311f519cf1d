/*
 * Shows a one-button help alert about pinning a connection; its title and message are literal
 * Czech strings in code rather than resources, and OK only dismisses.
 */
package cz.dalretra.pubtran.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;

public class PinHelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Spojení připnuto");
        builder.setMessage("Připínátkem přidáte (či odeberete) první spoj na obrazovce do horní systémové lišty, aby byl rychle po ruce.");
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }

}
