/*
 * Holds the current view impression, and each instance gets a fresh random id. getNew replaces the
 * shared current instance and clear resets it, both synchronized with the getter.
 */
package cz.obrirel.stats.wastatsclient

import cz.obrirel.stats.utils.UUIDGenerator

class WAImpressParams(val view: String, val url: String?) {

    val id: String

    companion object {
        var current: WAImpressParams? = null
            @Synchronized get
            private set

        @Synchronized
        fun clear() {
            current = null
        }

        @Synchronized
        fun getNew(view: String, url: String?): WAImpressParams {
            current = WAImpressParams(view, url)
            return current!!
        }
    }

    init {
        this.id = UUIDGenerator.generateUUID()
    }
}
