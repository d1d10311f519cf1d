/*
 * Asks the user to rate the app and routes the answer to one of three outcomes. The positive
 * button opens the store listing, the negative button opens the feedback screen with a preset
 * message, and the neutral button only closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.FeedbackActivity;

public class RatingRequestDialog extends DialogFragment {

    private void onRateClicked(DialogInterface dialog, int which) {
        openStore();
    }

    private void onDislikeClicked(DialogInterface dialog, int which) {
        sendFeedback();
    }

    private void sendFeedback() {
        Intent feedbackIntent = FeedbackActivity.FeedbackExtras.createIntent(R.string.feedback,
                                                                             getString(R.string.rating_request_feedback_message),
                                                                             "Dialog s žádostí o hodnocení",
                                                                             null,
                                                                             null,
                                                                             false,
                                                                             null);
        // The feedback screen is started from the host activity, so no result comes back to this
        // dialog.
        getActivity().startActivity(feedbackIntent);
    }

    private void openStore() {
        // A market scheme URI is handled by whatever store app is installed; with none installed,
        // startActivity throws ActivityNotFoundException.
        Uri marketUri = Uri.parse("market://details?id=cz.example.pubtran");

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        // Catching the exception turns a missing store app into a long toast instead of a crash.
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.rating_request_play_store_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rating_request_title);
        builder.setMessage(R.string.rating_request_body);

        builder.setPositiveButton(R.string.rating_request_like, this::onRateClicked);
        builder.setNegativeButton(R.string.rating_request_dislike, this::onDislikeClicked);
        // A null listener means the neutral button just closes the dialog.
        builder.setNeutralButton(R.string.rating_request_dismiss, null);

        return builder.create();
    }
}
