/*
 * Pairs a Place with a float relevance score, both fixed at construction and exposed through
 * getters.
 */
package cz.dalretra.pubtran.domain;

public class RankedPlace {
    private final Place place;
    private final float relevanece;

    public RankedPlace(Place place, float relevance) {
        this.relevanece = relevance;
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public float getRelevance() {
        return relevanece;
    }
}
