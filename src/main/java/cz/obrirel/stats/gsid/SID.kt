/*
 * Holds an SID cookie with its local update time and source package, and parses the cookie's value
 * into '|'-separated key=value pairs from which the id and timestamps are read.
 */
package cz.obrirel.stats.gsid

data class SID(
        val sidCookie: String,
        val localUpdateTime: Long,
        val originPackageId: String
) {
    val isEmpty: Boolean = sidCookie.isEmpty()
    val isNotEmpty: Boolean = !isEmpty
    /**
     * Takes the text before the first ';' without its prefix, e.g. "sid=id=x|t=2; path=/" gives
     * "id=x|t=2".
     */
    val sidValue = sidCookie.split(";").firstOrNull()?.substringAfter("sid=") ?: ""

    /**
     * Seconds become milliseconds, e.g. t=1.5 gives 1500; a missing or non-numeric value gives 0.
     */
    val createTimeMs: Long get() = try { values["t"]?.toDouble()?.times(1000)?.toLong() ?: 0 } catch (ex: Exception) { 0L }
    val expirationTimeMs: Long get() = try { values["te"]?.toDouble()?.times(1000)?.toLong() ?: 0 } catch (ex: Exception) { 0L }
    val id: String get() = values["id"] ?: ""

    // Key/value pairs of the SID value, separated by '|'
    private val values = mutableMapOf<String, String>().also { values ->
        if (sidValue.isNotBlank()) {
            sidValue
                    .split("|")
                    .forEach { pair ->
                        pair
                                .split("=")
                                .takeIf { it.size == 2 }
                                ?.let { (key, value) ->
                                    values[key] = value
                                }
                    }
        }
    }
}
