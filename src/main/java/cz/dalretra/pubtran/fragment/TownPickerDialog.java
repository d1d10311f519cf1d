/*
 * Shows a dialog that picks one string from an array given in the arguments and narrows the list
 * as the user types, matching each normalized item against the normalized filter as a prefix.
 * filteredItems holds indices into items in their original order; the adapter draws items at those
 * indices, and a tap turns the list position back into the original index. That index goes to the
 * hosting activity, which must be SmsTicketsActivity, and the dialog then closes.
 */
package cz.dalretra.pubtran.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.SmsTicketsActivity;
import cz.dalretra.pubtran.autocomplete.Normalize;
import cz.dalretra.pubtran.utils.Find;

import java.util.ArrayList;
import java.util.List;

public class TownPickerDialog extends DialogFragment {
    /**
     * Read from the arguments in each onCreate, so the list survives recreation of the dialog.
     */
    private CharSequence[] items;
    /**
     * Indices into items for the rows shown now; the adapter and onItemSelected both read it, so
     * it must change only together with notifyDataSetChanged.
     */
    private List<Integer> filteredItems = new ArrayList<>();
    private TownsAdapter adapter = new TownsAdapter();

    /**
     * Only Strings are stored, which the String cast in onFilterChanged relies on.
     */
    public static TownPickerDialog newInstance(String[] items) {
        Bundle arguments = new Bundle();
        arguments.putCharSequenceArray("items", items);

        TownPickerDialog fragment = new TownPickerDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = getArguments().getCharSequenceArray("items");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_town_picker, null);

        ((EditText) Find.find(EditText.class, contentView, R.id.input)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onFilterChanged(s.toString());
            }
        });

        ListView listView = (ListView) Find.find(contentView, R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(position));

        // Fills the list before the first keystroke.
        onFilterChanged("");

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Vyberte město");
        dialog.setView(contentView);
        return dialog.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With SOFT_INPUT_ADJUST_RESIZE the window shrinks to make room for the keyboard, so the
        // list stays visible above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Rebuilds the whole index list on each text change by walking every item. If the normalized
     * items are "ab", "cd" and "abc" and the normalized filter is "ab", filteredItems becomes [0,
     * 2].
     */
    private void onFilterChanged(String filter) {
        String normalizedFilter = Normalize.normalize(filter);
        filteredItems.clear();

        for (int i = 0; i < items.length; i++) {
            String item = (String) items[i];
            String normalizedItem = Normalize.normalize(item);
            if (normalizedItem.startsWith(normalizedFilter)) {
                filteredItems.add(i);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void onItemSelected(int index) {
        ((SmsTicketsActivity) getActivity()).onTownSelected(filteredItems.get(index));
        dismiss();
    }

    private class TownsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position in the filtered list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when possible, and the cast below requires the root of item_town to
            // be a TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_town, parent, false);
            }

            ((TextView) convertView).setText(items[filteredItems.get(position)]);

            return convertView;
        }
    }
}
