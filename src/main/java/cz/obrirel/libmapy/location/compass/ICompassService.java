/*
 * Same two operations as the azimuth provider contract, offered as a compass service.
 */
package cz.obrirel.libmapy.location.compass;

import android.content.Context;

import androidx.lifecycle.LiveData;

public interface ICompassService {
    LiveData getAzimuthInfo();

    boolean isAvailable(Context context);
}
