package cz.obrirel.stats

/**
 * Action event with action name.
 *
 * @param [action] event action name
 */
data class ActionEvent(val action: String) : SznBaseEvent()
