/*
 * Shows an Announcement as a dialog fragment. newInstance stores it in the arguments bundle under
 * "announcement", and onCreateDialog reads it back to set a title, an HTML-rendered message and
 * one button. onResume then makes links in the shown message clickable. Keeping the announcement
 * in the arguments lets it survive fragment recreation.
 */
package app.announcement;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AnnouncementDialog extends DialogFragment {

    public static AnnouncementDialog newInstance(Announcement a) {
        Bundle args = new Bundle();
        args.putParcelable("announcement", a);

        AnnouncementDialog fragment = new AnnouncementDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is looked up by the platform's message id; if it is absent, the links stay
        // non-clickable.
        TextView text = (TextView) v().findViewById(android.R.id.message);
        if (text == null) {
            return;
        }
        // Make the links in the message clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Announcement announcement = (Announcement) args.getParcelable("announcement");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.q(announcement.title);
        b.h(Html.fromHtml(announcement.text));
        b.n(announcement.buttonText, null);

        return b.a();
    }
}
