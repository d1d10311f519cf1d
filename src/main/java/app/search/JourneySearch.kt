/*
 * Plans public transport journeys offline by querying LibRaptor over successive 20-minute windows
 * until it returns journeys or about six hours have been covered. search first initializes the
 * library with the "pid" timetable file, then builds the transport-mode mask and transfer cap and
 * passes them to searchWindow or searchEarlier. All public methods are synchronized on the object,
 * so they run one at a time and share the initialized flag.
 */
package app.search

import app.exceptions.JourneySearchTask
import cz.dalretra.pubtran.domain.Journey
import cz.dalretra.pubtran.domain.SearchOptions
import cz.dalretra.pubtran.domain.SearchOptions.TransportMode.*
import cz.dalretra.pubtran.offline.LibRaptor

object JourneySearch {
    /**
     * Set by initializeLibrary whether or not a timetable file was found, so ensureInitialized
     * waits for timetables only once.
     */
    private var initialized = false

    class JourneyNotFoundException : Exception()

    /**
     * fromTime and toTime are in seconds and give the span of departure times that was searched.
     */
    class SearchResult(
        val journeys: List<Journey>,
        val fromTime: Int,
        val toTime: Int,
    )

    @Synchronized
    fun search(
        options: SearchOptions,
        searchLater: Boolean,
        searchEarlier: Boolean,
    ): SearchResult {
        ensureInitialized()

        // enabled[i]: 0 = tram, 1 = metro, 2 = train, 3 = bus, 4 = funicular, 5 = boat, 6 = trolley
        val enabled = booleanArrayOf(true, true, true, true, true, true, true)

        /**
         * Modes not listed in the when leave every slot enabled.
         */
        for (mode in options.disabledTransportModes) {
            when (mode) {
                TRAM -> enabled[0] = false
                METRO -> enabled[1] = false
                TRAIN -> enabled[2] = false
                BUS -> enabled[3] = false
                FUNICULAR -> enabled[4] = false
                BOAT -> enabled[5] = false
                TROLLEY -> enabled[6] = false
                else -> {}
            }
        }

        val maxTransfers = if (options.onlyDirect) 0 else 9

        return if (searchEarlier) {
            searchEarlier(options, maxTransfers, enabled)
        } else {
            searchWindow(options, searchLater, maxTransfers, enabled)
        }
    }

    /**
     * Queries 20-minute windows starting at the requested time, or 20 minutes before it when
     * searchLater is not set, and moves each miss 20 minutes further in that direction. The
     * reported range grows with each miss. For example, an around-the-time search at T that
     * succeeds on its second window reports T-40min to T.
     */
    private fun searchWindow(
        options: SearchOptions,
        searchLater: Boolean,
        maxTransfers: Int,
        enabled: BooleanArray,
    ): SearchResult {
        var rangeStart = options.timeMillis / 1000 - if (searchLater) 0L else 20L * 60L
        var rangeEnd = rangeStart + 20L * 60L

        // Try up to 6 hours window
        var windowStart = rangeStart

        // The span starts at 20 minutes and grows by 20 minutes per miss, so at most 17 windows
        // are queried.
        while (rangeEnd - rangeStart < 6 * 60 * 60) {
            val journeys = LibRaptor.search(
                options.start.id!!,
                options.end.id!!,
                windowStart,
                maxTransfers,
                enabled,
                20 * 60,
            )
            if (journeys.isNotEmpty()) {
                return SearchResult(
                    journeys = journeys.toMutableList(),
                    fromTime = rangeStart.toInt(),
                    toTime = rangeEnd.toInt(),
                )
            }

            if (searchLater) {
                // Move window forward by 20 mins
                windowStart += 20 * 60L
                rangeEnd += 20 * 60L
            } else {
                // Move window back by 20 mins
                windowStart -= 20 * 60L
                rangeStart -= 20 * 60L
            }
        }

        throw JourneySearchTask.NotFoundException()
    }

    /**
     * Pages backward from the search time, prepending each window's results so that earlier
     * windows come first. It stops once some journey arrives more than 10 minutes early, then
     * returns 20 minutes of departures from the chosen journey.
     */
    private fun searchEarlier(
        options: SearchOptions,
        maxTransfers: Int,
        enabled: BooleanArray,
    ): SearchResult {
        val initialSearchTime = options.timeMillis / 1000
        // Start 40 mins before the search time
        var windowStart = initialSearchTime - 40 * 60L

        val journeys = arrayListOf<Journey>()
        var firstSearch = true
        var foundEarlyJourney = false
        // Windows start at T-40min, then T-60min and so on, so there are at most 16 searches.
        while (initialSearchTime - windowStart < 6 * 60 * 60) {
            // The first search spans 40 mins, the following ones 20 mins each
            val searchDuration = (if (firstSearch) 20 * 60 else 0) + 20 * 60

            val foundJourneys = LibRaptor.search(
                options.start.id!!,
                options.end.id!!,
                windowStart,
                maxTransfers,
                enabled,
                searchDuration,
            )
            journeys.addAll(0, foundJourneys.toList())

            // Stop once a journey arrives more than 10 mins before the search time
            if (foundJourneys.any { it.arrivalTime + 10 * 60 * 1000 < options.timeMillis }) {
                foundEarlyJourney = true
                break
            }

            // Move window earlier by 20 mins
            windowStart -= 20 * 60L
            firstSearch = false
        }

        if (!foundEarlyJourney) {
            // We found nothing :(
            throw JourneySearchTask.NotFoundException()
        }

        // Scans backward from the last journey. Each journey arriving before the search time moves
        // the marker to itself. The first journey arriving more than 10 minutes early stops the
        // scan and is used only if nothing was marked. With a search at 12:00, arrivals 12:10,
        // 11:55, 11:45 read from the end mark 11:55 and stop at 11:45.
        var index = journeys.size - 1
        var firstShownJourneyIndex: Int? = null
        while (true) {
            val journey = journeys[index]

            if (journey.arrivalTime + 10 * 60 * 1000 < options.timeMillis) {
                // This is a journey which arrives too early
                if (firstShownJourneyIndex == null) {
                    firstShownJourneyIndex = index
                }
                break
            }

            if (journey.arrivalTime < options.timeMillis) {
                // This journey arrives before the search time, but soon enough to be displayed
                firstShownJourneyIndex = index
            }

            if (index - 1 < 0) {
                // No earlier journey
                break
            }
            index -= 1
        }
        // Non-null because foundEarlyJourney means the scan meets an early-arriving journey, which
        // sets the index if nothing else did.
        val fromTime = journeys[firstShownJourneyIndex!!].departureTime / 1000
        val toTime = fromTime + 20 * 60
        return SearchResult(
            journeys = journeys.filter { it.departureTime / 1000 in fromTime..<toTime },
            fromTime = fromTime.toInt(),
            toTime = toTime.toInt(),
        )
    }

    @Synchronized
    fun ensureInitialized() {
        if (initialized) return
        TimetableManager.awaitReady()
        initializeLibrary()
    }

    @Synchronized
    fun canHandle(options: SearchOptions): Boolean {
        ensureInitialized()
        // None of these options is passed to LibRaptor, so any of them makes the search unhandled.
        if (options.via != null) return false
        if (options.onlyAccessible) return false
        if (options.onlyBabyCarriage) return false
        if (options.onlyBike) return false

        return if (options.start.id == null || options.end.id == null) false
        else
            LibRaptor.canHandleSearch(options.start.id, options.end.id, options.timeMillis/1000)
    }

    @Synchronized
    fun initializeLibrary() {
        // Without a "pid" package or file, LibRaptor.initialize is skipped.
        val mapPackage = TimetableManager.timetablesLiveData.value?.get("pid")
        mapPackage?.file?.let { file -> LibRaptor.initialize(file.absolutePath) }
        initialized = true
    }
}
