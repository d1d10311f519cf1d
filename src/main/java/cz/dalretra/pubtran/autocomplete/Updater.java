/*
 * Brings the local places.bin data file up to the server's newest version by applying a diff.
 * update reads the whole file and takes the version number from its last four bytes. It asks the
 * server for changes since that version and, if the reply is newer, streams a rebuilt file into
 * places.bin.tmp. The rebuilt file copies the municipality and district tables unchanged, then
 * copies, replaces or drops each place record, appends new places, and ends with the new place
 * count and version. The temp file then replaces the original, and the native cache is
 * reinitialized.
 */
package cz.dalretra.pubtran.autocomplete;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.utils.NetUtils;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucException;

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
    private static final String URL = "http://autocomplete.example:8639";

    /**
     * Synchronized so two runs never write the temp file or swap files at once. Returns false if
     * reading or fetching fails, and true when the server has nothing newer.
     */
    public static synchronized boolean update() {
        boolean updated = false;

        AutocompleteJni.getInstance();
        File dataFile = new File(App.get().getFilesDir(), "places.bin");
        File newFile = new File(App.get().getFilesDir(), "places.bin.tmp");

        byte[] data;
        try {
            data = readFile(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
            return updated;
        }

        // The file ends with two big-endian ints: the place count at length-8 and the data version
        // at length-4.
        int minorId = readUint32(data, data.length - 4);
        Diff diff;
        try {
            diff = fetchDiff(minorId);
        } catch (Exception e) {
            e.printStackTrace();
            return updated;
        }

        // When the version is newer, initCache runs whatever applyDiff returns.
        if (diff.version > minorId) {
            updated = applyDiff(data, diff, dataFile, newFile);
            AutocompleteJni.getInstance().initCache();
        } else {
            updated = true;
        }

        return updated;
    }

    /**
     * Sends the current version to the server. Any status other than 200 throws, so update gives
     * up without touching the file.
     */
    private static Diff fetchDiff(int minorId) throws AnucException {
        MapAnucStruct data = NetUtils.callFrpc(URL, "stop.pubtran", minorId);
        if (data.getInt("status") != 200) {
            throw new AnucException("Wrong status: " + data.getInt("status"));
        }
        return new Diff(data);
    }

    /**
     * Returns true only when the old file is deleted and the temp file is renamed into its place.
     */
    private static boolean applyDiff(byte[] data, Diff diff, File dataFile, File newFile) {
        boolean result = false;
        DataOutputStream os = null;
        try {
            os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
            applyDiff(data, diff, os);
            // Closing here flushes the buffered bytes before the rename. A failed close skips the
            // swap, and closeQuietly in finally releases the stream on every path.
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } finally {
            IOUtils.closeQuietly(os);
        }
        result = dataFile.delete() && newFile.renameTo(dataFile);
        return result;
    }

    /**
     * Builds the new file layout in a single pass over the old bytes: two title-to-id maps, then
     * the place records, then the count and version trailer.
     */
    private static void applyDiff(byte[] data, Diff diff, DataOutputStream os) throws IOException {
        int i = 0;
        int startIndex;
        int placesCount = readUint32(data, data.length - 8);
        int newPlaceCount = 0;

        startIndex = i;
        Map<String, Integer> municipalityMap = new HashMap<>();
        i = readMap(data, i, municipalityMap);
        // startIndex is 0 here, so i is also the byte length of the first map.
        os.write(data, startIndex, i + 0);

        startIndex = i;
        Map<String, Integer> districtMap = new HashMap<>();
        i = readMap(data, i, districtMap);
        os.write(data, startIndex, i - startIndex);

        // Each record is a 4-byte id, 14 fixed bytes, then two strings, each prefixed by a
        // one-byte length. The fixed bytes match writePlace: types 2, municipality 2, district 1,
        // zero 1, lat 4, lon 4.
        for (int j=0; j < placesCount; j++) {
            startIndex = i;
            int id = ((data[i++]&0xff)<<24)+((data[i++]&0xff)<<16)+((data[i++]&0xff)<<8)+(data[i++]&0xff);
            i += 2 + 4 + 8; //types(16), municipalityId(16), districtId(8), one more byte(8), lat(32), lon(32)

            int length = (data[i++]&0xff);
            i += length;

            length = (data[i++]&0xff);
            i += length;

            // Deletion is checked first, so an id that is both deleted and changed is dropped.
            if (diff.deleted.contains(id)) {
                System.out.println("deleted: " + id);
            } else if (diff.newOrChanged.containsKey(id)) {
                NewOrChanged place = diff.newOrChanged.get(id);
                System.out.println("changed: " + place.title);
                writePlace(place, os, municipalityMap, districtMap);
                newPlaceCount++;
                // Removing applied entries leaves only ids absent from the file, which the next
                // loop appends as additions.
                diff.newOrChanged.remove(place.id);
            } else {
                os.write(data, startIndex, i - startIndex);
                newPlaceCount++;
            }
        }

        for (NewOrChanged place: diff.newOrChanged.values()) {
            if (diff.deleted.contains(place.id)) {
                continue;
            }
            System.out.println("added: " + place.title);
            writePlace(place, os, municipalityMap, districtMap);
            newPlaceCount++;
        }

        os.writeInt(newPlaceCount);
        os.writeInt(diff.version);
    }

    /**
     * Reads a uint32 count followed by that many entries. Each entry is a uint32 id, a one-byte
     * length and that many UTF-8 bytes, stored as title to id. Returns the index just past the
     * map, and a duplicate title keeps the later id.
     */
    private static int readMap(byte[] data, int i, Map<String, Integer> map) {
        int size = readUint32(data, i);
        i += 4;
        for (int j=0; j < size; j++) {
            int id = readUint32(data, i);
            i += 4;

            int length = readUint8(data, i);
            i += 1;
            String title;
            try {
                title = new String(data, i, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError();
            }
            i += length;

            map.put(title, id);
        }
        return i;
    }

    private static int readUint8(byte[] data, int startIndex) {
        return (data[startIndex]&0xff);
    }

    /**
     * Big-endian; for example, bytes 00 00 01 02 give 258.
     */
    private static int readUint32(byte[] data, int startIndex) {
        return ((data[startIndex]&0xff)<<24)+((data[startIndex + 1]&0xff)<<16)+((data[startIndex + 2]&0xff)<<8)+(data[startIndex + 3]&0xff);
    }

    /**
     * Reads the whole file into memory in a single read call and throws if fewer bytes than the
     * file length arrive.
     */
    private static byte[] readFile(File file) throws IOException {
        byte[] data;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            data = new byte[(int) file.length()];
            if (is.read(data) != file.length()) {
                throw new IOException();
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
        return data;
    }

    private static void writePlace(NewOrChanged place, DataOutputStream os, Map<String, Integer> municipalities, Map<String, Integer> districts) throws IOException {
        os.writeInt(place.id);
        int t0, t1, t2, t3;

        // Only the first four types are kept, each packed into a nibble, and 15 fills empty slots.
        // For example, types [1, 6] give bytes 0x16 and 0xFF.
        List<Integer> types = determineTypes(place.poiName);
        int typesCount = types.size();
        t0 = typesCount > 0 ? types.get(0) : 15;
        t1 = typesCount > 1 ? types.get(1) : 15;
        t2 = typesCount > 2 ? types.get(2) : 15;
        t3 = typesCount > 3 ? types.get(3) : 15;
        os.write((t0<<4) + t1);
        os.write((t2<<4) + t3);

        Integer municipalityId = municipalities.get(place.municipality);
        // Titles missing from the maps get the all-ones id, 0xFFFF for municipality and 0xFF for
        // district.
        os.writeShort(municipalityId != null ? municipalityId : 0xFFFF);

        Integer districtId = districts.get(place.district);
        os.write(districtId != null ? districtId : 0xFF);

        os.write(0);
        // Coordinates are stored as integer microdegrees, truncated; for example, 50.5 becomes
        // 50500000.
        os.writeInt((int) (place.lat * 1e6));
        os.writeInt((int) (place.lon * 1e6));

        // These bytes use the platform default charset, and write keeps only the low byte of the
        // length, so the prefix is right only for strings under 256 bytes.
        byte[] bytes = Normalize.normalize(place.title).getBytes();
        os.write(bytes.length);
        os.write(bytes);

        bytes = place.title.getBytes();
        os.write(bytes.length);
        os.write(bytes);
    }

    /**
     * Maps marker phrases in the POI name to type codes, in the order checked. A name can match
     * several phrases, and a name matching none gets type 0.
     */
    private static List<Integer> determineTypes(String poiName) {
        List<Integer> types = new ArrayList<>();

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
     * Holds a server reply: ids to drop, taken from "disable"; places keyed by id, taken from
     * "stop", where a repeated id keeps the last entry; and the target version.
     */
    private static class Diff {
        private final Set<Integer> deleted;
        private final Map<Integer, NewOrChanged> newOrChanged;
        private final int version;

        public Diff(MapAnucStruct data) {
            version = data.getInt("version");

            deleted = new HashSet<>();
            AnucArray deletedArray = data.getArray("disable");
            for (int i=0; i < deletedArray.getLength(); i++) {
                int id = deletedArray.getStruct(i).getInt("id");
                deleted.add(id);
            }

            newOrChanged = new HashMap<>();
            AnucArray newArray = data.getArray("stop");
            for (int i=0; i < newArray.getLength(); i++) {
                AnucStruct struct = newArray.getStruct(i);
                NewOrChanged p = new NewOrChanged(struct);
                newOrChanged.put(p.id, p);
            }
        }
    }

    private static class NewOrChanged {
        private final String country;
        private final String district;
        private final int id;
        private final double lat;
        private final double lon;
        private final String municipality;
        private final String poiName;
        private final int popularity;
        private final int priority;
        private final String region;
        private final double relevance;
        private final String title;
        private final int typeId;

        public NewOrChanged(AnucStruct struct) {
            country = struct.getString("country");
            district = struct.getString("district");
            id = struct.getInt("id");
            lat = struct.getDouble("lat");
            lon = struct.getDouble("lon");
            municipality = struct.getString("municipality");
            poiName = struct.getString("poi_name");
            popularity = struct.getInt("popularity");
            priority = struct.getInt("priority");
            region = struct.getString("region");
            relevance = struct.getDouble("relevance");
            title = struct.getString("title");
            typeId = struct.getInt("type_id");
        }
    }
}
