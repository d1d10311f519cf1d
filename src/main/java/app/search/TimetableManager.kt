/*
 * Keeps the app's offline timetable files on disk and publishes their state as one map of
 * MapPackage entries through LiveData. Startup work clears the download folder, reads the version
 * from each stored timetable and loads the advertised versions from settings, then opens
 * readyLatch. A remote check reads the server file's first four bytes and its length and stores
 * them, and a requested update downloads that file, moves it into place and triggers
 * JourneySearch. Three shared maps (known, installed and in-flight timetables) are merged by
 * publishTimetables after every change. scheduleUpdate enqueues one WorkManager job for the next
 * morning.
 */
package app.search

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.exceptions.ApiClient
import app.util.AppPrefs
import app.util.AppSettings
import app.util.BackgroundTask
import app.util.BlockingFuture
import app.util.ProgressResponseBody
import app.util.TimeUtils
import app.util.TimetableCache
import cz.dalretra.pubtran.App
import cz.dalretra.pubtran.domain.TimetableUpdateMode
import cz.dalretra.pubtran.offline.UpdateTimetableWorker
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object TimetableManager {

    private val timetablesDir = File(App.getInstance().filesDir, "timetables")
    private val downloadDir = File(timetablesDir, "download")
    /**
     * Opened once, by whichever initial-load callback runs, so awaitReady callers wait until the
     * maps are filled or loading has failed.
     */
    private val readyLatch = CountDownLatch(1)

    /**
     * Replaced as a whole when startup loading succeeds; until then it is empty.
     */
    private var loadedTimetables = HashMap<String, LoadedTimetable>()
    private var timetableInfos = HashMap<String, TimetableInfo>()
    /**
     * Holds at most one entry per id, which requestTimetableUpdate uses to hand duplicate requests
     * the same future.
     */
    private val updatingTimetables = HashMap<String, UpdatingTimetable>()

    private val timetablesData = MutableLiveData<Map<String, MapPackage>>()

    private val mainHandler = Handler(Looper.getMainLooper())

    val timetablesLiveData: LiveData<Map<String, MapPackage>> = timetablesData

    init {
        BackgroundTask()
            .setWork { loadInitialData() }
            .setOnSuccess { result -> onInitialDataLoaded(result as Pair<HashMap<String, LoadedTimetable>, HashMap<String, TimetableInfo>>) }
            .setOnError { e -> onInitialDataFailed(e as Exception) }
            .execute()
    }

    /**
     * The setting holds "version,totalBytes", as written by onRemoteIdFetched; for "12,3456" the
     * pid entry gets version 12 and revision 3456.
     */
    private fun loadDefaultInfos(): HashMap<String, TimetableInfo> {
        val availableTimetables = AppSettings.availableTimetables.get().split(",")
        val map = HashMap<String, TimetableInfo>()
        map["pid"] =
            TimetableInfo("pid", "Pražská integrovaná doprava", availableTimetables[0].toInt(), availableTimetables[1].toInt())
        return map
    }

    /**
     * Returns the version stored in the first four bytes of the remote file and the response's
     * content length, which OkHttp reports as -1 when the length is unknown.
     */
    private fun fetchRemoteId(): Pair<Int, Int> {
        val request = Request.Builder()
            .url(AppPrefs.getString("TIMETABLE_URL"))
            .build()
        ApiClient.getClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            val body = response.body ?: throw IOException("Response body is null")
            val version = body.source().readByteArray(4)
            if (version.size < 4) {
                throw IOException("Body contains less than 4 bytes")
            }
            return Pair(bytesToInt(version), body.contentLength().toInt())
        }
    }

    /**
     * The body is first written under downloadDir and only copied over the live file once
     * complete, so loadLocalTimetables never reads a half-written timetable.
     */
    private fun downloadTimetable(updatingTimetable: UpdatingTimetable): File {
        val id = updatingTimetable.id
        val tempFile = File(downloadDir, "$id.timetable")
        val progressClient = ApiClient.getClient().newBuilder()
            .addNetworkInterceptor { chain ->
                val listener = ProgressResponseBody.ProgressListener { bytesRead, contentLength, done ->
                    onDownloadProgress(
                        updatingTimetable,
                        bytesRead,
                        contentLength,
                        done
                    )
                }
                // Wrapping the body inside a network interceptor reports progress on the raw bytes
                // as they are read by the sink below.
                val originalResponse = chain.proceed(chain.request())
                val responseBody = ProgressResponseBody(originalResponse.body, listener)
                originalResponse.newBuilder().body(responseBody).build()
            }
            .build()
        val request = Request.Builder()
            .url(AppPrefs.getString("TIMETABLE_URL"))
            .build()
        progressClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            tempFile.sink().buffer().use { sink ->
                sink.writeAll(response.body!!.source())
            }
        }

        val finalFile = File(timetablesDir, "$id.timetable")
        // Overwrites any older version of the same id.
        tempFile.copyTo(finalFile, true)
        tempFile.delete()
        return finalFile
    }

    private fun onInitialDataLoaded(data: Pair<HashMap<String, LoadedTimetable>, HashMap<String, TimetableInfo>>) {
        loadedTimetables = data.first
        timetableInfos = data.second
        publishTimetables()
        thread { readyLatch.countDown() }
    }

    private fun onInitialDataFailed(e: Exception) {
        publishTimetables()
        thread { readyLatch.countDown() }
    }

    private fun onDownloadProgress(
        updatingTimetable: UpdatingTimetable,
        bytesRead: Long,
        contentLength: Long,
        done: Boolean
    ) {
        // Posted to the main looper so the shared maps and LiveData are changed on that thread.
        mainHandler.post { updateDownloadProgress(updatingTimetable, bytesRead, contentLength) }
    }

    private fun onDownloadSuccess(
        id: String,
        version: Int,
        updatingTimetable: UpdatingTimetable,
        file: File
    ) {
        updatingTimetables.remove(id)
        // Checked before inserting, because scheduleUpdate returns early while nothing is
        // installed, so the first install must schedule it.
        val isFirst = loadedTimetables.isEmpty()
        loadedTimetables[id] = LoadedTimetable(id, version, file)
        publishTimetables()
        thread { JourneySearch.initializeLibrary() }
        if (isFirst) {
            scheduleUpdate()
        }
        // Completes the future last, after the maps are updated, so callers waiting on it see the
        // new installed version.
        updatingTimetable.result.setResult(true)
    }

    private fun onDownloadFailed(
        id: String,
        updatingTimetable: UpdatingTimetable,
        e: Exception
    ) {
        updatingTimetables.remove(id)
        publishTimetables()
        updatingTimetable.result.setResult(false)
    }

    private fun onRemoteIdFetched(
        fetchFuture: BlockingFuture,
        result: Pair<Int, Int>
    ) {
        val (version, totalBytes) = result
        // Assumes loadDefaultInfos has run; the pid entry only exists after startup loading
        // succeeded.
        val timetableInfo = timetableInfos["pid"]!!
        timetableInfo.version = version
        timetableInfo.revision = totalBytes
        AppSettings.availableTimetables.set("$version,$totalBytes")
        publishTimetables()
        fetchFuture.setResult(true)
    }

    private fun onRemoteIdFailed(fetchFuture: BlockingFuture, e: Exception) {
        fetchFuture.setResult(false)
    }

    private fun updateDownloadProgress(updatingTimetable: UpdatingTimetable, bytesRead: Long, contentLength: Long) {
        updatingTimetable.downloadedBytes = bytesRead.toInt()
        updatingTimetable.totalBytes = contentLength.toInt()
        publishTimetables()
    }

    /**
     * Builds a new map each time from timetableInfos; installed or downloading entries whose id
     * has no info are skipped, so only known ids appear.
     */
    private fun publishTimetables() {
        val map = HashMap<String, MapPackage>()
        timetableInfos.values.forEach {
            map[it.id] =
                MapPackage(it.id, it.title, null, null, it.version, it.revision, null, null, null)
        }
        loadedTimetables.values.forEach {
            val mapPackage = map[it.id] ?: return@forEach
            mapPackage.installedVersion = it.version
            mapPackage.file = it.file
        }
        updatingTimetables.values.forEach {
            val mapPackage = map[it.id] ?: return@forEach
            // MapPackage's downloadProgress receives the target version, and partialBytes receives
            // the total size.
            mapPackage.downloadProgress = it.version
            mapPackage.downloadedBytes = it.downloadedBytes
            mapPackage.partialBytes = it.totalBytes
        }
        // Setting value directly requires the main thread.
        timetablesData.value = map
    }

    // The first 4 bytes of a timetable file hold its version
    private fun readTimetableId(file: java.io.File): Int? {
        java.io.FileInputStream(file).use { stream ->
            val id = ByteArray(4)
            // A file of zero bytes returns null and is skipped by loadLocalTimetables.
            val read = stream.read(id)
            if (read == -1) return null
            return bytesToInt(id)
        }
    }

    /**
     * Reads four bytes little-endian: 01 00 00 00 gives 1, 00 01 00 00 gives 256.
     */
    private fun bytesToInt(bytes: ByteArray): Int {
        return java.nio.ByteBuffer.wrap(bytes)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .int
    }

    private fun loadLocalTimetables(): HashMap<String, LoadedTimetable> {
        val buffer = HashMap<String, LoadedTimetable>()
        // listFiles returns null if the folder cannot be listed.
        for (file in timetablesDir.listFiles()) {
            val fileName = file.name
            if (!file.isFile || !fileName.endsWith(".timetable")) continue
            // The id is the text before the first dot: "pid.timetable" gives "pid".
            val id = fileName.split(".").getOrNull(0) ?: continue
            val version = readTimetableId(file) ?: continue
            buffer[id] = LoadedTimetable(id, version, file)
        }
        return buffer
    }

    private fun loadInitialData(): Pair<HashMap<String, LoadedTimetable>, HashMap<String, TimetableInfo>> {
        // Leftover partial downloads from an interrupted run are discarded before anything is
        // read.
        downloadDir.deleteRecursively()
        timetablesDir.mkdir()
        downloadDir.mkdir()
        val loadedTimetables = loadLocalTimetables()
        val timetableInfos = loadDefaultInfos()
        return Pair(loadedTimetables, timetableInfos)
    }

    /**
     * Does nothing for an id that is not installed or that is currently downloading.
     */
    fun removeTimetable(id: String) {
        val loadedTimetable = loadedTimetables[id] ?: return
        if (updatingTimetables.containsKey(id)) return
        loadedTimetable.file.delete()
        loadedTimetables.remove(id)
        publishTimetables()
    }

    /**
     * By default drops every job tagged update_timetable first, so changing the mode or installing
     * a timetable leaves at most the newly enqueued job pending.
     */
    fun scheduleUpdate(cancelPending: Boolean = true) {
        val workManager = WorkManager.getInstance(App.getInstance())
        if (cancelPending) {
            workManager.cancelAllWorkByTag("update_timetable")
        }
        val updateMode = TimetableUpdateMode.getById(AppSettings.timetableUpdateMode.get())
        if (updateMode == TimetableUpdateMode.NEVER) {
            return
        }
        if (loadedTimetables.isEmpty()) {
            return
        }
        // Next run at 7:30 the following day, plus up to an hour of random delay
        val calendarFuture = Calendar.getInstance(TimeUtils.pragueZone)
        calendarFuture[Calendar.HOUR_OF_DAY] = 7
        calendarFuture[Calendar.MINUTE] = 30
        calendarFuture[Calendar.SECOND] = 0
        calendarFuture[Calendar.MILLISECOND] = 0
        val now = Calendar.getInstance()
        // Example: at 06:00, today's 07:30 lies ahead, so one day is subtracted and then added
        // back, giving today 07:30 and a delay of 90 minutes plus 0 to 59 random minutes; at 09:00
        // the result is tomorrow 07:30.
        if (calendarFuture.after(now)) {
            calendarFuture.add(Calendar.DAY_OF_MONTH, -1)
        }
        calendarFuture.add(Calendar.DAY_OF_MONTH, 1)
        val random = Random()
        val randomMinutes = random.nextInt(60)
        val delay =
            calendarFuture.timeInMillis - System.currentTimeMillis() + randomMinutes * 60 * 1000
        // Built from the year, the zero-based Calendar.MONTH field and the day, so each target day
        // gets its own unique work name and REPLACE drops an earlier request for that same day.
        val tag = (calendarFuture[Calendar.YEAR] * 10000 +
            calendarFuture[Calendar.MONTH] * 100 +
            calendarFuture[Calendar.DAY_OF_MONTH]).toString()
        // WIFI_ONLY maps to an unmetered network; any other enabled mode accepts any connection.
        val networkType = if (updateMode == TimetableUpdateMode.WIFI_ONLY) NetworkType.UNMETERED
            else NetworkType.CONNECTED
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .setRequiresBatteryNotLow(true)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(UpdateTimetableWorker::class.java)
            .addTag("update_timetable")
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest)

        TimetableCache.logAsync("next timetable update: ${TimeUtils.formatDepartureIn(System.currentTimeMillis() + delay, false, false)}, id = $tag")
    }

    fun setUpdateMode(mode: TimetableUpdateMode) {
        val setting = AppSettings.timetableUpdateMode
        // Unchanged modes return early so pending work is not cancelled and rescheduled.
        if (mode == TimetableUpdateMode.getById(setting.get())) return
        setting.set(mode.id)
        scheduleUpdate()
    }

    /**
     * The returned future completes with true once the remote version is stored, or false if the
     * request failed.
     */
    fun downloadRemoteIdAsync(): Future<*> {
        val fetchFuture = BlockingFuture()
        BackgroundTask()
            .setWork { fetchRemoteId() }
            .setOnSuccess { result -> onRemoteIdFetched(fetchFuture, result as Pair<Int, Int>) }
            .setOnError { e -> onRemoteIdFailed(fetchFuture, e as Exception) }
            .execute()
        return fetchFuture
    }

    /**
     * Blocks the caller, so it must not be called on the thread that runs the startup callbacks.
     */
    fun awaitReady() {
        readyLatch.await()
    }

    private fun downloadTimetableCallable(updatingTimetable: UpdatingTimetable): File {
        return downloadTimetable(updatingTimetable)
    }

    /**
     * Needs timetablesData to be published and the id to be known, or it throws; an entry already
     * UP_TO_DATE gets a future completed with true without downloading.
     */
    fun requestTimetableUpdate(id: String): Future<*> {
        val inProgress = updatingTimetables[id]
        if (inProgress != null) {
            return inProgress.result
        }
        val map = timetablesData.value!!
        val mapPackage = map[id] ?: throw RuntimeException()
        val newVersion = mapPackage.availableVersion!!
        val newTotalBytes = mapPackage.totalBytes!!
        if (mapPackage.getStatus() == MapPackage.MapStatus.UP_TO_DATE) {
            val future = BlockingFuture()
            future.setResult(true)
            return future
        }
        val updatingTimetable = UpdatingTimetable(id, newVersion, 0, newTotalBytes)
        // Registered before the download starts so a second request for the same id returns this
        // entry's future.
        updatingTimetables[id] = updatingTimetable
        publishTimetables()
        BackgroundTask()
            .setWork { downloadTimetableCallable(updatingTimetable) }
            .setOnSuccess { result -> onDownloadSuccess(id, newVersion, updatingTimetable, result as File) }
            .setOnError { e -> onDownloadFailed(id, updatingTimetable, e as Exception) }
            .execute()
        return updatingTimetable.result
    }

    /**
     * Blocks the calling thread until the remote version fetch finishes, then starts the pid
     * update on the main thread.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun refreshAllAsync(): Future<*> {
        downloadRemoteIdAsync().get()
        val future = BlockingFuture()
        mainHandler.post { waitForUpdate(future) }
        return future
    }

    /**
     * The wait on the update future runs on a separate thread, and its Boolean result is posted
     * back to the main looper before completing the outer future.
     */
    private fun waitForUpdate(future: BlockingFuture) {
        val updateFuture = requestTimetableUpdate("pid")
        thread {
            val updateResult = (updateFuture.get() as Boolean)
            mainHandler.post { future.setResult(updateResult) }
        }
    }

    /**
     * revision receives the remote content length in onRemoteIdFetched.
     */
    private class TimetableInfo(
        val id: String,
        val title: String,
        var version: Int,
        var revision: Int
    )

    private class LoadedTimetable(
        val id: String,
        val version: Int,
        val file: File
    )

    /**
     * Mutable byte counts are updated from download progress on the main looper and copied into
     * MapPackage by publishTimetables.
     */
    private class UpdatingTimetable(
        val id: String,
        val version: Int,
        var downloadedBytes: Int,
        var totalBytes: Int
    ) {
        private val future = BlockingFuture()
        val result: BlockingFuture
            get() = future
    }
}
