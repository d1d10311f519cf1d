/*
 * Turns a failed journey search into an alert whose title, message and buttons depend on the type
 * of the exception. newInstance packs the exception and the search options into arguments.
 * onCreateDialog reads them back, picks the texts and three flags in one if-chain, and then builds
 * the buttons from those flags. The button handlers reach the host through
 * AppUtils.getFragmentHost and cast it to ErrorDialogListener. I/O failures are also reported to
 * Crashlytics, partly on a background thread.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.FeedbackActivity;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.view.ExtendedOptionsInfo;

import app.exceptions.HttpException;
import app.exceptions.JourneySearchTask;
import app.search.JourneySearch;
import app.util.AppUtils;
import app.util.ReportUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ErrorDialog extends DialogFragment {

    /**
     * The exception travels as a Serializable and the options as a Parcelable. Both are read back
     * in onCreateDialog; the options feed the retry view, the feedback report and the online
     * search.
     */
    public static ErrorDialog newInstance(Exception exception, SearchOptions options) {
        Bundle args = new Bundle();
        args.putParcelable("options", options);
        args.putSerializable("exception", exception);
        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private static void logNetworkError(Exception exception) {
        // The backend lookup runs on a new thread so the DNS query stays off the calling thread.
        // The operator name and the exception are logged right away, so the exception is recorded
        // twice: once here and once after the lookup.
        new Thread(() -> logBackendAddress(exception)).start();

        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getNetworkOperatorName();

        FirebaseCrashlytics.getInstance().log("Operator: " + operatorName);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private static void logBackendAddress(Exception exception) {
        String ipAddress;

        try {
            ipAddress = InetAddress.getByName("routing-server.example").getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ipAddress = null;
        }

        FirebaseCrashlytics.getInstance().log("IP adresa backendu: " + ipAddress);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only title is assigned in every branch. message stays null unless a branch sets it,
        // which leaves the alert without a body text.
        String title, message = null, stackTrace = null;
        boolean allowRetry = false, allowFeedback = false, allowSearchOnline = false;
        SearchOptions options = getArguments().getParcelable("options");
        Exception exception = (Exception) getArguments().getSerializable("exception");

        // The first matching instanceof wins, so if one listed exception class extends another,
        // the earlier branch decides. Any type that matches no branch ends in the AssertionError.
        if (exception instanceof JourneySearchTask.NotFoundException) {
            title = App.getInstance().getString(R.string.err_not_found_title);
            // With extended options set, the message suggests resetting them and retry is offered;
            // without them, only feedback is offered.
            if (options.hasExtendedOptions()) {
                message = App.getInstance().getString(R.string.err_not_found_reset);
                allowRetry = true;
            } else {
                message = App.getInstance().getString(R.string.err_not_found);
            }
            allowFeedback = true;
        } else if (exception instanceof JourneySearchTask.MethodNotAllowedException) {
            title = App.getInstance().getString(R.string.err_no_data_title);
        } else if (exception instanceof JourneySearchTask.ConflictException) {
            title = App.getInstance().getString(R.string.err_outside_allowed_area_title);
        } else if (exception instanceof JourneySearchTask.UnavailableException) {
            title = App.getInstance().getString(R.string.err_outside_time_range);
        } else if (exception instanceof JourneySearchTask.RequestTimeoutException) {
            title = App.getInstance().getString(R.string.err_start_end_equal);
        } else if (exception instanceof JourneySearchTask.SearchException || exception instanceof HttpException) {
            title = App.getInstance().getString(R.string.err_unknown_title);
            // Only this branch keeps a stack trace for the feedback report; every other feedback
            // path passes null.
            stackTrace = Log.getStackTraceString(exception);
            allowFeedback = true;
        } else if (exception instanceof JourneySearchTask.SearchFailure) {
            title = App.getInstance().getString(R.string.err_input_missing);
        } else if (exception instanceof IOException) {
            // Only connection failures are sent to Crashlytics, before the generic connection
            // title is set.
            logNetworkError(exception);
            title = App.getInstance().getString(R.string.err_connection);
        } else if (exception instanceof JourneySearch.JourneyNotFoundException) {
            title = "Toto hledání nelze provést offline";
            message = "Zkuste hledat online.";
            allowSearchOnline = true;
        } else {
            // An exception type outside this list fails dialog creation instead of showing an
            // alert.
            throw new AssertionError(exception);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        if (allowRetry) {
            // The options summary view appears only in the retry case. Tapping it asks the host to
            // retry and then dismisses the dialog.
            ExtendedOptionsInfo infoView = new ExtendedOptionsInfo(getContext());
            infoView.setOptions(options);
            infoView.setPadding(AppUtils.dpToPx(24), 0, AppUtils.dpToPx(24), 0);
            infoView.setOnClickListener(view -> onExtendedOptionsClicked(view));
            builder.setView(infoView);
        }

        // Cancel is always added and only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        if (allowFeedback) {
            // The copy is needed because a lambda may capture only effectively final locals, and
            // stackTrace may be reassigned above.
            String finalStackTrace = stackTrace;
            DialogInterface.OnClickListener feedbackListener = (dialog, id) -> onFeedbackClicked(options, finalStackTrace, dialog, id);
            // When retry also applies, the positive slot goes to the edit button below, so
            // feedback moves to neutral. Example: a NotFoundException with extended options gives
            // Cancel, feedback as neutral and Upravit as positive; without extended options it
            // gives Cancel and feedback as positive.
            if (allowRetry) {
                builder.setNeutralButton(R.string.feedback, feedbackListener);
            } else {
                builder.setPositiveButton(R.string.feedback, feedbackListener);
            }
        }

        if (allowRetry) {
            builder.setPositiveButton("Upravit", (dialog, id) -> onEditOptionsClicked(dialog, id));
        }

        // Only the offline branch sets this flag, and that branch sets neither of the other two,
        // so these buttons never clash with the retry or feedback buttons.
        if (allowSearchOnline) {
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton("Hledat online", (dialog, id) -> onSearchOnlineClicked(options, dialog, id));
        }

        return builder.create();
    }

    private void onExtendedOptionsClicked(View view) {
        retrySearch();
    }

    private void onFeedbackClicked(SearchOptions options, String stackTrace, DialogInterface dialog, int id) {
        openFeedback(options, stackTrace);
    }

    /**
     * dismiss is called explicitly because a click on the custom view, unlike a dialog button,
     * does not close the alert.
     */
    private void retrySearch() {
        ((ErrorDialogListener) AppUtils.getFragmentHost(this)).onRetryRequested();
        dismiss();
    }

    /**
     * Sends the same host callback as the view click but skips dismiss, since pressing a dialog
     * button already closes the alert.
     */
    private void onEditOptionsClicked(DialogInterface dialog, int id) {
        Object host = AppUtils.getFragmentHost(this);
        ErrorDialogListener listener = (ErrorDialogListener) host;
        listener.onRetryRequested();
    }

    /**
     * The report carries the no-route text built from these options, plus the stack trace, which
     * is null outside the unknown-error branch.
     */
    private void openFeedback(SearchOptions options, String stackTrace) {
        startActivity(FeedbackActivity.FeedbackExtras.createIntentWithStackTrace(R.string.report_problem, ReportUtils.noRouteMessage(options), "Chybový dialog", options, null, false, null, stackTrace));
    }

    private void onSearchOnlineClicked(SearchOptions options, DialogInterface dialog, int id) {
        searchOnline(options);
    }

    /**
     * Asks the host to run the same options again with useOnline set to true.
     */
    private void searchOnline(SearchOptions options) {
        ((ErrorDialogListener) AppUtils.getFragmentHost(this)).onSearchRequested(options, true);
    }

    /**
     * The object returned by AppUtils.getFragmentHost must implement this interface, or the casts
     * in the click handlers throw ClassCastException.
     */
    public interface ErrorDialogListener {
        void onSearchRequested(SearchOptions options, boolean useOnline);

        void onRetryRequested();
    }
}
