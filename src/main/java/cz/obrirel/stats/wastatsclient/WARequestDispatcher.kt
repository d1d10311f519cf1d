/*
 * Queues analytics requests in local storage and uploads them as gzip-compressed JSON POSTs,
 * grouped into batches by header. addRequest stores each request on a single-thread coroutine
 * dispatcher, then either sends at once or arms a 15-second one-shot timer; start arms a repeating
 * timer that also calls sendAll. sendAll runs on a second single-thread dispatcher, reads requests
 * in chunks, groups them with getBatches and hands them to sendBatches, which retries send and
 * deletes rows only after success. Timers react to isConnected only between start and stop.
 */
package cz.obrirel.stats.wastatsclient

import android.content.Context
import android.text.TextUtils
import android.util.Log
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.wastatsclient.db.WARequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import kotlin.math.ceil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WARequestDispatcher(context: Context, private val config: WAConfig) {

    companion object {

        private const val TAG = "WARequestDispatcher"

        /**
         * Starting chunk size for sendAll; after each failure it is divided by 5, so 200 becomes
         * 40, then 8, then 1.
         */
        private const val DEFAULT_CHUNK_SIZE = 200

    }

    /**
     * While started, setting true restarts the periodic timer (any running job is cancelled first)
     * and setting false cancels both timers; before start only the field changes, and start reads
     * it.
     */
    var isConnected: Boolean = false
        set(value) {
            field = value
            if (isStarted) {
                if (value) {
                    startPeriodicSendTimer()
                } else {
                    stopPeriodicSendTimer()
                    stopNewEventSendTimer()
                }
            }
        }

    /**
     * Runs storage writes and timer coroutines; sendAll switches to sendDispatcher, so uploads run
     * one at a time on their own thread.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val sendDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val database = WARequestStorage(context)

    private var isStarted: Boolean = false
    /**
     * A null job means that timer is not running; each start cancels the previous job so at most
     * one of each kind exists.
     */
    private var eventSendTimerJob: Job? = null
    private var periodicSendTimerJob: Job? = null

    /**
     * Reads up to count stored requests and keeps one open batch per header; a batch that refuses
     * an action, or that reaches 100 actions, is moved to the result list. Open batches are
     * appended last, so 250 requests with one header and limit 200 give two batches of 100.
     */
    private fun getBatches(count: Int): List<WABatch> {
        val actions = this.database.listRequests(count)
        val results = mutableMapOf<String, WABatch>()
        val batches = LinkedList<WABatch>()

        actions.forEach { request ->
            var batch = results[request.header]

            if (batch != null && !batch.canPutAction(request.action)) {
                batches.add(batch)
                results.remove(batch.header)
                batch = null
            }
            if (batch == null) {
                batch = WABatch(request.header)
                results[batch.header] = batch
            }
            batch.putAction(request.id, request.action)

            if (batch.actionCount >= 100) {
                batches.add(batch)
                results.remove(batch.header)
            }
        }
        batches.addAll(results.values)

        return batches
    }

    /**
     * Returns true when the rows may be deleted: after an HTTP 200, in fake mode, or for an
     * oversized payload. IOException and SecurityException give false; other exceptions reach
     * sendAll's catch.
     */
    @Suppress("ConvertTryFinallyToUseCall")
    private fun send(json: String): Boolean {
        if (this.config.fake) {
            Log.d("WAStats:WADispatcher", "Fake send: $json")
        }

        val sid = SznStats.sid
        var connection: HttpURLConnection? = null
        var result = false

        try {
            val charset = Charset.forName("UTF-8")
            val dataBytes = json.toByteArray(charset)
            val dataLength = dataBytes.count()

            // A payload of 1,000,000 bytes or more is reported as sent, so sendBatches deletes it
            // instead of retrying it on every run.
            if (dataLength >= 1000000) {
                return true
            }

            // Built even in fake mode, so a malformed host throws MalformedURLException, an
            // IOException, and the result is false.
            val url = URL(config.host.host)
            if (this.config.fake) {
                val msg = String.format("WebAnalytics hit %s", this.config.host.host)
                Log.d("WebAnalytics", msg)
                result = true
            } else {
                connection = url.openConnection() as HttpURLConnection
                connection.setConnectTimeout(this.config.connectionTimeout)
                connection.setReadTimeout(this.config.readTimeout)

                connection.setRequestMethod("POST")
                connection.setRequestProperty("Accept-encoding", "gzip")
                connection.setRequestProperty("Content-Encoding", "gzip")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "image/gif")
                connection.setRequestProperty("User-Agent", config.userAgent)
                connection.setRequestProperty("Cookie", sid.sidCookie)

                if (config.keepAlive) {
                    connection.setRequestProperty("Connection", "keep-alive")
                }

                connection.setDoOutput(true)
                // Only the status code is used, and no response body is read; input stays enabled,
                // since getResponseCode reads the response.

                val body = json.toByteArray(charset)
                // Compresses the body to match the Content-Encoding header; close finishes the
                // gzip stream before the response code is read.
                val outputStream = GZIPOutputStream(connection.getOutputStream())
                try {
                    outputStream.write(body)
                } finally {
                    outputStream.close()
                }

                val statusCode = connection.getResponseCode()
                result = (statusCode == HttpURLConnection.HTTP_OK)
            }
        } catch (e: IOException) {
            result = false
        } catch (e: SecurityException) {
            result = false
        } finally {
            // Runs on success and on failure.
            connection?.disconnect()
        }

        return result
    }

    /**
     * Runs the read-and-send round once per chunk of the current count; a sent batch is deleted,
     * so the next round reads following rows, while failed batches stay and are read again. Any
     * exception stops the remaining rounds and restarts with chunkSize / 5.
     */
    private suspend fun sendAll(chunkSize: Int = DEFAULT_CHUNK_SIZE) {
        if (this.config.debug) {
            Log.d("WAStats:RequestDisp", "sending all")
        }
        withContext(sendDispatcher) {
            try {
                val requestCount = this@WARequestDispatcher.database.getRequestCount()
                // For example 450 stored requests with chunkSize 200 give ceil(2.25) = 3 rounds.
                val batchCount = ceil(requestCount.toDouble() / chunkSize).toInt()

                if (batchCount > 0) {
                    (0 until batchCount).forEach { _ ->
                        sendBatches(getBatches(chunkSize))
                    }
                }
            } catch (e: Exception) {
                // retry with smaller chunks, drop the oldest requests once chunks get too small
                if (chunkSize < 5) {
                    // Reached after failures at 200, 40 and 8, when chunkSize is 1, so one request
                    // is removed through the storage.
                    this@WARequestDispatcher.database.deleteRequests(chunkSize)
                } else {
                    sendAll(chunkSize / 5)
                }
            }
        }
    }

    /**
     * Adds the sid cookie as gsid only when it is non-empty; a batch whose toJson returns null is
     * skipped and its rows stay stored.
     */
    private fun sendBatches(batches: List<WABatch>) {
        val sid = SznStats.sid

        batches.forEach { batch ->
            if (!TextUtils.isEmpty(sid.sidCookie)) {
                batch.setGsid(sid.sidCookie)
            }
            val json = batch.toJson() ?: return@forEach

            var attempts = this@WARequestDispatcher.config.attempts
            var sent = false
            // The post-decrement limits the loop to config.attempts calls of send; with attempts 0
            // or less nothing is sent and the rows stay.
            while (attempts-- > 0 && !sent) {
                sent = send(json)
            }

            if (sent) {
                Log.d(TAG, "Deleting batch: $json")
                this@WARequestDispatcher.database.deleteRequests(batch.getRequestIds())
            }
        }
    }

    /**
     * Cancelling the pending job first means repeated requests postpone the send until 15 seconds
     * after the latest one.
     */
    private fun startNewEventSendTimer() {
        if (this.config.debug) {
            Log.i("WAStats:RequestDisp", "starting new event timer")
        }

        this.eventSendTimerJob?.cancel()
        this.eventSendTimerJob = GlobalScope.launch(this.dispatcher) {
            try {
                delay(1000 * 15)
                if (isActive) {
                    if (config.debug) {
                        Log.i("WAStats:RequestDisp", "new event send all")
                    }
                    sendAll()
                }
            } catch (ce: CancellationException) {
                if (config.debug) {
                    Log.d("WAStats:RequestDisp", "new event timer canceled")
                }
            } catch (e: Exception) {
                Log.e("WAStats: RequestDisp", e.toString())
            }
        }
    }

    /**
     * Loops until cancelled; an exception other than cancellation ends the loop, and only a new
     * start or reconnect relaunches it.
     */
    private fun startPeriodicSendTimer() {
        if (this.config.debug) {
            Log.i("WAStats:RequestDisp", "starting periodic timer")
        }

        this.periodicSendTimerJob?.cancel()
        this.periodicSendTimerJob = GlobalScope.launch(this.dispatcher) {
            try {
                while (true) {
                    // wait 5 minutes
                    delay(3000 * 100)
                    if (isActive) {
                        if (config.debug) {
                            Log.i("WAStats:RequestDisp", "periodic send all")
                        }
                        sendAll()
                    }
                }
            } catch (ce: CancellationException) {
                if (config.debug) {
                    Log.d("WAStats:RequestDisp", "periodic timer canceled")
                }
            } catch (e: Exception){
                Log.e("WAStats:RequestDisp", e.toString())
            }
        }
    }

    /**
     * Does nothing when no job is held.
     */
    private fun stopNewEventSendTimer() {
        if(this.eventSendTimerJob != null) {
            if (this.config.debug) {
                Log.i("WAStats:RequestDisp", "stopping new event timer")
            }

            this.eventSendTimerJob?.cancel()
            this.eventSendTimerJob = null
        }
    }

    private fun stopPeriodicSendTimer() {
        if(this.periodicSendTimerJob != null) {
            if (this.config.debug && this.periodicSendTimerJob != null) {
                Log.i("WAStats:RequestDisp", "stopping periodic timer")
            }

            this.periodicSendTimerJob?.cancel()
            this.periodicSendTimerJob = null
        }
    }

    /**
     * Only the launch is synchronized; the work runs later, in order, on the single-thread
     * dispatcher. Sending depends on isConnected, not on start. It sends at once when storage
     * reports 100 or more rows or forceSend is set; otherwise it arms the 15-second timer; while
     * disconnected the request only stays stored.
     */
    @Synchronized
    fun addRequest(request: WARequest, forceSend: Boolean) {
        GlobalScope.launch(this.dispatcher) {
            if (config.debug) {
                Log.i("WAStats:RequestDisp", "adding new request")
            }

            if ((this@WARequestDispatcher.database.addRequest(request) || forceSend)
                && this@WARequestDispatcher.isConnected) {
                if (config.debug) {
                    Log.i("WAStats:RequestDisp", "new request should be send")
                }
                sendAll()
            } else if (this@WARequestDispatcher.isConnected) {
                startNewEventSendTimer()
            }
        }
    }

    /**
     * When not yet connected, the isConnected setter arms the periodic timer later.
     */
    fun start() {
        if (this.config.debug) {
            Log.i("WAStats:RequestDisp", "starting")
        }
        this.isStarted = true
        if (isConnected) {
            startPeriodicSendTimer()
        }
    }

    /**
     * Stored requests are kept; only the timers are cancelled.
     */
    fun stop() {
        if (this.config.debug) {
            Log.i("WAStats:RequestDisp", "stopping")
        }
        this.isStarted = false
        stopPeriodicSendTimer()
        stopNewEventSendTimer()
    }
}
