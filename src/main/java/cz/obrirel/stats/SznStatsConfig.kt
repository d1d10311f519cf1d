/*
 * Core settings: advertising-ID use, and requesting a new sid, which defaults to true.
 */
package cz.obrirel.stats

data class SznStatsConfig(
    val advertisingIdEnabled: Boolean,
    val requestNewSid: Boolean = true,
)
