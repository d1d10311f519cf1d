/*
 * Keeps the user's favourite search options and publishes them through a LiveData, with every
 * FavouritesDao call running on a background task and results applied in the success callback.
 * toggle needs a list to be published already, because it resolves the position against the
 * current LiveData value. It then chains into reload, so the published list reflects the change.
 */
package cz.dalretra.pubtran.viewmodel;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.db.FavouriteEntry;
import cz.dalretra.pubtran.db.FavouritesDao;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.LocationTool;

import java.util.ArrayList;
import java.util.List;

public class FavouriteViewModel extends ViewModel {

    private MutableLiveData<List<SearchOptions>> favouritesLiveData = new MutableLiveData<>();

    public MutableLiveData<List<SearchOptions>> getFavourites() {
        return favouritesLiveData;
    }

    public LiveData<Location> getLocation() {
        return LocationTool.get().locationLiveData();
    }

    public void toggle(int position) {
        new AsyncTaskBuilder<Void>()
                .doInBackground(() -> {
                    // The entry is looked up when the background work runs, not when toggle is
                    // called, so position indexes whatever list is published at that moment.
                    FavouritesDao.get().toggle(favouritesLiveData.getValue().get(position));
                    return null;
                })
                .onSuccess(o -> reload())
                .execute();
    }

    public void reload() {
        new AsyncTaskBuilder<List<FavouriteEntry>>()
                .doInBackground(() -> FavouritesDao.get().getAll())
                .onSuccess(favouriteEntries -> {
                    List<SearchOptions> favourites = new ArrayList<>();
                    for (FavouriteEntry entry : favouriteEntries) {
                        favourites.add(entry.getOptions());
                    }
                    // Each FavouriteEntry is reduced to its SearchOptions in the DAO's order, so
                    // list positions match those of getAll.
                    favouritesLiveData.setValue(favourites);
                })
                .execute();
    }

}
