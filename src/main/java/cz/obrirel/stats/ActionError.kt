package cz.obrirel.stats

/**
 * "Action report" event.
 *
 * @param [label] Action report content
 * @param [stackTrace] formatted exception stack trace
 */
data class ActionError(val label: String, val stackTrace: String?) : SznBaseEvent()
