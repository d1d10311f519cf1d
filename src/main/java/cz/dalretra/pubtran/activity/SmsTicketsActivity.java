/*
 * Lists the SMS tickets of one town group for a fare, and opens a messaging app prefilled with the
 * ticket's number and text when one is tapped. The view model holds the groups, the selected town
 * index and the highlighted item; it is filled from the intent on first launch and from saved
 * state afterwards. A dropdown opens a picker of group titles. selectGroup stores a chosen index
 * and refreshes the label and the list, as does each change the view model emits.
 */
package cz.dalretra.pubtran.activity;

import app.ui.TownPickerDialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Fare;
import cz.dalretra.pubtran.domain.SmsTicket;
import cz.dalretra.pubtran.domain.SmsTicketGroup;

import app.util.IdGenerator;
import app.util.ViewFinder;

import app.viewmodel.SmsTicketsViewModel;

import java.util.ArrayList;

public class SmsTicketsActivity extends BaseActivity {

    public abstract static class SmsTicketIntents {
        public static Intent createIntent(Fare fare, Context context) {
            Intent i = new Intent(context, SmsTicketsActivity.class);
            i.putExtra("fareInfo", fare);
            return i;
        }

        public static Fare getFare(Intent intent) {
            return intent.getParcelableExtra("fareInfo");
        }
    }

    private SmsTicketsViewModel viewModel;

    private TicketAdapter adapter;

    /**
     * Generated once, when the class loads, and used as the picker dialog's fragment tag.
     */
    private static final String dialogTag = IdGenerator.nextValueString();

    private void onTicketsChanged(Void v) {
        updateSelection();
    }

    private void onTownDropdownClick(View v) {
        showGroupPicker();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        sendTicketSms(position);
    }

    /**
     * The position is an index into the selected town's ticket list, so a valid town must be
     * selected.
     */
    private void sendTicketSms(int ticket) {
        SmsTicket smsTicket = viewModel.getGroups()
            .get(viewModel.getSelectedTown())
            .tickets.get(ticket);

        Intent i = new Intent(Intent.ACTION_VIEW);
        // The sms: URI addresses the ticket's number, and the sms_body extra prefills the message;
        // the user still sends it.
        i.setData(Uri.parse("sms:" + smsTicket.phoneNumber));
        i.putExtra("sms_body", smsTicket.message);
        startActivity(i);
    }

    private void showGroupPicker() {
        ArrayList<SmsTicketGroup> groups = viewModel.getGroups();
        // Before any groups are loaded the dropdown does nothing.
        if (groups == null) {
            return;
        }

        // Titles keep the group order, so a picked index matches the index into getGroups().
        String[] menuItems = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            menuItems[i] = groups.get(i).title;
        }
        TownPickerDialog.newInstance(menuItems).show(getSupportFragmentManager(), dialogTag);
    }

    private void updateSelection() {
        TextView selectedTownLabel = ViewFinder.findViewOfClass(TextView.class, this, R.id.selected_town);
        // An index of -1 means no town is selected, which hides the label and empties its text.
        selectedTownLabel.setVisibility(viewModel.getSelectedTown() == -1 ? View.GONE : View.VISIBLE);
        selectedTownLabel.setText(viewModel.getSelectedTown() == -1 ? "" : viewModel.getGroups().get(viewModel.getSelectedTown()).title);
        adapter.notifyDataSetChanged();
    }

    public void selectGroup(int which) {
        viewModel.selectTown(which);
        updateSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(SmsTicketsViewModel.class);
        viewModel.getChanges().observe(this, v -> onTicketsChanged(v));

        if (savedInstanceState == null) {
            viewModel.handleIntent(getIntent());
        } else {
            viewModel.restoreState(savedInstanceState);
        }

        setContentView(R.layout.activity_sms_ticket);

        setupToolbar(getToolbar(), R.string.tickets);

        ViewFinder.findView(this, R.id.town_dropdown).setOnClickListener((v) -> { onTownDropdownClick(v); });

        // The adapter must exist before updateSelection runs, because that method notifies it.
        adapter = new TicketAdapter();

        ListView list = ViewFinder.findView(this, R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((l, v, p, i) -> { onItemClicked(l, v, p, i); });

        // Fills the label and the list for the state just loaded or restored.
        updateSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }

    private class TicketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until groups are loaded, and after that the selected group's ticket count.
            // Once groups exist the selected index must be valid here, since -1 would throw.
            return viewModel.getGroups() == null ? 0 : viewModel.getGroups().get(viewModel.getSelectedTown()).tickets.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads tickets straight from the view model, so no item object is handed out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.sms_ticket_item, parent, false);
            }

            if (viewModel.getHighlightedItem() == position) {
                convertView.setBackgroundColor(getResources().getColor(R.color.sms_highlight));
            } else {
                // Reset to transparent because a recycled row may still carry the highlight colour
                // from another position.
                convertView.setBackgroundColor(0);
            }

            SmsTicket item = viewModel.getGroups().get(viewModel.getSelectedTown()).tickets.get(position);
            // Tickets without their own description fall back to the group's description.
            String description = item.description.equals("") ?
                viewModel.getGroups().get(viewModel.getSelectedTown()).description :
                item.description;

            TextView title = ViewFinder.findViewOfClass(TextView.class, convertView, R.id.title);
            title.setText(item.title);

            TextView desc = ViewFinder.findViewOfClass(TextView.class, convertView, R.id.description);
            desc.setText(description);

            TextView priceView = ViewFinder.findViewOfClass(TextView.class, convertView, R.id.price);
            // The price is shown in Czech crowns, with the "Kč" suffix.
            priceView.setText(item.priceCzk + " Kč");

            return convertView;
        }
    }

}
