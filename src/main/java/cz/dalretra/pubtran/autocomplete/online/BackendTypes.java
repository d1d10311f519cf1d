/*
 * Plain data holders for a suggestion response: each Suggestion pairs a category string with a
 * UserData record of place details, which GetSuggestions.parse fills field by field.
 */
package cz.dalretra.pubtran.autocomplete.online;

@SuppressWarnings("unused")
public class BackendTypes {

    public class SuggestionsResult {

        public Suggestion[] result;

    }

    public static class Suggestion {

        public String category;
        public UserData userData;

    }

    public static class UserData {

        public String district;
        public int id;
        public double latitude;
        public double longitude;
        public String municipality;
        public String poiType;
        /**
         * Boxed so that the parser can store a missing or zero type id as null.
         */
        public Integer poiTypeId;

        public String source;
        public String suggestFirstRow;
        public String suggestSecondRow;
    }

}
