/*
 * Turns a raw IBinder into an AdvertisingIdService. A null binder gives null, and a local object
 * of the right type is returned as it is. Any other binder is wrapped in IdentifierServiceProxy.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class IdentifierServiceStub extends BinderBase implements AdvertisingIdService
{
  public static AdvertisingIdService asInterface(IBinder binder)
  {
    if (binder == null)
    {
      return null;
    }
    // queryLocalInterface returns an object only when the binder lives in this process and was
    // attached under this descriptor.
    IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    if (queryLocalInterface instanceof AdvertisingIdService)
    {
      return (AdvertisingIdService)queryLocalInterface;
    }
    return new IdentifierServiceProxy(binder);
  }
}
