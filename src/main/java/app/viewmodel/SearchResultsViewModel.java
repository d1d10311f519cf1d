/*
 * Provides the list of favourite search options and lets one of them be toggled. reloadHistory
 * reads all favourites in a BackgroundTask and publishes their options in the same order.
 * repeatSearch toggles the option at a list position in the background and then reloads, so the
 * published list reflects the change.
 */
package app.viewmodel;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data.Favourite;
import app.data.FavouriteDao;
import app.util.BackgroundTask;
import app.util.LocationProvider;

import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsViewModel extends androidx.lifecycle.ViewModel
{
  private MutableLiveData<List<SearchOptions>> results = new MutableLiveData<>();

  private static List fetchSearchHistory()
  {
    return FavouriteDao.getInstance().getAll();
  }

  private void postResults(List history)
  {
    List options = new ArrayList();
    for (Favourite favourite : (List<Favourite>)history)
    {
      options.add(favourite.getOptions());
    }
    results.setValue(options);
  }

  /**
   * position indexes the last published list, so reloadHistory must have delivered a list first.
   * The toggle runs on the background task.
   */
  private Object runSearchAgain(int position)
  {
    FavouriteDao.getInstance().toggle((SearchOptions) ((List) results.getValue()).get(position));
    return null;
  }

  /**
   * Runs only after the toggle has finished, so the reload reads the updated favourites.
   */
  private void onSearchFinished(Object result)
  {
    reloadHistory();
  }

  public MutableLiveData<List<SearchOptions>> getResults()
  {
    return results;
  }

  /**
   * Passes through the shared location LiveData unchanged.
   */
  public LiveData<Location> getLiveStops()
  {
    return LocationProvider.getInstance().getLocationLiveData();
  }

  public void reloadHistory()
  {
    new BackgroundTask()
        .setWork(() -> fetchSearchHistory())
        .setOnSuccess(value -> postResults((List) value))
        .execute();
  }

  public void repeatSearch(int position)
  {
    new BackgroundTask()
        .setWork(() -> runSearchAgain(position))
        .setOnSuccess(result -> onSearchFinished(result))
        .execute();
  }
}
