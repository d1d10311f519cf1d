/*
 * Keeps the SMS ticket groups, the selected group index and the highlighted ticket index for a
 * ticket screen. Data first comes from a private cache file and then from a background GetTickets
 * fetch that also rewrites the cache. Each arrival goes through onTicketGroupsLoaded, which sorts
 * the groups, picks the selected group and fires dataUpdatedEvent. Only the first of
 * initializeFromState or initializeFromIntent takes effect. A group the user selects is stored by
 * title in preferences and reselected on later loads.
 */
package cz.dalretra.pubtran.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.activity.SmsTicketsActivity;
import cz.dalretra.pubtran.domain.FareInfo;
import cz.dalretra.pubtran.domain.SmsTicket;
import cz.dalretra.pubtran.domain.SmsTicketGroup;
import cz.dalretra.pubtran.task.GetTickets;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.LiveEvent;
import cz.dalretra.pubtran.utils.LocationTool;
import cz.dalretra.pubtran.utils.ParcelableSerializer;
import cz.dalretra.pubtran.utils.Preferences;
import cz.dalretra.pubtran.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class SmsTicketsViewModel extends ViewModel {

	private boolean initialized;
	/**
	 * Index into the sorted ticketGroups; -1 means none chosen yet.
	 */
	private int selectedTown;
	/**
	 * Index into the selected group's tickets; -1 means no highlight.
	 */
	private int highlightedItem;
	private ArrayList<SmsTicketGroup> ticketGroups;
	private LiveEvent<Void> dataUpdatedEvent = new LiveEvent<>();
	/**
	 * Taken only from the launch intent; when it matches a ticket it sets the selection on every
	 * load.
	 */
	private FareInfo highlightedFareInfo;

	private static final String CACHE_FILE_NAME = "ticket_groups";

	public SmsTicketsViewModel() {
		initialized = false;
		selectedTown = -1;
		highlightedItem = -1;
	}

	public void initializeFromState(Bundle savedState) {
		if (initialized) {
			return;
		}
		initialized = true;

		highlightedItem = savedState.getInt("highlightedItem");
		selectedTown = savedState.getInt("selectedTown");
		// If the Bundle holds no list, data is loaded as on a first start; highlightedFareInfo is
		// not restored.
		ticketGroups = savedState.getParcelableArrayList("ticketGroups");

		if (ticketGroups == null) {
			loadData();
		}
	}

	public void initializeFromIntent(Intent intent) {
		if (initialized) {
			return;
		}
		initialized = true;

		highlightedFareInfo = SmsTicketsActivity.LaunchIntent.getFareInfo(intent);
		loadData();
	}

	private void loadData() {
		// The cached list is shown at once; it is null when the file is missing or unreadable, and
		// onTicketGroupsLoaded ignores null.
		onTicketGroupsLoaded(getTicketFromCache(App.get()));

		new AsyncTaskBuilder<ArrayList<SmsTicketGroup>>()
				.doInBackground(() -> new GetTickets().hackDoInBackground())
				.onSuccess(result -> {
					saveTicketsToCache(App.get(), result);
					onTicketGroupsLoaded(result);
				})
				.onFailure(e -> {
				})
				.execute();
	}

	private void onTicketGroupsLoaded(ArrayList<SmsTicketGroup> result) {
		if (result == null) {
			return;
		}
		// The title of the current selection is kept so the same group is found again after the
		// new list is sorted.
		String previousTitle = null;
		if (ticketGroups != null && selectedTown >= 0 && selectedTown < ticketGroups.size()) {
			previousTitle = ticketGroups.get(selectedTown).title;
		}
		ticketGroups = result;

		Collator collator = Collator.getInstance(Locale.getDefault());
		// PRIMARY strength compares base letters only, so case and accents do not change the
		// order.
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(ticketGroups, (g1, g2) -> collator.compare(g1.title, g2.title));

		if (previousTitle != null) {
			selectedTown = findTownByName(ticketGroups, previousTitle);
		}

		Location currentLocation = LocationTool.get().lastLocation();

		// Fallback order: saved preference title, then nearest to the last known location, then
		// nearest to a fixed coordinate pair.
		if (selectedTown == -1) {
			selectedTown = findTownByName(ticketGroups, Preferences.getString("SMS_TOWN"));
		}
		if (selectedTown == -1 && currentLocation != null) {
			selectedTown = findNearestTown(ticketGroups, currentLocation.getLatitude(), currentLocation.getLongitude());
		}
		if (selectedTown == -1) {
			// findNearestTown never returns -1, so a selection is always set here.
			selectedTown = findNearestTown(ticketGroups, 50.1, 14.4);
		}

		// A ticket matching the launch fare overrides the town picked above.
		if (highlightedFareInfo != null) {
			int[] ticketPosition = findTicket(ticketGroups, highlightedFareInfo);
			if (ticketPosition != null) {
				selectedTown = ticketPosition[0];
				highlightedItem = ticketPosition[1];
			}
		}

		dataUpdatedEvent.setValue(null);
	}

	public void selectTown(int position) {
		selectedTown = position;
		// Picking a town clears the highlight and stores the group title for future loads.
		highlightedItem = -1;
		Preferences.setString("SMS_TOWN", ticketGroups.get(selectedTown).title);
	}

	public void saveState(Bundle outState) {
		outState.putInt("highlightedItem", highlightedItem);
		outState.putInt("selectedTown", selectedTown);
		outState.putParcelableArrayList("ticketGroups", ticketGroups);
	}

	public ArrayList<SmsTicketGroup> getTicketGroups() {
		return ticketGroups;
	}

	public int getSelectedTown() {
		return selectedTown;
	}

	public int getHighlightedItem() {
		return highlightedItem;
	}

	public LiveData<Void> getDataUpdatedEvent() {
		return dataUpdatedEvent;
	}

	private static int findTownByName(List<SmsTicketGroup> data, String town) {
		for (int i = 0; i < data.size(); i++) {
			// Exact, case-sensitive match on title; a null name matches nothing and gives -1.
			if (data.get(i).title.equals(town)) {
				return i;
			}
		}

		return -1;
	}

	private static int findNearestTown(List<SmsTicketGroup> data, double lat, double lon) {
		int nearestIndex = 0;
		double nearestDistance = Double.POSITIVE_INFINITY;

		for (int i = 0; i < data.size(); i++) {
			SmsTicketGroup group = data.get(i);
			double distance = Utils.distance(lat, lon, group.lat, group.lon);
			// Strict less-than keeps the earlier index on equal distances; an empty list gives 0.
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearestIndex = i;
			}
		}

		return nearestIndex;
	}

	private static int[] findTicket(List<SmsTicketGroup> data, FareInfo ticket) {
		for (int i = 0; i < data.size(); i++) {
			SmsTicketGroup group = data.get(i);
			for (int j = 0; j < group.tickets.size(); j++) {
				SmsTicket t = group.tickets.get(j);
				// Both phone number and message must match; the first match returns {group index,
				// ticket index}.
				if (t.phoneNumber.equals(ticket.smsPhone) && t.message.equals(ticket.smsMessage)) {
					return new int[] {i, j};
				}
			}
		}

		return null;
	}

	private static ArrayList<SmsTicketGroup> getTicketFromCache(Context context) {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(context.openFileInput(CACHE_FILE_NAME));

			// Reads the whole file; any IOException returns null.
			byte[] bytes = IOUtils.toByteArray(bis);
			return ParcelableSerializer.deserializeList(bytes, SmsTicketGroup.CREATOR);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}

	private static void saveTicketsToCache(Context context, ArrayList<SmsTicketGroup> tickets) {
		BufferedOutputStream bos = null;
		// The list is serialized before the file is opened; MODE_PRIVATE replaces the old
		// contents, and write errors are only printed.
		byte[] bytes = ParcelableSerializer.serializeList(tickets);

		try {
			FileOutputStream fos = context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bos);
		}
	}
}
