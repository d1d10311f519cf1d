/*
 * Collects serialized action JSON strings keyed by request id and keeps a running UTF-8 byte
 * total, so callers can check canPutAction before putAction. toJson then merges the header, the
 * gsid and the actions into one JSON body.
 */
package cz.obrirel.stats.wastatsclient

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Buffer for actions, while batch sending is enabled.
 *
 */
class WABatch(
    val header: String
) {
    companion object {
        // maximum 500 KB
        private const val BATCH_SIZE_LIMIT = 500000
    }

    /**
     * LinkedHashMap keeps insertion order, so actions go out in the order they were put.
     */
    private val actionsMap: MutableMap<Long, String> = LinkedHashMap()

    private var actionsSizeInBytes:Int = 0

    private var gsid:String?=null

    /**
     * The limit is strict and counts the header bytes too: with a 1000-byte header, 498000 stored
     * bytes and 1000 new bytes the sum is exactly 500000, so the action is rejected.
     */
    fun canPutAction(actions: String):Boolean = header.toByteArray(Charsets.UTF_8).size + actionsSizeInBytes + actions.toByteArray(Charsets.UTF_8).size < BATCH_SIZE_LIMIT


    val actionCount: Int
        get() = actionsMap.size

    fun getRequestIds(): List<Long> {
        return actionsMap.keys.toList()
    }

    fun putAction(requestId: Long, actions: String) {
        actionsMap[requestId] = actions
        actionsSizeInBytes += actions.toByteArray(Charsets.UTF_8).size
    }

    fun setGsid(gsid: String) {
        this.gsid = gsid
    }

    fun toJson(): String? {
        try {
            val jsonObject = JSONObject(header) // header
            // If setGsid was never called, gsid is null, and JSONObject.put with null removes the
            // key, so the body has no gsid_cookie.
            jsonObject.put("gsid_cookie", gsid)
            val actionsArray = JSONArray()
            for (actionsJsonString in actionsMap.values) {
                actionsArray.put(JSONObject(actionsJsonString))
            }
            jsonObject.put("actions", actionsArray) // actions
            return jsonObject.toString()
        } catch (e: JSONException) {
            Log.e("WABatch", e.toString())
        }
        return null
    }
}
