/*
 * Exposes the offline mode, the timetable update mode and the list of downloaded timetables. Both
 * modes are read from AppSettings once, in the constructor. The setters update the LiveData first
 * and then persist or forward the choice. The timetable list mirrors TimetableManager's map: each
 * value the map emits is republished as a list of its values, and the constructor also starts
 * downloadRemoteIdAsync.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import app.search.MapPackage;
import app.search.TimetableManager;
import app.util.AppSettings;

import cz.dalretra.pubtran.domain.OfflineMode;
import cz.dalretra.pubtran.domain.TimetableUpdateMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsViewModel extends androidx.lifecycle.ViewModel
{
  private MutableLiveData timetableModeData = new MutableLiveData();
  private MutableLiveData offlineModeData = new MutableLiveData();
  private MediatorLiveData favoriteData = new MediatorLiveData();

  public SettingsViewModel() 
  {
    timetableModeData.setValue(TimetableUpdateMode.getById(AppSettings.timetableUpdateMode.get()));
    offlineModeData.setValue(OfflineMode.getById(AppSettings.offlineMode.get()));
    
    TimetableManager manager = TimetableManager.INSTANCE;
    
    // MediatorLiveData forwards changes from this source only while the mediator has active
    // observers.
    favoriteData.addSource(manager.getTimetablesLiveData(), value -> publishValues((Map) value));
    
    manager.downloadRemoteIdAsync();
  }
  
  private void publishValues(Map map) 
  {
    // The list follows the map's own iteration order.
    favoriteData.setValue(new ArrayList(map.values()));
  }
  
  public void downloadPid() 
  {
    // Always requests the update of the timetable keyed "pid", whatever is currently installed.
    TimetableManager.INSTANCE.requestTimetableUpdate("pid");
  }
  
  public LiveData<OfflineMode> getOfflineMode() 
  {
      return offlineModeData;
  }
  
  public LiveData<TimetableUpdateMode> getTimetableUpdateMode()
  {
    return timetableModeData;
  }

  public LiveData<List<MapPackage>> getFavorites()
  {
    return favoriteData;
  }
  
  public void removePid(String pid) 
  {
    TimetableManager.INSTANCE.removeTimetable(pid);
  }

  public void setOfflineMode(OfflineMode mode) 
  {
    offlineModeData.setValue(mode);
    // The setting is persisted by id, which is the value the constructor converts back with
    // getById.
    AppSettings.offlineMode.set(mode.getId());
  }

  public void setTimetableUpdateMode(TimetableUpdateMode mode)
  {
    timetableModeData.setValue(mode);
    // The choice is forwarded to TimetableManager rather than written to AppSettings here.
    TimetableManager.INSTANCE.setUpdateMode(mode);
  }
}
