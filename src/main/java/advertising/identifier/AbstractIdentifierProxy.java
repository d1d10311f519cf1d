/*
 * Base class for client-side binder proxies to the advertising identifier service. A subclass
 * takes a request parcel from obtainRequestParcel, which already holds the interface token, and
 * writes its arguments. It then passes the parcel to transact, which sends it, rethrows any
 * exception the service reported, and returns the reply for the subclass to read and recycle.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractIdentifierProxy implements IInterface
{
  private final IBinder mRemote;

  private final String mInterfaceDescriptor;

  protected AbstractIdentifierProxy(IBinder remote, String descriptor)
  {
    mRemote = remote;
    // The descriptor argument is ignored; the identifier service token is always used.
    mInterfaceDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
  }

  @Override
  public final IBinder asBinder()
  {
    return mRemote;
  }

  protected final Parcel obtainRequestParcel()
  {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(mInterfaceDescriptor);
    return data;
  }

  protected final Parcel transact(int code, Parcel data) throws RemoteException
  {
    Parcel reply = Parcel.obtain();
    try
    {
      // Flags 0 makes this a blocking two-way call that returns only after the reply has been
      // filled.
      mRemote.transact(code, data, reply, 0);
      // Throws any exception the service wrote into the reply, before the caller reads any
      // results.
      reply.readException();
    }
    catch (RuntimeException r)
    {
      // The caller never receives the reply on this path, so it is recycled here.
      reply.recycle();
      throw r;
    }
    finally
    {
      data.recycle();
    }
    return reply;
  }
}
