package cz.obrirel.stats

/**
 * "View impress" event with view name.
 *
 * @param [view] viewed view name
 */
class ActionImpress(val view: String) : SznBaseEvent() {
    /**
     * These are optional extras; each stays null until the caller assigns it.
     */
    var query: String? = null
    var premises: LongArray? = null
    var url: String? = null
}
