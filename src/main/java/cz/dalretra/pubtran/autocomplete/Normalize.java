package cz.dalretra.pubtran.autocomplete;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Search key of a place or town name: lower case, no diacritics, every run of characters other than
 * letters and digits turned into one space, no space at either end. "Beroun, Husovo náměstí" gives
 * "beroun husovo namesti". The names in places.bin are stored in this form and queries are matched
 * against them, so both sides must go through here.
 */
public abstract class Normalize {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    public static String normalize(String name) {
        String plain = MARKS.matcher(Normalizer.normalize(name, Normalizer.Form.NFD)).replaceAll("");
        return SEPARATORS.matcher(plain.toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }
}
