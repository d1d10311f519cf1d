/*
 * Picks the hit endpoint URL from two fixed choices, or Custom, which carries any URL string the
 * caller gives.
 */
package cz.obrirel.stats.wastatsclient

sealed class Host {

    abstract val host: String

    class Prod : Host() {
        override val host: String
            get() = "https://h.obrirel.cz/app/hit"
    }

    class Test : Host() {
        override val host: String
            get() = "https://himedia.sbeta.cz/app/hit"
    }

    class Custom(override val host: String) : Host()
}
