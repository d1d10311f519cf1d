package cz.obrirel.libmapy.poi;

import android.text.TextUtils;

import java.io.File;

public class PoiUtils {

    /**
     * Vygenerovat cestu k obrazku POI.
     *
     * @param poiIconBaseDirectory Basedir pro adresare
     * @param poiIconPath Nazev souboru obrazku POI
     * @return Cesta, nebo null pokud soubor neexistuje
     */
    public static String resolvePoiIconPath(String poiIconBaseDirectory, String poiIconPath) {
        if (TextUtils.isEmpty(poiIconPath)) {
            return null;
        }

        // No separator is added, so the base directory must end with one. For example, "/icons/" +
        // "a.png" gives "/icons/a.png".
        String path = poiIconBaseDirectory + poiIconPath;
        if (new File(path).exists()) {
            return path;
        }

        return null;
    }
}
