package cz.obrirel.stats.utils

/**
 * Parameters of one event by name. Values of any type; WAData turns them into strings or JSON.
 */
class Data : HashMap<String, Any?>()
