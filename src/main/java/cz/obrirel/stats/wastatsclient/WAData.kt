/*
 * Turns event parameter maps into JSON objects for hits. The string path stringifies every value
 * and can keep JSONObject values as they are. The typed path keeps value types and turns
 * collections and arrays into JSON arrays. convertData makes a copy of the map with string values.
 */
package cz.obrirel.stats.wastatsclient

import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.utils.Data
import org.json.JSONArray
import org.json.JSONObject

class WAData : HashMap<String, Any?>() {

    companion object {

        fun convertData(data: Data?): WAData {
            val waData = WAData()
            if (data == null) {
                return waData
            }
            data.forEach {
                // Null values stay null, and all others become their toString.
                waData[it.key] = it.value?.toString()
            }
            return waData
        }

        private fun getJsonData(data: Data?, allowJsonObjectData: Boolean): JSONObject {
            val jsonData = JSONObject()
            if (data == null) {
                return jsonData
            }

            for ((key, value) in data) {
                if (allowJsonObjectData && value is JSONObject) {
                    jsonData.put(key, value)

                } else {
                    // The string template turns a null value into the text "null".
                    jsonData.put(key, "$value")
                }
            }

            return jsonData
        }

        private fun getTypedJsonData(data: Data): JSONObject {
            val jsonData = JSONObject()
            data.forEach { (key, value) ->
                when (value){
                    is Collection<*> -> {
                        // Each item is put into the array as it is, with no further conversion.
                        val array = JSONArray()
                        for (item in value) {
                            array.put(item)
                        }
                        jsonData.put(key, array)
                    }
                    is Array<*> -> {
                        val array = JSONArray()
                        for (item in value) {
                            array.put(item)
                        }
                        jsonData.put(key, array)
                    }
                    null -> {
                        // JSONObject.NULL keeps the key, whereas putting a Kotlin null would drop
                        // it.
                        jsonData.put(key, JSONObject.NULL)
                    }
                    else -> {
                        // Other values go in unchanged, so numbers and booleans keep their JSON
                        // types.
                        jsonData.put(key, value)
                    }
                }
            }

            return jsonData
        }

        internal fun getJsonData(action: SznBaseEvent): JSONObject {
            val params = action.params
            // isTypedJsonOutput takes priority, and allowJSONObjectParams only matters on the
            // string path.
            return if (action.isTypedJsonOutput)
                getTypedJsonData(params)
            else
                getJsonData(params, action.allowJSONObjectParams)
        }
    }

}
