/*
 * Shows a fixed informational alert explaining what pinning a connection does, with the title and
 * message as inline literals; OK has a null listener and only closes it.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;

public class PinnedConnectionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Spojení připnuto");
        builder.setMessage("Připínáčkem přidáte (či odeberete) první spoj na obrazovce do horní systémové lišty, aby byl rychle po ruce.");
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }
}
