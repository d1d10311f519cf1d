/*
 * Holds one suggestion's category and its parsed user data, filled by SuggestClient.
 */
package app.suggest;

public class SuggestItem {
    public String category;
    public SuggestUserData userData;
}
