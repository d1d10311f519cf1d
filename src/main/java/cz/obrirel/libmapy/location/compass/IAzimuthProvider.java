/*
 * Contract for heading sources: a LiveData of readings plus an availability check.
 */
package cz.obrirel.libmapy.location.compass;

import android.content.Context;

import androidx.lifecycle.LiveData;

public interface IAzimuthProvider {
    LiveData getAzimuthInfo();

    boolean isAvailable(Context context);
}
