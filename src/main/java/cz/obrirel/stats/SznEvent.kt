package cz.obrirel.stats

/**
 * Factory for stats event types.
 */
object SznEvent {

    /**
     * Creates an Action event.
     *
     * @param [action] Action name
     */
    fun createEvent(action: String) = ActionEvent(action)

    /**
     * Creates an Action report event.
     *
     * @param [label] Action report content
     * @param [stackTrace] formatted exception stack trace
     */
    fun createError(label: String, stackTrace: String?) = ActionError(label, stackTrace)

    /**
     * Creates a View event.
     *
     * @param [view] viewed view name
     */
    fun createImpress(view: String) = ActionImpress(view)
}
