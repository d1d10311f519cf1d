package cz.obrirel.mapapp.mapdata.event;

import cz.obrirel.mapapp.collections.NCollectionVector;

/**
 * Event posted when data collections are loaded
 */
@SuppressWarnings({"unused"})
public class CollectionsLoadedEvent {

    /**
     * Vector of available data collections
     */
    public final NCollectionVector collections;

    // Built from getCollections() in the dispatcher, then forwarded to native collectionsLoaded.
    public CollectionsLoadedEvent(final NCollectionVector collections) {
        this.collections = collections;
    }
}
