/*
 * Updates the on-device stop data file in place. It reads the whole file, asks the backend for
 * changes since the version held in its last four bytes, and writes a new file to a ".tmp" sibling
 * before swapping it in. The layout is two string-to-index maps, then place records in a fixed
 * field order, then a trailer of record count and version. Stored records are walked in order:
 * unchanged ones are copied byte for byte, changed ones are re-encoded, deleted ones are dropped,
 * and places whose id is not yet stored are appended at the end.
 */
package cz.dalretra.pubtran.updater;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.autocomplete.DataFile;
import cz.dalretra.pubtran.autocomplete.Normalize;
import cz.dalretra.pubtran.utils.Preferences;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class Updater {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

    public static void maybeUpdate() {
        long t = Preferences.getLong("UPDATE_TIME");
        if (System.currentTimeMillis() - t > UPDATE_INTERVAL) {
            // The timestamp is saved before the thread starts, so a failed or slow update is not
            // retried until another full interval has passed.
            Preferences.setLong("UPDATE_TIME", System.currentTimeMillis());

            new Thread() {
                @Override
                public void run() {
                    update();
                }
            }.start();
        }
    }

    /**
     * Returns true when the file was already current or was replaced, and false when reading,
     * fetching, writing or swapping fails; synchronized stops two runs from writing the same tmp
     * file at once.
     */
    public static synchronized boolean update() {
        AutocompleteJni.get(App.get());

        File dataFile = DataFile.getFile();
        File tmpFile = new File(dataFile.getParentFile(), dataFile.getName() + ".tmp");

        byte[] contents;
        try {
            contents = readFile(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }

        // The last four bytes of the file hold the data version as a big-endian value.
        int currentVersion = readUint32(contents, contents.length - 4);

        Diff diff;
        try {
            diff = FetchDiff.fetchDiff(currentVersion);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log("current version = " + currentVersion);
            Crashlytics.logException(e);
            return false;
        }

        if (diff.version <= currentVersion) {
            // Original data is up to date - no need to update.
            return true;
        }

        boolean result = applyDiff(contents, diff, dataFile, tmpFile);

        // This runs after applyDiff whether or not it succeeded, but not on the early returns
        // above.
        AutocompleteJni.get(App.get()).init();

        return result;
    }

    private static boolean applyDiff(byte[] data, Diff diff, File dataFile, File tmpFile) {
        DataOutputStream os = null;
        try {
            os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));

            applyDiff(data, diff, os);
            // Closing inside the try flushes the buffer, so a late write error is caught and
            // reported here; closeQuietly in finally covers the path where an exception skipped
            // this close.
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        } finally {
            IOUtils.closeQuietly(os);
        }

        // The old file is deleted before the rename, and either step failing returns false without
        // logging.
        if (!dataFile.delete()) {
            return false;
        }

        if (!tmpFile.renameTo(dataFile)) {
            return false;
        }

        return true;
    }

    private static void applyDiff(byte[] data, Diff diff, DataOutputStream os) throws IOException {
        // The eight-byte trailer holds the record count followed by the version, and the count
        // tells the loop how many records to walk.
        int alphaSize = readUint32(data, data.length - 8);
        int offset = 0;

        HashMap<String, Integer> municipalityToId = new HashMap<String, Integer>();
        // readMap returns the offset just past the map, so the municipality map's bytes are copied
        // unchanged while its names are kept for writePlace.
        offset = readMap(data, offset, municipalityToId);
        os.write(data, 0, offset);

        HashMap<String, Integer> districtToId = new HashMap<String, Integer>();
        int districtsStart = offset;
        offset = readMap(data, offset, districtToId);
        os.write(data, districtsStart, offset - districtsStart);

        int placesWritten = 0;
        for (int alphaRank = 0; alphaRank < alphaSize; alphaRank += 1) {
            int placeStart = offset;

            // The place id is read big-endian, the same way readUint32 reads it.
            int id = (readUint8(data, offset) << 24) + (readUint8(data, offset + 1) << 16)
                    + (readUint8(data, offset + 2) << 8) + readUint8(data, offset + 3);
            offset += 4;

            // These fields are only skipped to find where the record ends, because a kept record
            // is copied with its original bytes.
            offset += 1; // type0, type1
            offset += 1; // type2, type3
            offset += 1; // municipalityIndex hi
            offset += 1; // municipalityIndex lo
            offset += 1; // districtIndex

            // The icon type is not in the diff, so a changed place keeps the one it already had.
            int iconType = readUint8(data, offset);
            offset += 1;

            offset += 4; // lat
            offset += 4; // lon

            // The normalized names are length-prefixed strings ended by a zero byte; for example,
            // the bytes 03 x y z 00 move the offset forward by 5.
            while (data[offset] != 0) { // normalized title and alias
                offset += 1 + readUint8(data, offset);
            }
            offset += 1;

            offset += 1 + readUint8(data, offset); // original title

            // When an id is both deleted and changed, the deletion wins.
            if (!diff.deleted.contains(id)) {
                if (diff.newOrChanged.containsKey(id)) {
                    NewOrChanged place = diff.newOrChanged.get(id);
                    writePlace(place, os, municipalityToId, districtToId, iconType);
                    placesWritten++;
                    // Removing the entry leaves only ids that were not found in the file, and the
                    // loop below appends those as new places.
                    diff.newOrChanged.remove(place.id);
                } else {
                    os.write(data, placeStart, offset - placeStart);
                    placesWritten++;
                }
            }
        }

        for (NewOrChanged place : diff.newOrChanged.values()) {
            if (diff.deleted.contains(place.id)) {
                continue;
            }
            // New places get icon type 0.
            writePlace(place, os, municipalityToId, districtToId, 0);
            placesWritten++;
        }

        // The count written here is what the next run reads back from length - 8.
        os.writeInt(placesWritten);
        os.writeInt(diff.version);
    }

    /**
     * Reads a uint32 entry count, then for each entry a uint32 value, one length byte and that
     * many UTF-8 key bytes; it fills the map and returns the offset past the last entry, and a
     * repeated key keeps its later value.
     */
    private static int readMap(byte[] data, int offset, Map<String, Integer> map) {
        int mapSize = readUint32(data, offset);
        offset += 4;

        for (int i = 0; i < mapSize; i++) {
            int value = readUint32(data, offset);
            offset += 4;

            int keyLength = readUint8(data, offset);
            offset += 1;

            String key;
            try {
                key = new String(data, offset, keyLength, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch cannot be reached.
                throw new AssertionError();
            }
            offset += keyLength;

            map.put(key, value);
        }

        return offset;
    }

    private static int readUint8(byte[] data, int offset) {
        return (data[offset] & 0xff);
    }

    /**
     * Reads big-endian, so the bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives
     * a negative int.
     */
    private static int readUint32(byte[] data, int offset) {
        return (((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] data = new byte[(int)file.length()];
            // The whole file is read with a single read call, and getting fewer bytes than the
            // file length throws.
            if (is.read(data) != file.length()) {
                throw new IOException();
            }
            return data;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private static void writePlace(NewOrChanged place, DataOutputStream os,
                                   Map<String, Integer> municipalityToId,
                                   Map<String, Integer> districtToId, int iconType)
            throws IOException {
        os.writeInt(place.id);

        // Up to four type codes are packed as nibbles, with 15 meaning none; for example, types
        // [2, 6] give a first byte of (2<<4)+6 = 0x26 and a second byte of 0xFF.
        List<Integer> types = determineTypes(place.poiName);
        int type0 = types.size() > 0 ? types.get(0) : 15;
        int type1 = types.size() > 1 ? types.get(1) : 15;
        int type2 = types.size() > 2 ? types.get(2) : 15;
        int type3 = types.size() > 3 ? types.get(3) : 15;

        os.write((byte)((type0 << 4) + type1));
        os.write((byte)((type2 << 4) + type3));

        Integer municipalityIndex = municipalityToId.get(place.municipality);
        // Names not found in the maps are stored as 0xffff for the municipality and 0xff for the
        // district; writeShort and write keep only the low 16 and 8 bits.
        os.writeShort(municipalityIndex != null ? municipalityIndex: 0xffff);

        Integer districtIndex = districtToId.get(place.district);
        os.write(districtIndex != null ? districtIndex : 0xff);

        os.write(iconType);
        // Coordinates are stored as micro-degrees truncated toward zero, so 50.0875 becomes
        // 50087500.
        os.writeInt((int)(place.lat * 1e6));
        os.writeInt((int)(place.lon * 1e6));

        // Type 0 at the front only comes from determineTypes finding no keyword, and such a place
        // is indexed by title alone; any other place gets the municipality appended, for example
        // "Florenc" becomes "Florenc Praha", before normalizing.
        boolean isCity = types.get(0) == 0;
        byte[] title = Normalize.normalize(place.title + (isCity ? "" : (" " + place.municipality))).getBytes();
        os.write(title.length);
        os.write(title);

        if (place.alias != null) {
            byte[] alias = Normalize.normalize(place.alias + (isCity ? "" : (" " + place.municipality))).getBytes();
            os.write(alias.length);
            os.write(alias);
        }

        // This zero byte is what ends the name-skipping loop in applyDiff when the file is read on
        // the next run.
        os.write(0); // end of normalized names

        byte[] original_title = place.title.getBytes();
        os.write(original_title.length);
        os.write(original_title);
    }

    /**
     * Adds one code for each keyword phrase found in poiName, in the fixed order of the checks, so
     * "Zastávka tramvaje" gives [2] and a name with several phrases gives several codes; when
     * nothing matches, the result is [0].
     */
    private static List<Integer> determineTypes(String poiName) {
        List<Integer> types = new ArrayList<Integer>();

        if (poiName.contains("Vlaková stanice") || poiName.contains("Vlaková zastávka")) {
            types.add(1);
        }

        if (poiName.contains("Stanice metra A")) {
            types.add(3);
        }

        if (poiName.contains("Stanice metra B") || poiName.contains("Stanice metra A/B")) {
            types.add(4);
        }

        if (poiName.contains("Stanice metra C") || poiName.contains("Stanice metra A/C")
                || poiName.contains("Stanice metra B/C")) {
            types.add(5);
        }

        if (poiName.contains("Zastávka tramvaje")) {
            types.add(2);
        }

        if (poiName.contains("Zastávka trolejbusu")) {
            types.add(7);
        }

        if (poiName.contains("Autobusové nádraží") || poiName.contains("Zastávka autobusu")) {
            types.add(6);
        }

        if (poiName.contains("Přívoz")) {
            types.add(9);
        }

        if (poiName.contains("Stanice lanovky")) {
            types.add(8);
        }

        if (types.size() == 0) {
            types.add(0);
        }

        return types;
    }

    /**
     * One place from the diff's "created" array, used both for new ids and to replace records
     * already stored.
     */
    private static class NewOrChanged {
        private final int id;
        private final double lat, lon;
        private final String municipality;
        private final String poiName;
        private final String title;
        private final String alias;
        private final String district;

        public NewOrChanged(AnucStruct place) {
            id = place.getInt("id");
            lat = place.getDouble("lat");
            lon = place.getDouble("lon");
            municipality = place.getString("municipality");
            poiName = place.getString("poi_name", "");
            title = place.getString("title");
            // A missing or empty alias becomes null, so writePlace writes only the title as a
            // normalized name.
            alias = place.getString("alias", "").equals("") ? null : place.getString("alias");
            String districtString = place.getString("district");
            // The "okres " prefix is removed, and the remaining name is what writePlace looks up
            // in the district map.
            district = districtString.startsWith("okres ") ?
                    districtString.substring("okres ".length()) : districtString;
        }
    }

    /**
     * Parsed backend reply: the target version, the ids to drop, and the places to add or replace,
     * keyed by id.
     */
    public static class Diff {
        private final int version;
        private final Set<Integer> deleted;
        private final Map<Integer, NewOrChanged> newOrChanged;

        public Diff(MapAnucStruct diff) {
            version = diff.getInt("version");

            deleted = new HashSet<Integer>();
            AnucArray deletedArray = diff.getArray("deleted");
            for (int i = 0; i < deletedArray.getLength(); i++) {
                deleted.add(deletedArray.getInt(i));
            }

            newOrChanged = new HashMap<Integer, NewOrChanged>();
            AnucArray newOrChangedArray = diff.getArray("created");
            for (int i = 0; i < newOrChangedArray.getLength(); i++) {
                NewOrChanged place = new NewOrChanged(newOrChangedArray.getStruct(i));
                // A later entry with the same id replaces an earlier one.
                newOrChanged.put(place.id, place);
            }
        }
    }
}
