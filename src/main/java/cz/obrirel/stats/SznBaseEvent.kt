package cz.obrirel.stats

import cz.obrirel.stats.utils.Data

/**
 * Base class for event types.
 */
abstract class SznBaseEvent {
    var allowJSONObjectParams = false

    var isTypedJsonOutput = false

    var params: Data = Data()
        protected set

    /**
     * Adds parameters.
     *
     * @param [key] parameter key
     * @param [value] any parameter value
     */
    open fun addParam(key: String, value: Any?): SznBaseEvent = apply {
        params.put(key, value)
    }

    /**
     * @see [SznBaseEvent.addParam]
     */
    operator fun set(key: String, value: Any?) {
        addParam(key, value)
    }
}
