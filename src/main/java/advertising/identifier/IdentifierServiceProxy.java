/*
 * Client proxy that turns each AdvertisingIdService call into a binder transaction. Code 1 returns
 * the identifier string and code 2 returns the tracking flag, and each reply is read and then
 * recycled.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IdentifierServiceProxy extends AbstractIdentifierProxy implements AdvertisingIdService
{
  IdentifierServiceProxy(IBinder remote)
  {
    super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }

  @Override
  public final String getId() throws RemoteException
  {
    Parcel obtain = obtainRequestParcel();
    // transact recycles the request parcel, so from here the variable holds the reply.
    obtain = transact(1, obtain);
    String readString = obtain.readString();
    obtain.recycle();
    return readString;
  }

  @Override
  public final boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException
  {
    Parcel obtain = obtainRequestParcel();
    // Always sends true, whatever the argument is.
    ParcelHelper.writeBoolean(obtain, true);
    obtain = transact(2, obtain);
    boolean result = ParcelHelper.readBoolean(obtain);
    obtain.recycle();
    return result;
  }
}
