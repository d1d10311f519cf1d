package cz.obrirel.stats.gsid

/**
 * Told by SIDProvider how a load went: a stored, shared or server SID, none at all, or a failure.
 */
interface SIDListener {
    fun onSidLoaded(sid: SID)
    fun onSidNotAvailable()
    fun onSidError(exception: Exception)
}
