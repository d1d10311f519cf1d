/*
 * Holds one downloadable timetable package's state and derives its display status from its
 * versions and download progress.
 */
package app.search

import java.io.File

class MapPackage(
    val id: String,
    val title: String,
    var file: File?,
    var installedVersion: Int?,
    val availableVersion: Int?,
    val totalBytes: Int?,
    var downloadProgress: Int?,
    var downloadedBytes: Int?,
    var partialBytes: Int?
) {
    enum class MapStatus {
        DEFAULT,
        DOWNLOADING,
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        UPDATING
    }

    /**
     * A set download progress means DOWNLOADING before installation and UPDATING after it.
     * Otherwise, installed 3 with available 4 gives UPDATE_AVAILABLE, and a null available version
     * counts as -1.
     */
    fun getStatus(): MapStatus {
        if (installedVersion == null) { // Not downloaded
            return if (downloadProgress == null) {
                MapStatus.DEFAULT
            } else {
                MapStatus.DOWNLOADING
            }
        }
        if (downloadProgress != null) { // Downloading update
            return MapStatus.UPDATING
        }
        // Downloaded
        return if ((availableVersion ?: -1) > (installedVersion ?: -1)) {
            MapStatus.UPDATE_AVAILABLE
        } else {
            MapStatus.UP_TO_DATE
        }
    }
}
