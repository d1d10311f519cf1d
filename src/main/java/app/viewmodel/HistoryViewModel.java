/*
 * Holds the search history for the UI as a list of rows that mixes day headers with entries.
 * Entries are read from HistoryDao on a background task and grouped by calendar day in the default
 * time zone. The grouped rows are then published through itemsData. Removing an item rebuilds the
 * rows from the remaining entries and deletes the chosen entry from the store.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data.HistoryDao;
import app.data.HistoryEntry;
import app.util.BackgroundTask;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HistoryViewModel extends androidx.lifecycle.ViewModel 
{
  /**
   * A header row has dateMillis set and entry null, and an entry row has entry set and dateMillis
   * null.
   */
  public static class HistoryRow
  {
    public final Long dateMillis;
    public final HistoryEntry entry;

    public HistoryRow(Long dateMillis, HistoryEntry entry) 
    {
      this.dateMillis = dateMillis;
      this.entry = entry;
    }
  }

  private MutableLiveData<List<HistoryRow>> itemsData = new MutableLiveData<>();

  public HistoryViewModel()
  {
    loadHistory();
  }
  
  // Inserts a date header row before the first entry of each day.
  private static List buildSections(List entries) 
  {
    List rows = new ArrayList();
    DateTime previousDate = null;

    // Example: two entries on one day followed by one on the next day give header, entry, entry,
    // header, entry. Each header carries the time of the first entry of its day. Only adjacent
    // entries are compared, so a day whose entries are not contiguous gets more than one header.
    for (HistoryEntry item : (List<HistoryEntry>)entries)
    {
      DateTime recordDate = DateTime.forInstant(item.getSearchTime(), TimeZone.getDefault());
      if (previousDate == null || !recordDate.isSameDayAs(previousDate))
      {
        rows.add(new HistoryRow(Long.valueOf(item.getSearchTime()), null));
        previousDate = recordDate;
      }
      rows.add(new HistoryRow(null, item));
    }
    return rows;
  }
  
  private static List loadItems() 
  {
    return HistoryDao.getInstance().getAll();
  }
  
  private void postItems(List entries)
  {
    itemsData.setValue(buildSections(entries));
  }
  
  private void loadHistory() 
  {
    new BackgroundTask()
        .setWork(() -> loadItems())
        .setOnSuccess(value -> postItems((List) value))
        .execute();
  }

  /**
   * Deletes all stored history first, so the reload publishes the list read back from the emptied
   * store.
   */
  public void refresh()
  {
    HistoryDao.getInstance().deleteAll();
    loadHistory();
  }

  /**
   * position indexes the rows in itemsData, headers included. Headers are dropped while copying
   * and rebuilt by buildSections, so a day left with no entries loses its header. Example: rows
   * [H, e1, e2] with position 1 publish [H', e2] and delete e1.
   */
  public void removeItem(int position)
  {
    List currentRows = (List) itemsData.getValue();
    ArrayList remaining = new ArrayList();
    for (int i = 0; i < currentRows.size(); ++i)
    {
      if (i != position && ((HistoryRow)currentRows.get(i)).entry != null)
      {
        remaining.add(((HistoryRow)currentRows.get(i)).entry);
      }
    }
    itemsData.setValue(buildSections(remaining));
    HistoryDao.getInstance().delete(((HistoryRow)currentRows.get(position)).entry);
  }

  public List<HistoryRow> getItems()
  {
    // Null until the first background load has posted a value.
    return (List) itemsData.getValue();
  }

  public LiveData<List<HistoryRow>> getItemsData()
  {
    return itemsData;
  }
}
