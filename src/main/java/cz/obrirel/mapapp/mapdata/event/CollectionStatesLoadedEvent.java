package cz.obrirel.mapapp.mapdata.event;

import cz.obrirel.mapapp.collections.NCollectionStateVector;

/**
 * Event posted when statuses of data collections are loaded
 */
@SuppressWarnings({"unused"})
public class CollectionStatesLoadedEvent {

    /**
     * Vector of collection states
     */
    public final NCollectionStateVector collections;

    // Posted by NMapDataRequestDispatcher; NMapDataController hands the vector to native
    // collectionStatesLoaded on the main thread.
    public CollectionStatesLoadedEvent(
            final NCollectionStateVector collections
    ) {
        this.collections = collections;
    }
}
