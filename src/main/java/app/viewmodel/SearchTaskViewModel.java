/*
 * Sends a report in the background for a search and publishes true on success or false on failure.
 * Only the most recently started request can publish a result.
 */
package app.viewmodel;

import android.os.AsyncTask;

import app.exceptions.BugReportTask;
import app.util.BackgroundTask;
import app.util.SingleEventLiveData;

import cz.dalretra.pubtran.domain.SearchOptions;

public class SearchTaskViewModel extends androidx.lifecycle.ViewModel
{
  /**
   * Cleared when a request completes or is cancelled.
   */
  private AsyncTask searchTask;
  private int searchGeneration;
  private SingleEventLiveData searchResult = new SingleEventLiveData();

  private static Void doSearch(String origin, String destination, String viewType, SearchOptions options) throws Exception
  {
    new BugReportTask(null, origin, destination, viewType, options).sendReport();
    return null;
  }

  private void onSearchSuccess(Void result)
  {
    searchTask = null;
    searchResult.setValue(Boolean.TRUE);
  }

  private void onSearchFailure(Exception error)
  {
    searchTask = null;
    searchResult.setValue(Boolean.FALSE);
  }

  public void cancelSearch()
  {
    if (searchTask == null)
    {
      return;
    }
    // cancel(true) allows the running task to be interrupted; clearing the field makes a second
    // call do nothing.
    searchTask.cancel(true);
    searchTask = null;
  }

  public SingleEventLiveData getSearchResult()
  {
    return searchResult;
  }

  public void startSearch(String origin, String destination, String viewType, SearchOptions options)
  {
    // Each start increments and captures searchGeneration, and callbacks from an older start find
    // their value unequal and are dropped. Example: starts 1 and 2 overlap; when 1 finishes, 1 !=
    // 2, so nothing is posted.
    final int generation = ++searchGeneration;
    searchTask = new BackgroundTask()
        .setWork(() -> doSearch(origin, destination, viewType, options))
        .setOnSuccess(value -> { if (generation == searchGeneration) onSearchSuccess((Void) value); })
        .setOnError(value -> { if (generation == searchGeneration) onSearchFailure((Exception) value); })
        .execute();
  }
}
