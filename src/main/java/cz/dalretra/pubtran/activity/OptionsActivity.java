/*
 * Edits a SearchOptions object: which transport modes are allowed, the direct, accessible,
 * baby-carriage and bike filters, and an optional via place. The options arrive in the launch
 * intent or the saved state. Every click mutates them and then calls updateViews, which redraws
 * every control from the options, so the options object is the only source of truth. Picking a via
 * launches autocomplete and stores the result. finish always returns the options as the result and
 * saves them through SearchOptionsDao.
 */
package cz.dalretra.pubtran.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.data.SearchOptionsDao;

import app.util.IdGenerator;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.view.TransportModeCheckbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsActivity extends BaseActivity
{
    /**
     * Taken once from IdGenerator so results from this screen's autocomplete launch can be told
     * apart.
     */
    private static final int requestCode = IdGenerator.nextValue();
    /**
     * Every handler reads and writes this object; it is also the saved-state and result payload.
     */
    private SearchOptions options;

    public abstract static class OptionsIntent
    {
        public static Intent createIntent(SearchOptions options, Context context)
        {
            Intent intent = new Intent(context, OptionsActivity.class);
            intent.putExtra("options", options);
            return intent;
        }

        public static SearchOptions getOptions(Intent intent)
        {
            return intent.getParcelableExtra("options");
        }
    }

    public abstract static class OptionsResultIntent
    {
        public static Intent createResultIntent(SearchOptions options, Context context)
        {
            Intent intent = new Intent(context, OptionsActivity.class);
            intent.putExtra("options", options);
            return intent;
        }

        public static SearchOptions getOptions(Intent intent)
        {
            return intent.getParcelableExtra("options");
        }
    }

    private void setupFilterListeners()
    {
        bindTransportMode(R.id.bus, SearchOptions.TransportMode.BUS);
        bindTransportMode(R.id.tram, SearchOptions.TransportMode.TRAM);
        bindTransportMode(R.id.metro, SearchOptions.TransportMode.METRO);
        bindTransportMode(R.id.trolley, SearchOptions.TransportMode.TROLLEY);
        bindTransportMode(R.id.train, SearchOptions.TransportMode.TRAIN);
        bindTransportMode(R.id.boat, SearchOptions.TransportMode.BOAT);
        bindTransportMode(R.id.funicular, SearchOptions.TransportMode.FUNICULAR);

        View onlyDirectCb = ViewFinder.findView(this, R.id.only_direct);
        onlyDirectCb.setOnClickListener(this::onOnlyDirectClicked);

        View onlyAccessibleCb = ViewFinder.findView(this, R.id.only_accessible);
        onlyAccessibleCb.setOnClickListener(this::onOnlyAccessibleClicked);

        View onlyBabyCarriageCb = ViewFinder.findView(this, R.id.only_baby_carriage);
        onlyBabyCarriageCb.setOnClickListener(this::onOnlyBabyCarriageClicked);

        View onlyBikeCb = ViewFinder.findView(this, R.id.only_bike);
        onlyBikeCb.setOnClickListener(this::onOnlyBikeClicked);

        View checkAllCb = findViewById(R.id.check_all_container);
        checkAllCb.setOnClickListener(this::onCheckAllClicked);
    }

    private void bindTransportMode(int tmId, SearchOptions.TransportMode tm)
    {
        TransportModeCheckbox tmCb = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, tmId);
        tmCb.setOnClickListener(v ->
        {
            onTransportModeClicked(tm, v);
        });
    }

    private void onOnlyDirectClicked(View view)
    {
        CheckBox checkBox = (CheckBox)view;
        boolean value = checkBox.isChecked();
        options.setOnlyDirect(value);
        updateViews();
    }

    /**
     * Accessible and baby-carriage filters exclude each other: enabling one clears the other, and
     * updateViews then unticks it.
     */
    private void onOnlyAccessibleClicked(View view)
    {
        CheckBox checkBox = (CheckBox)view;
        boolean value = checkBox.isChecked();
        options.setOnlyAccessible(value);
        if (value)
        {
            options.setOnlyBabyCarriage(false);
        }

        updateViews();
    }

    private void onOnlyBabyCarriageClicked(View view)
    {
        CheckBox checkBox = (CheckBox)view;
        boolean value = checkBox.isChecked();
        options.setOnlyBabyCarriage(value);
        if (value)
        {
            options.setOnlyAccessible(false);
        }

        updateViews();
    }

    private void onOnlyBikeClicked(View view)
    {
        CheckBox checkBox = (CheckBox)view;
        boolean value = checkBox.isChecked();
        options.setOnlyBike(value);
        updateViews();
    }

    /**
     * The click lands on the container rather than the box, so the box is toggled here by hand.
     * Checked empties the disabled list (all modes allowed); unchecked disables every mode. For
     * example, with only BUS disabled the box is unchecked, so one click enables all seven modes.
     */
    private void onCheckAllClicked(View view)
    {
        CheckBox checkAll = ViewFinder.findView(this, R.id.check_all);
        checkAll.setChecked(!checkAll.isChecked());

        if (checkAll.isChecked())
        {
            options.setDisabledTransportModes(new ArrayList<>());
        }
        else
        {
            List<SearchOptions.TransportMode> l = new ArrayList<>(Arrays.asList(SearchOptions.TransportMode.values()));
            options.setDisabledTransportModes(l);
        }
        updateViews();
    }

    /**
     * Reads the checkbox state after the click: checked removes the mode from the disabled list,
     * and unchecked adds it.
     */
    private void onTransportModeClicked(SearchOptions.TransportMode trm, View v)
    {
        TransportModeCheckbox tmCb = (TransportModeCheckbox)v;

        if (tmCb.isChecked())
        {
            options.getDisabledTransportModes().remove(trm);
        }
        else
        {
            options.getDisabledTransportModes().add(trm);
        }

        updateViews();
    }

    private void onClearViaClicked(View v)
    {
        options.setVia(null);
        updateViews();
    }

    private void updateViews()
    {
        Place via = options.getVia();
        TextView textView = ViewFinder.findViewOfClass(TextView.class, this, R.id.via);
        textView.setText(via == null ? "" : via.getName());

        View removeViaButton = ViewFinder.findView(this, R.id.clear_via);
        removeViaButton.setVisibility(options.getVia() == null ? View.GONE : View.VISIBLE);

        // check_all is ticked exactly when no mode is disabled.
        boolean value = options.getDisabledTransportModes().size() == 0;
        CheckBox checkAll = ViewFinder.findViewOfClass(CheckBox.class, this, R.id.check_all);
        checkAll.setChecked(value);

        boolean checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.BUS);
        TransportModeCheckbox transportBus = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.bus);
        transportBus.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.TRAM);
        TransportModeCheckbox transportTram = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.tram);
        transportTram.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.METRO);
        TransportModeCheckbox transportMetro = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.metro);
        transportMetro.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.TROLLEY);
        TransportModeCheckbox transportTrolley = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.trolley);
        transportTrolley.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.TRAIN);
        TransportModeCheckbox transportTrain = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.train);
        transportTrain.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.BOAT);
        TransportModeCheckbox transportBoat = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.boat);
        transportBoat.setChecked(checked);

        checked = !options.getDisabledTransportModes().contains(SearchOptions.TransportMode.FUNICULAR);
        TransportModeCheckbox transportFunicular = ViewFinder.findViewOfClass(TransportModeCheckbox.class, this, R.id.funicular);
        transportFunicular.setChecked(checked);

        CheckBox onlyDirect = ViewFinder.findViewOfClass(CheckBox.class, this, R.id.only_direct);
        onlyDirect.setChecked(options.onlyDirect());

        CheckBox onlyAccessible = ViewFinder.findViewOfClass(CheckBox.class, this, R.id.only_accessible);
        onlyAccessible.setChecked(options.onlyAccessible());

        CheckBox onlyBabyCarriage = ViewFinder.findViewOfClass(CheckBox.class, this, R.id.only_baby_carriage);
        onlyBabyCarriage.setChecked(options.onlyBabyCarriage());

        CheckBox onlyBike = ViewFinder.findViewOfClass(CheckBox.class, this, R.id.only_bike);
        onlyBike.setChecked(options.onlyBike());
   }

    /**
     * Overriding finish makes back, toolbar and any other exit path set the result and save the
     * options.
     */
    @Override
    public void finish()
    {
        setResult(RESULT_OK, OptionsResultIntent.createResultIntent(options, this));
        SearchOptionsDao.get().save(options);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The qualified name is needed because the parameter shadows the static field of the same
        // name.
        if (requestCode == OptionsActivity.requestCode && resultCode == RESULT_OK)
        {
            options.setVia(AutocompleteActivity.ResultIntents.getResultPlace(intent).getPlace());
            updateViews();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        setupToolbar(getToolbar(), R.string.search_options);

        // A fresh launch reads the options from the intent; a recreated activity uses the copy
        // saved in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            options = OptionsIntent.getOptions(getIntent());
        }
        else
        {
            options = savedInstanceState.getParcelable("options");
        }

        updateViews();

        View clearViaButton = ViewFinder.findView(this, R.id.clear_via);
        clearViaButton.setOnClickListener(this::onClearViaClicked);

        setupFilterListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("options", options);
    }

    /**
     * Opens autocomplete for a via place with no other places given. onActivityResult stores the
     * returned place.
     */
    public void onViaClicked(View v)
    {
        Intent autocompleteIntent = AutocompleteActivity.LaunchIntents.createIntent(StartEndVia.VIA, null, null, null);
        startActivityForResult(autocompleteIntent, requestCode);
    }
}
