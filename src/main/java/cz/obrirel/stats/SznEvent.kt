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
    @JvmStatic
    fun createEvent(action: String) = ActionEvent(action)

    /**
     * Creates an Action report event.
     *
     * @param [label] Action report content
     * @param [stackTrace] formatted exception stack trace
     */
    @JvmStatic
    fun createError(label: String, stackTrace: String?) = ActionError(label, stackTrace)

    /**
     * Creates a View event.
     *
     * @param [view] viewed view name
     */
    @JvmStatic
    fun createImpress(view: String) = ActionImpress(view)
}
