package cz.telsavan.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Date section list adapter is an extension of SectionListAdapter, that allows easier sorting and
 * grouping items by date. Implement DateSectionItemInterface and use {@link #addItem(cz.telsavan.widget.DateSectionListAdapter.DateSectionItemInterface)},
 * {@link #removeItem(cz.telsavan.widget.DateSectionListAdapter.DateSectionItemInterface)} or {@link #remove(cz.telsavan.widget.DateSectionListAdapter.DateSectionItemInterface)}
 * to add and remove objects.
 *
 */
public abstract class DateSectionListAdapter extends SectionListAdapter {
	/**
	 * Maps each caller item to the wrapper added to the list, so remove(item) can find that exact
	 * row. Emptied on every rebuild.
	 */
	private HashMap<DateSectionItemInterface, DateSectionItem> mDateItems = new HashMap<>();
	/**
	 * Source for every rebuild. Bulk changes clear the displayed rows and re-add everything from
	 * here.
	 */
	private ArrayList<DateSectionItemInterface> mOriginalItems = new ArrayList<>();
	/**
	 * Date of the last header inserted. Null means the next item always opens a new section.
	 */
	private Date mLastDate;
	private boolean mHeadersEnabled = true;
	private boolean mSortByDateEnabled = true;

	/**
	 * {@inheritDoc}
	 */
	public DateSectionListAdapter(Context context) {
		super(context);
	}

	/**
	 * @return header view, that can be customized for the date
	 */
	public abstract View getDateHeaderView(Date date, int position, View convertView);

	/**
	 * Generate view for header items that are not DateHeaderItem
	 */
	public abstract View getCustomHeaderView(int position, SectionListItem item, View convertView);

	/**
	 * Generate view used for the date item 
	 */
	public abstract View getDateItemView(int position, DateSectionItemInterface item, View convertView);

	/**
	 * DO NOT CHANGE
	 * 
	 * Get the header view. Generate and return {@link #getDateHeaderView(Date, int, View)} when
	 * DateHeaderItem is passed in, {@link #getCustomHeaderView(int, SectionListItem, View)} otherwise.
	 */
	@Override
	public final View getHeaderView(int position, SectionListItem item, View convertView) {
		if (item instanceof DateHeaderItem) {
			return getDateHeaderView(((DateHeaderItem)item).date, position, convertView);
		} else {
			return getCustomHeaderView(position, item, convertView);
		}
	}

	/**
	 * DO NOT CHANGE
	 * 
	 * Get the item view. Generate and return {@link #getDateItemView(int, DateSectionItemInterface, View)}
	 * for the wrapped DateSectionItem.
	 */
	@Override
	public final View getItemView(int position, SectionListItem item, View convertView) {
		// Every non-header row is assumed to be a DateSectionItem, as addItem inserts.
		return getDateItemView(position, ((DateSectionItem)item).item,
				convertView);
	}

	/**
	 * Add the items to the original items of the adapter and rebuild the list.
	 * 
	 * @param items items to be added
	 */
	public void addItems(List<? extends DateSectionItemInterface> items) {
		// The whole list is rebuilt rather than appended to, because a header is only emitted when
		// the day differs from the previous header's day.
		internalClear();
		mOriginalItems.addAll(items);
		if (mSortByDateEnabled) {
			// Sorted newest first so items of one day are adjacent. With sorting off, caller order
			// decides, and a day that reappears later gets a second header.
			Collections.sort(mOriginalItems, new DateComparator());
		}
		for (DateSectionItemInterface i : mOriginalItems) {
			addItem(i);
		}
	}

	/**
	 * Remove the given items from the adapter.
	 * 
	 * @param removeItems items to be removed
	 */
	public void removeItems(List<? extends DateSectionItemInterface> removeItems) {
		internalClear();
		// Sorting is not applied again here, so the remaining items keep their current order.
		mOriginalItems.removeAll(removeItems);
		for (DateSectionItemInterface i : mOriginalItems) {
			addItem(i);
		}
	}

	/**
	 * Removes the specified item.
	 * 
	 * @param item item to be removed
	 */
	public void removeItem(DateSectionItemInterface item) {
		internalClear();
		mOriginalItems.remove(item);
		for (DateSectionItemInterface i : mOriginalItems) {
			addItem(i);
		}
	}

	/**
	 * Add a single item to the adapter. <br/><br/>
	 * When date headers are enabled, a DateHeaderItem is inserted before the item if its day
	 * differs from the day of the previously added header.
	 * 
	 * @param item item to be added
	 */
	public void addItem(DateSectionItemInterface item) {
		Date date = item.getDate();
		// With headers disabled, mLastDate is not updated, so turning headers back on takes effect
		// from the next item.
		if (mHeadersEnabled && (mLastDate == null || !isSameDay(mLastDate, date))) {
			insertSectionHeader(new DateHeaderItem(date));
			mLastDate = date;
		}
		DateSectionItem i = new DateSectionItem(item);
		insertSectionItem(i);
		// Adding the same item twice leaves two rows, but only the later wrapper stays reachable
		// through this map.
		mDateItems.put(item, i);
	}

	/** Removes the item from the displayed list only, the original items are kept.
	 * To remove it from the original items as well use {@link #removeItem(DateSectionItemInterface)}.
	 * 
	 * @param item item to be removed
	 */
	public void remove(DateSectionItemInterface item) {
		DateSectionItem remove = mDateItems.get(item);
		if (remove != null) {
			// Only the row goes. Its header stays even if the section is now empty, and the next
			// rebuild restores the row from mOriginalItems.
			remove(remove);
			mDateItems.remove(item);
		}
	}

	@Override
	public void clear() {
		internalClear();
		mOriginalItems.clear();
	}

	/**
	 * Clear everything except a copy of items
	 */
	private void internalClear() {
		super.clear();
		mLastDate = null;
		mDateItems.clear();
	}

	/**
	 * Get the date item at the position, or null when the position holds a header
	 */
	public DateSectionItemInterface getDateItem(int position) {
		SectionListItem item = getItem(position);
		// A header position returns null.
		if (!item.isSectionHeader()) {
			return ((DateSectionItem)item).item;
		}
		return null;
	}

	/**
	 * Item interface to use with DateSectionListAdapter
	 */
	public static interface DateSectionItemInterface {
		public Date getDate();
	}

	/** Same day */
	public static boolean isSameDay(Date d1, Date d2) {
		// The deprecated getters read fields in the default time zone, so this compares local
		// calendar days.
		return d1.getDate() == d2.getDate() && d1.getMonth() == d2.getMonth() && d1.getYear() == d2.getYear();
	}

	/** d2 is one day earlier than d1 within the same month
	 *  @param d1 today date
	 *  @param d2 yesterday date
	 */
	public static boolean isYesterday(Date d1, Date d2) {
		return d1.getDate() == d2.getDate()+1 && d1.getMonth() == d2.getMonth() && d1.getYear() == d2.getYear();
	}
	
	/** d2 is two days earlier than d1 within the same month
	 * @param d1 today date
	 * @param d2 day before yesterday date
	 */
	public static boolean isDayBeforeYesterday(Date d1, Date d2) {
		return d1.getDate() == d2.getDate()+2 && d1.getMonth() == d2.getMonth() && d1.getYear() == d2.getYear();
	}
	
	/** Difference of days between two different dates
	 * @param today today date
	 * @param date todays or earlier date
	 */
	public static int differenceInDays(Date today, Date date) {
		// Both dates are cut to local midnight before subtracting. For example, the 5th at 10:00
		// and the 3rd at 23:00 give 2. A later date gives a negative result.
		Date a = new Date(today.getYear(), today.getMonth(), today.getDate());
		Date b = new Date(date.getYear(), date.getMonth(), date.getDate());
		return (int) Math.round((a.getTime() - b.getTime()) / (1000.0 * 60 * 60 * 24));
	}

	/** Returns whether the item at the position is selected */
	public boolean isSelected(int position) {
		SectionListItem item = getItem(position);
		if (item instanceof Selectable) {
			return ((Selectable)item).isSelected();
		}
		return false;
	}
	
	/** Enable/disable date headers */
	public void enableDateHeaders(boolean enabled) {
		mHeadersEnabled = enabled;
	}

	/** Enable/disable sorting the items given to adapter (false causes higher performance) */
	public void enableSortByDate(boolean enabled) {
		mSortByDateEnabled = enabled;
	}
	
	public boolean isSortByDateEnabled() {
		return mSortByDateEnabled;
	}

	/** Returns typed original items */
	public List<? extends DateSectionItemInterface> getOriginalItems() {
		// The internal list itself is returned, not a copy, so removals through it affect the next
		// rebuild.
		return mOriginalItems;
	}

	/** item holding header item */
	public static class DateHeaderItem implements SectionListItem {
		public final Date date;
		public DateHeaderItem(Date date) {
			this.date = date;
		}
		@Override
		public boolean isSectionHeader() {
			return true;
		}

	}

	/** item holding date item */
	public static class DateSectionItem implements SectionListItem, Selectable {
		public final DateSectionItemInterface item;
		private boolean mSelected = false;

		public DateSectionItem(DateSectionItemInterface item) {
			this.item = item;
		}

		@Override
		public boolean isSectionHeader() {
			return false;
		}

		@Override
		public boolean isSelected() {
			return mSelected;
		}

		@Override
		public void setSelected(boolean selected) {
			mSelected = selected;
		}
	}

	/** Date comparator that sorts dates from newest to oldest */
	public static class DateComparator implements Comparator<DateSectionItemInterface> {
		@Override
		public int compare(DateSectionItemInterface lhs, DateSectionItemInterface rhs) {
			// The arguments are swapped to get descending order.
			return rhs.getDate().compareTo(lhs.getDate());
		}
	}

}
