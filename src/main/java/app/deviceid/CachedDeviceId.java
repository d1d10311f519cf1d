/*
 * Reads the device id through Formatter.readDeviceId on the first getDeviceId call and keeps it
 * for every later call.
 */
package app.deviceid;

import android.content.Context;

import app.common.Formatter;

public class CachedDeviceId implements DeviceIdSource {

    private final Context context;
    private String deviceId;
    private boolean loaded = false;

    public CachedDeviceId(Context context) {
        this.context = context;
    }

    @Override
    public String getDeviceId() {
        // The loaded flag, not a null check, guards the read, so a null id is also cached and
        // never read again.
        if (!loaded) {
            deviceId = Formatter.readDeviceId(context);
            loaded = true;
        }
        if (deviceId != null) {
            return deviceId;
        } else {
            return null;
        }
    }
}
