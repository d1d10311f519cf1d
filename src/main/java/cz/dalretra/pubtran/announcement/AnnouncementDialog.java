/*
 * Shows an Announcement in an alert dialog. The announcement is passed through the fragment's
 * arguments, so it is available again when the fragment is recreated.
 */
package cz.dalretra.pubtran.announcement;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/*
 * Dialog displaying announcement data.
 */
public class AnnouncementDialog extends DialogFragment {
	public static AnnouncementDialog newIntance(Announcement announcement) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("announcement", announcement);
		AnnouncementDialog dialog = new AnnouncementDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Announcement data = getArguments().getParcelable("announcement");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(data.title);
		builder.setMessage(Html.fromHtml(data.content));
		// A null listener means the button only dismisses the dialog.
		builder.setPositiveButton(data.buttonText, null);
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The message view exists only once the dialog is shown, so links are made clickable here
		// rather than in onCreateDialog.
		TextView textView = getDialog().findViewById(android.R.id.message);
		if (textView==null) return;
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
