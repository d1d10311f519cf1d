/*
 * Holds queued WARequest rows in a Room database with main-thread queries allowed, and passes
 * count, list and delete calls through to its DAO for the dispatcher. addRequest also caps the
 * table size and reports when enough rows are waiting to send.
 */
package cz.obrirel.stats.wastatsclient

import android.content.Context
import android.util.Log
import androidx.room.Room
import cz.obrirel.stats.wastatsclient.db.WADatabase
import cz.obrirel.stats.wastatsclient.db.WARequest
import cz.obrirel.stats.wastatsclient.db.WARequestDao

internal class WARequestStorage(context: Context) {

    private val database: WADatabase =
        Room.databaseBuilder(
            context,
            WADatabase::class.java,
            "SznStatsWADatabase"
        ).allowMainThreadQueries().build()

    private val dao = this.database.getRequestDao()

    /**
     * Returns true once 100 or more rows are stored; at 10,000 or more every row, including the
     * new one, is deleted, the count drops to 0 and it returns false.
     */
    fun addRequest(request: WARequest): Boolean {
        dao.addRequest(request)

        var count = dao.getRequestCount()
        if (count >= 10000L) {
            Log.d("WaRequest.add", "db size is bigger than CACHE_MAX_SIZE -> flushing DB.")
            dao.deleteAllRequests()
            count = dao.getRequestCount()
        }

        return count >= 100
    }

    /**
     * A count of zero or less deletes nothing and returns 0.
     */
    fun deleteRequests(count: Int): Int {
        return when {
            count > 0 -> dao.deleteRequests(count)
            else -> 0
        }
    }

    fun getRequestCount(): Int {
        return dao.getRequestCount()
    }

    fun listRequests(limit: Int): List<WARequest> {
        return dao.listRequests(limit)
    }

    fun deleteRequests(ids: List<Long>) {
        dao.deleteRequests(ids)
    }
}
