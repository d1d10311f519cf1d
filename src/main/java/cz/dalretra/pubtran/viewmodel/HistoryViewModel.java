/*
 * Loads the trimmed search history from HistoryDao on a background task and flattens it into a
 * display list. A date header item is inserted before each entry that falls on a different
 * calendar day from the one before it. The constructor starts the first load, so observers of
 * historyItemsLiveData receive the list once that task finishes. historyItems returns null until
 * then.
 */
package cz.dalretra.pubtran.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.db.HistoryDao;
import cz.dalretra.pubtran.db.HistoryEntry;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HistoryViewModel extends ViewModel {

    /**
     * An item is either a day header, holding a search time and a null entry, or a row, holding an
     * entry and a null time.
     */
    public static class HistoryItem {

        public final Long time;
        public final HistoryEntry historyEntry;

        public HistoryItem(Long time, HistoryEntry historyEntry) {
            this.time = time;
            this.historyEntry = historyEntry;
        }
    }

    private MutableLiveData<List<HistoryItem>> historyItemsLiveData = new MutableLiveData<>();

    public HistoryViewModel() {
        loadHistory();
    }

    public LiveData<List<HistoryItem>> historyItemsLiveData() {
        return historyItemsLiveData;
    }

    public List<HistoryItem> historyItems() {
        return historyItemsLiveData.getValue();
    }

    private void loadHistory() {
        new AsyncTaskBuilder<List<HistoryEntry>>()
            .doInBackground(() -> HistoryDao.get().getAllTrimmed())
            .onSuccess(historyEntries -> historyItemsLiveData.setValue(convertHistoryEntries(historyEntries)))
            .execute();
    }

    public void deleteHistory() {
        // The delete runs synchronously on the calling thread before the reload task starts, so
        // the reload reads the emptied table.
        HistoryDao.get().deleteAll();
        loadHistory();
    }


    private static List<HistoryItem> convertHistoryEntries(List<HistoryEntry> historyEntries) {
        List<HistoryItem> historyItems = new ArrayList<>();
        DateTime prevDate = null;
        for (HistoryEntry e : historyEntries) {
            // Days are compared in the device's default time zone, so entries near midnight are
            // grouped by local date.
            DateTime currentDate = DateTime.forInstant(e.getSearchTime(), TimeZone.getDefault());
            // Example: entries at 09:00 and 18:00 on one day and at 10:00 the next day give
            // header, row, row, header, row. Each header carries the time of the first entry of
            // its day.
            if (prevDate == null || !currentDate.isSameDayAs(prevDate)) {
                historyItems.add(new HistoryItem(e.getSearchTime(), null));
                prevDate = currentDate;
            }
            historyItems.add(new HistoryItem(null, e));
        }
        return historyItems;
    }
}
