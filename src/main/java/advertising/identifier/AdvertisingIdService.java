/*
 * Binder interface with two calls: one reads the identifier string and one reads the
 * limit-ad-tracking flag.
 */
package advertising.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface
{
  String getId() throws RemoteException;

  boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException;
}
