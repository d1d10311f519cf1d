/*
 * Lets the user write feedback about the screen that launched it and sends it together with an
 * email, an optional screenshot and report data. Callers build the launching intent with
 * FeedbackExtras, whose getters read back the same extra keys. onCreate fills the form from these
 * extras and from the saved email. Sending validates the message and email, shows a cancellable
 * progress dialog tagged with sendingDialogTag, builds the report with ReportUtils and passes it
 * to SearchTaskViewModel. onSendResult observes that view model's boolean result to close the
 * dialog and, on success, the screen.
 */
package cz.dalretra.pubtran.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.util.AppPrefs;
import app.util.IdGenerator;
import app.util.ReportUtils;
import app.util.ViewFinder;
import app.viewmodel.SearchTaskViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zobrazuje obrazovku pro vyplnění zpětné vazby.
 */
public class FeedbackActivity extends BaseActivity {
    /**
     * Assigned once when the class loads and shared by every instance, so dismissSendingDialog
     * finds a dialog shown by an earlier instance of the activity within the same process.
     */
    private static String sendingDialogTag = IdGenerator.nextValueString();
    private SearchTaskViewModel viewModel;

    /**
     * Static, so the framework can recreate it. It reaches the view model through its host and
     * casts that host to FeedbackActivity, so it may only be shown from this activity.
     */
    public static class SendingDialogFragment extends DialogFragment {
        @Override public void onCancel(DialogInterface dialog) {
            FeedbackActivity activity = (FeedbackActivity) getActivity();
            // Backing out of the cancellable dialog also cancels the send in the view model.
            activity.viewModel.cancelSearch();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources resources = getResources();
            String[] times = new String[] { resources.getString(R.string.feedback_milliseconds), resources.getString(R.string.feedback_seconds), resources.getString(R.string.feedback_minutes) };
            // One of the three duration phrases is chosen at random and appended to the "should
            // not take" message.
            String time = times[new Random().nextInt(3)];

            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(resources.getString(R.string.feedback_should_not_take) + time);
            progressDialog.setTitle(resources.getString(R.string.feedback_sending));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            return progressDialog;
        }
    }

    /**
     * Třída, která vytváří intenty s parametry pro aktivitu.
     */
    public static abstract class FeedbackExtras {
        /**
         * Delegates with a null stack trace, which getStackTrace then returns as null.
         */
        public static Intent createIntent(int title, String message, String screen, SearchOptions currentSearchOptions, String[] journeys, boolean offline, String screenshotPath) {
            return createIntentWithStackTrace(title, message, screen, currentSearchOptions, journeys, offline, screenshotPath, null);
        }

        public static Intent createIntentWithStackTrace(int title, String message, String screen, SearchOptions searchOptions, String[] journeys, boolean offline, String screenshotPath, String stackTrace) {
            // Uses App.getInstance as the context. Each key written here must match the one read
            // by the corresponding getter below.
            Intent intent = new Intent(App.getInstance(), FeedbackActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("screen", screen);
            intent.putExtra("options", searchOptions);
            intent.putExtra("journeys", journeys);
            intent.putExtra("offline", offline);
            intent.putExtra("screenshot", screenshotPath);
            intent.putExtra("stackTrace", stackTrace);
            return intent;
        }

        public static String[] getJourneys(Intent intent) {
            return intent.getStringArrayExtra("journeys");
        }

        public static String getMessage(Intent intent) {
            return intent.getStringExtra("message");
        }

        public static String getScreen(Intent intent) {
            return intent.getStringExtra("screen");
        }

        public static String getScreenshotPath(Intent intent) {
            return intent.getStringExtra("screenshot");
        }

        public static SearchOptions getOptions(Intent intent) {
            return intent.getParcelableExtra("options");
        }

        public static String getStackTrace(Intent intent) {
            return intent.getStringExtra("stackTrace");
        }

        public static int getTitle(Intent intent) {
            // Returns 0 when the extra is absent.
            return intent.getIntExtra("title", 0);
        }

        public static boolean isOffline(Intent intent) {
            // Returns false when the extra is absent.
            return intent.getBooleanExtra("offline", false);
        }
    }

    /**
     * Looks the dialog up by tag instead of holding a reference, so it also finds a recreated
     * fragment. It does nothing when no dialog with that tag exists.
     */
    private void dismissSendingDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(sendingDialogTag);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showSystemInfo() {
        String info = getString(R.string.feedback_system_info);
        String[] journeys = FeedbackExtras.getJourneys(getIntent());

        // When journeys were passed, their description is placed above the general system info.
        if (journeys != null) {
            String tracking = getString(R.string.feedback_journey_description);
            info = tracking + "\n" + info;
        }

        TextView infoView = ViewFinder.findViewOfClass(TextView.class, this, R.id.info);
        infoView.setText(info);
    }

    private void fillEmail() {
        String email = AppPrefs.getString("FEEDBACK_EMAIL_V2");

        // With no saved address the field stays empty. Otherwise the caret moves to the end of the
        // prefilled text.
        if (email != null) {
            EditText editText = (EditText) ViewFinder.findView(this, R.id.email);
            editText.setText(email);
            editText.setSelection(editText.getText().length());
        }
    }

    private void fillMessage() {
        String message = FeedbackExtras.getMessage(getIntent());
        TextView textView = ViewFinder.findViewOfClass(TextView.class, this, R.id.text);
        textView.setText(message);
    }

    private void showScreenshot() {
        String screenshotPath = FeedbackExtras.getScreenshotPath(getIntent());

        if (screenshotPath != null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes to full 32-bit colour.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bMapScaled = BitmapFactory.decodeFile(screenshotPath, bmOptions);
            ImageView imageView = ViewFinder.findViewOfClass(ImageView.class, this, R.id.screenshot);
            imageView.setImageBitmap(bMapScaled);

            File file = new File(screenshotPath);
            // The size is in units of 1000 bytes, rounded down; a 153600-byte file shows 153.
            long size = file.length() / 1000;
            TextView textView = ViewFinder.findViewOfClass(TextView.class, this, R.id.screenshot_label);
            textView.setText(getString(R.string.feedback_screenshot, size));
        } else {
            // With no screenshot path, both the preview and its label are hidden.
            ViewFinder.findView(this, R.id.screenshot_label).setVisibility(View.GONE);
            ViewFinder.findView(this, R.id.screenshot).setVisibility(View.GONE);
        }
    }

    private void sendFeedback() {
        String message = ViewFinder.findViewOfClass(TextView.class, this, R.id.text).getText().toString();

        // Only a length of 0 is rejected; a message made only of spaces passes.
        if (message.length() == 0) {
            Toast.makeText(this, R.string.feedback_message_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String email = ViewFinder.findViewOfClass(TextView.class, this, R.id.email).getText().toString().trim();
        String regex = "^\\S+@\\S+\\.\\S+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);

        if (!matcher.matches()) {
            Toast.makeText(this, "Zadejte prosím e-mail ve správném formátu", Toast.LENGTH_SHORT).show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the soft keyboard before the progress dialog appears.
        imm.hideSoftInputFromWindow(findViewById(R.id.text).getWindowToken(), 0);

        SendingDialogFragment sendingDialog = new SendingDialogFragment();
        sendingDialog.show(getSupportFragmentManager(), sendingDialogTag);

        Intent intent = getIntent();
        String screen = FeedbackExtras.getScreen(intent);
        SearchOptions options = FeedbackExtras.getOptions(intent);
        String[] journeys = FeedbackExtras.getJourneys(intent);
        boolean offline = FeedbackExtras.isOffline(intent);
        // The typed text is replaced by the full report, which adds the screen, options, journeys,
        // stack trace and offline flag from the launching intent.
        message = ReportUtils.buildReport(message, options, journeys, screen, FeedbackExtras.getStackTrace(intent), offline);
        String screenshotPath = FeedbackExtras.getScreenshotPath(intent);
        viewModel.startSearch(email, message, screenshotPath, options);
    }

    /**
     * On success, finish is posted 150 ms later instead of being called directly. On failure the
     * form stays filled in, so sending can be tried again.
     */
    private void onSendResult(boolean result) {
        if (result) {
            Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
            dismissSendingDialog();
            new Handler().postDelayed(() -> finish(), 150);
        } else {
            Toast.makeText(this, R.string.feedback_error, Toast.LENGTH_SHORT).show();
            dismissSendingDialog();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(SearchTaskViewModel.class);
        // LiveData hands its latest value to a newly attached observer, so after recreation a
        // result already held by the retained view model reaches onSendResult again.
        viewModel.getSearchResult().observe(this, (b) -> onSendResult((Boolean) b));
        setContentView(R.layout.activity_feedback);
        setupToolbar(getToolbar(), FeedbackExtras.getTitle(getIntent()));
        fillEmail();
        fillMessage();
        showScreenshot();
        showSystemInfo();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.send:
            sendFeedback();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        TextView emailView = ViewFinder.findViewOfClass(TextView.class, this, R.id.email);
        // Saved on every pause, even when empty, so fillEmail prefills whatever was last typed.
        AppPrefs.putString("FEEDBACK_EMAIL_V2", emailView.getText().toString());
    }
}
