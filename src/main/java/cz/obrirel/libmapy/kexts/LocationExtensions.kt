/*
 * Converts between Mercator map positions and Location through GeoMath, and measures how old a fix
 * is.
 */
package cz.obrirel.libmapy.kexts

import android.location.Location
import android.os.SystemClock
import cz.obrirel.libmapy.core.jni.GeoMath
import cz.obrirel.libmapy.core.jni.datatype.Vector2d
import cz.obrirel.libmapy.core.jni.datatype.Vector3d

fun Vector2d.fromMapPositionToLocation(): Location {
    val ll = GeoMath.mercatorToWGS(this)
    return Location("UNKNOWN").apply {
        latitude = ll.y
        longitude = ll.x
    }
}

/**
 * Gives the age in milliseconds, e.g. a clock of 7000 ms and a fix at 5,000,000,000 ns give 2000.
 */
val Location.age: Long
    get() = SystemClock.elapsedRealtime() - (elapsedRealtimeNanos / 1000000)


fun Location.toMercators(): Vector2d {
    // The vector takes longitude as x and latitude as y.
    return GeoMath.wgsToMercator(Vector2d(longitude, latitude))
}

fun Vector3d.fromMapPositionToLocation(): Location {
    val ll = GeoMath.mercatorToWGS(Vector2d(x, y))
    return Location("UNKNOWN").apply {
        latitude = ll.y
        longitude = ll.x
    }
}
