/*
 * Shows a list of info texts joined into one text block with a close button, and hides itself when
 * nothing is left to show. Closing remembers the text of every current info in closedInfos, so any
 * later info with the same text stays hidden too; that set is saved with the view's instance state
 * and merged back on restore.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InfosView extends FrameLayout {

    private List<String> infos = new ArrayList<>();
    private Set<String> closedInfos = new HashSet<>();

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    public InfosView(Context context) {
        super(context);
        init();
    }

    public InfosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.infos_view, this);
        // Elevation and outline providers exist only from Lollipop on, so older devices get no
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(AppUtils.dpToPx(3));
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        updateUi();
    }

    // ---------------------------------------------------------------------------------------------
    // Save instance state: remember which infos were closed
    // ---------------------------------------------------------------------------------------------

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // The set is copied into an ArrayList because Bundle stores string lists, not sets.
        bundle.putStringArrayList("closedInfos", new ArrayList<>(closedInfos));
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle)state).getParcelable("superState"));
        // Restoring adds to closedInfos rather than replacing it, so infos closed before the
        // restore stay closed.
        closedInfos.addAll(((Bundle)state).getStringArrayList("closedInfos"));
        updateUi();
    }

    // ---------------------------------------------------------------------------------------------
    // Props and UI
    // ---------------------------------------------------------------------------------------------

    public void setProps(List<String> infos) {
        this.infos = infos;
        updateUi();
    }

    private void updateUi() {
        final StringBuilder s = new StringBuilder();
        // Texts still open are separated by a blank line; infos A, B and C with B closed give A, a
        // blank line, then C.
        for (String i : infos) {
            if (!closedInfos.contains(i)) {
                if (s.length() > 0) {
                    s.append("\n\n");
                }
                s.append(i);
            }
        }

        setVisibility(s.length() == 0 ? GONE : VISIBLE);
        ViewFinder.findAs(TextView.class, this, R.id.text).setText(s);
    }

    private void onCloseClicked() {
        // Closes every info set at this moment, not just one; infos passed later through setProps
        // show unless their text is among these.
        closedInfos.addAll(infos);
        updateUi();
    }

}
