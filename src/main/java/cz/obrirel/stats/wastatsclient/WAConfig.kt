package cz.obrirel.stats.wastatsclient

/**
 * Host to posts actions to.

 * The timeout in milliseconds until a connection is established. Default: 3000

 * The timeout in milliseconds used when fetching inputstream data from connection. Default: 3000

 * The number of attempts to establish connection and receive input stream data. Default: 1

 * The enable/disable KEEP_ALIVE option when establishing connection. Default: false

 * Altered User agent used when establishing connection. Default: empty

 * This flag will log all WAStats internet connectivity handling. Default: false

 * The fake mode. Default: false

 * Debug mode allowing all kinds of logging. Default: false
 */
class WAConfig @JvmOverloads constructor(
    val appName: String,
    val host: Host = Host.Prod(),
    val connectionTimeout: Int = 3000,
    val readTimeout: Int = 3000,
    val attempts: Int = 1,
    val keepAlive: Boolean = false,
    val userAgent: String = "",
    val logConnectivity: Boolean = false,
    val fake: Boolean = false,
    val debug: Boolean = false
) {

    companion object {
        // maximum 10000 actions in cache
        const val CACHE_MAX_SIZE = 10000L

        // time in millis to trigger send
        const val SEND_TIMEOUT_MS = 15000L

        // time in millis to hold action, until it should be thrown away
        const val SEND_EXPIRATION = 300000L

        // how many actions send per http request
        const val SEND_ACTIONS_LIMIT = 100
    }

}
