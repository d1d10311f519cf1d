/*
 * Shows a searchable list of town names passed in as arguments. Typing filters the list by
 * normalized prefix, and tapping a row reports that town's index in the original array to the
 * hosting SmsTicketsActivity, then closes. The visible rows are a list of indices into items:
 * filter rebuilds it and TownAdapter renders from it. items must be read in onCreate before
 * onCreateDialog calls filter("") to show every town. The host must be SmsTicketsActivity, or the
 * cast in selectItem fails.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.SmsTicketsActivity;
import cz.dalretra.pubtran.autocomplete.Normalize;

import app.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * An easy searchable picker for towns.
 * Used on {@link SmsTicketsActivity}.
 */
public class TownPickerDialog extends DialogFragment {

    /**
     * Raw list of Integer indices into items, kept in ascending order because filter scans items
     * in order.
     */
    private List filteredIndices = new ArrayList();
    /**
     * Filled from the arguments in onCreate; filter casts each element back to String.
     */
    private CharSequence[] items;

    /**
     * One adapter for the fragment's life, attached to the list in onCreateDialog and notified by
     * filter.
     */
    private TownAdapter adapter = new TownAdapter();

    private class TownAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is the number of current matches, not the size of items.
            return filteredIndices.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are rendered straight from filteredIndices in getView, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; the item_town root must be a TextView for the
            // cast below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_town, parent, false);
            }

            ((TextView) convertView).setText(items[(Integer) filteredIndices.get(position)]);

            return convertView;
        }
    }

    /**
     * The String array is stored as a CharSequence array under the key read in onCreate; dialogs
     * should be created here so that the key is present.
     */
    public static TownPickerDialog newInstance(String[] items) {
        Bundle args = new Bundle();
        args.putCharSequenceArray("items", items);

        TownPickerDialog dialog = new TownPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Keeps only the items whose normalized form starts with the normalized query, and updates the list.
     */
    private void filter(String query) {
        // Both sides are normalized first, so matching ignores whatever Normalize strips. It
        // is a prefix match only.
        String normalizedQuery = Normalize.normalize(query);

        // The list is rebuilt from scratch on each call. An empty query matches every item, since
        // every string starts with "".
        filteredIndices.clear();

        for (int i = 0; i < items.length; i++) {
            String normalized = Normalize.normalize((String) items[i]);
            if (normalized.startsWith(normalizedQuery)) {
                filteredIndices.add(i);
            }
        }

        // Without this call the ListView would keep showing the old row count.
        adapter.notifyDataSetChanged();
    }

    /**
     * Communicates the town picking back to {@link SmsTicketsActivity}
     *
     * @param filteredIndex position in {@code filteredIndices}, not in {@code items}
     */
    private void selectItem(int filteredIndex) {
        ((SmsTicketsActivity) getActivity()).selectGroup((Integer) filteredIndices.get(filteredIndex));
        // Closes only after the activity has received the selection.
        dismiss();
    }

    //---------------------------------------------------------------------------------------
    // lifecycle
    //---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Items come only from the arguments, so newInstance must have set them.
        items = getArguments().getCharSequenceArray("items");
    }

    @Override
    public void onResume() {
        super.onResume();
        // make soft input accessible
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @SuppressLint("InflateParams") // dialog frame does not offer any parent for dialog layout
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_town_picker, null);

        // Refilters after every edit to the input.
        ViewFinder.findViewOfClass(EditText.class, dialogContent, R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });

        ListView listView = (ListView) ViewFinder.findView(dialogContent, R.id.list);
        listView.setAdapter(adapter);
        // The click position is a row in the filtered list; selectItem maps it to the index in
        // items.
        listView.setOnItemClickListener(this::onItemClick);

        // The initial empty query fills the list with every town before the dialog appears.
        filter("");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Vyberte město");
        builder.setView(dialogContent);

        return builder.create();
    }

    //---------------------------------------------------------------------------------------
    // events
    //---------------------------------------------------------------------------------------

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        selectItem(position);
    }
}
