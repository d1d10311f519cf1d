/*
 * Loads the map geometry of one ride and tracks how the load is going. initialize takes the ride
 * from saved state or from the argument, and requestGeometry then fetches it in a BackgroundTask.
 * On success both geometries are stored on the ride object itself. In both outcomes loadState is
 * set before the geometryData event, so observers read the final state.
 */
package app.viewmodel;

import android.os.Bundle;

import app.exceptions.TripGeometry;
import app.util.BackgroundTask;
import app.util.LoadState;
import app.util.SingleEventLiveData;

import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGeom;

import java.io.IOException;

public class RideGeometryViewModel extends androidx.lifecycle.ViewModel
{
  /**
   * Limits initialize to one run per ViewModel, so a second call keeps the current ride and its
   * load.
   */
  private boolean loaded;
  private JourneyPartRide ride;
  private LoadState loadState;
  private SingleEventLiveData geometryData = new SingleEventLiveData();

  private RideGeom loadGeometry() throws IOException 
  {
    return TripGeometry.fetchTripGeometry(ride.partDescription);
  }
  
  private void onGeometryLoaded(RideGeom result) 
  {
    loadState = LoadState.DEFAULT;
    ride.setGeometry(result.getGeom());
    ride.fullGeometry = result.getFullGeom();
    geometryData.setValue(null);
  }
  
  private void onGeometryError(Exception error)
  {
    loadState = LoadState.ERROR;
    geometryData.setValue(null);
  }

  private void requestGeometry()
  {
    // LOADING stays in place until one of the two callbacks replaces it.
    loadState = LoadState.LOADING;
    
    new BackgroundTask()
        .setWork(() -> loadGeometry())
        .setOnSuccess(value -> onGeometryLoaded((RideGeom) value))
        .setOnError((value)-> onGeometryError((Exception)value))
        .execute();
  }
  
  public LoadState getLoadState() 
  {
    return loadState;
  }
  
  public JourneyPartRide getRide() 
  {
    return ride;
  }
  
  public SingleEventLiveData getGeometryData() 
  {
    return geometryData;
  }
  
  public void initialize(Bundle savedState, JourneyPartRide initialRide)
  {
    if (loaded)
    {
      return;
    }
    
    loaded = true;
    if (savedState == null)
    {
      ride = initialRide;
    }
    else
    {
      // The saved ride replaces initialRide, and the geometry is requested again even in this
      // case.
      ride = savedState.getParcelable("ride");
    }
    
    requestGeometry();
  }
  
  public void saveState(Bundle outState) 
  {
    // Stored under the same key that initialize reads back.
    outState.putParcelable("ride", ride);
  }
}
