/*
 * Asks the user to rate the app. The like button opens the app's store listing, dislike opens the
 * feedback screen, and the neutral button only dismisses.
 */
package cz.dalretra.pubtran.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.FeedbackActivity;

public class RatingRequestDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rating_request_title);
        builder.setMessage(R.string.rating_request_body);
        builder.setPositiveButton(R.string.rating_request_like, (a, b) -> openPlayStore());
        builder.setNegativeButton(R.string.rating_request_dislike, (a, b) -> openFeedback());
        builder.setNeutralButton(R.string.rating_request_dismiss, null);
        return builder.create();
    }

    private void openPlayStore() {
        // A market: URI needs an installed store app to handle it; without one, startActivity
        // throws ActivityNotFoundException, which is caught and shown as a long toast.
        Uri uri = Uri.parse("market://details?id=com.example.pubtran");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.rating_request_play_store_error, Toast.LENGTH_LONG).show();
        }
    }

    private void openFeedback() {
        // Builds the feedback screen intent with the feedback title, a prefilled message and a
        // literal label naming this dialog as the source; the last three arguments are null.
        Intent intent = FeedbackActivity.LaunchIntent.create(R.string.feedback,
                getString(R.string.rating_request_feedback_message),
                "Dialog s žádostí o hodnocení", null, null, null);
        getActivity().startActivity(intent);
    }

}
