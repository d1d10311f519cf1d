/*
 * Shows a response's title, message and one button per action in a dialog-style activity that back
 * and outside touches cannot dismiss. A die button reports ACTION_DIE, finishes the task affinity
 * and exits the process. A cancel button reports INFO_CANCELLED and finishes. A link button opens
 * the URL and keeps the dialog. While it is registered, it watches every activity resume in the
 * application. When another of the app's activities comes forward, it relaunches a fresh copy of
 * itself with the same response and finishes itself, so the dialog stays on top.
 */
package cz.obrirel.killswitch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.dalretra.pubtran.R;
import cz.obrirel.killswitch.model.AbstractResponse;
import cz.obrirel.killswitch.model.Action;

import java.util.List;

public final class KillswitchActivity extends AppCompatActivity implements Application.ActivityLifecycleCallbacks {

    static final String KEY_RESPONSE = "response";

    private AbstractResponse mResponse;
    private String mCurrentActivityClassname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        setFinishOnTouchOutside(false);

        // The extra is put there by Killswitch.showDialogActivity or by maybeBringToFront.
        mResponse = getIntent().getParcelableExtra(KEY_RESPONSE);

        fillUi();

        // Callbacks are application-wide and must be removed; onDestroy and the die and cancel
        // paths do so.
        getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void fillUi() {

        ((TextView) findViewById(R.id.alertTitle)).setText(mResponse.getTitle());
        ((TextView) findViewById(R.id.message)).setText(mResponse.getMessage());

        createActions(mResponse.getActions());
    }

    private void createActions(List<Action> actions) {

        ViewGroup container = findViewById(R.id.actionContainer);

        for (int i = 0; i < actions.size(); i++) {
            createAction(actions.get(i), container, i);
        }
    }

    private void createAction(final Action action, ViewGroup container, int idx) {

        // Inflating with a root attaches the template to the container and returns the container,
        // so getChildAt(idx) picks the button just added. This relies on one child per earlier
        // action: the third action, idx 2, takes child 2.
        Button btn = (Button) ((ViewGroup) getLayoutInflater().inflate(R.layout.action_template, container)).getChildAt(idx);

        btn.setText(action.getLabel());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click is reported first, whatever its type, including unknown types, which
                // then do nothing more.
                Killswitch.notifyActionClicked(action);
                switch (action.getType()) {
                    case "die":
                        // Unregistering before finishing stops the activity resumed underneath
                        // from triggering maybeBringToFront and relaunching the dialog.
                        unregisterCallbacks();
                        Killswitch.notifyKillswitchResolved(Killswitch.Result.ACTION_DIE);
                        ActivityCompat.finishAffinity(KillswitchActivity.this);
                        System.exit(0);
                        break;
                    case "cancel":
                        unregisterCallbacks();
                        Killswitch.notifyKillswitchResolved(Killswitch.Result.INFO_CANCELLED);
                        finish();
                        break;
                    // The dialog stays open and registered, so the user still has to pick die or
                    // cancel.
                    case "link":
                        String url = action.getLink();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void unregisterCallbacks() {
        getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        unregisterCallbacks();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // explicitly override and do nothing as back button shouldn't dismiss modal dialog window
    }


    @Override
    public void onActivityCreated(Activity aActivity, Bundle aBundle) {
    }

    @Override
    public void onActivityDestroyed(Activity aActivity) {
    }

    @Override
    public void onActivityPaused(Activity aActivity) {
    }


    @Override
    public void onActivityResumed(Activity activity) {
        maybeBringToFront(activity);
    }

    /**
     * The first resume only records a class name, since mCurrentActivityClassname starts null.
     * Trace: the dialog resumes and its own name is stored; then, if another of the app's
     * activities resumes, the name differs, so a new KillswitchActivity is started with the same
     * response. This copy unregisters and finishes, and the new one registers its own callbacks. A
     * resume of KillswitchActivity itself never relaunches.
     */
    private synchronized void maybeBringToFront(Activity activity) {

        boolean sameActivity;

        String willResumeActivity = activity.getClass().getName();
        sameActivity = getClass().getName().equals(willResumeActivity);
        sameActivity &= getClass().getName().equals(mCurrentActivityClassname);

        if (mCurrentActivityClassname != null && !getClass().getName().equals(willResumeActivity) && !sameActivity) {

            Intent intent = new Intent(activity, KillswitchActivity.class);
            intent.putExtra(KEY_RESPONSE, mResponse);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            unregisterCallbacks();
            finish();
        }

        mCurrentActivityClassname = willResumeActivity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity aActivity, Bundle aBundle) {
    }

    @Override
    public void onActivityStarted(Activity aActivity) {
    }

    @Override
    public void onActivityStopped(Activity aActivity) {
    }
}
