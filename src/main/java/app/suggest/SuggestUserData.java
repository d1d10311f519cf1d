/*
 * Plain holder for suggestion details; poiTypeId is null when absent or zero, and parseResults
 * never leaves the coordinates as NaN.
 */
package app.suggest;

public class SuggestUserData {

    public int id;
    public String district;
    public String municipality;
    public String poiType;
    public String source;
    public String suggestFirstRow;
    public String suggestSecondRow;
    public double latitude;
    public double longitude;
    public Integer poiTypeId;
}
