/*
 * Keeps the local stop-search data file current by fetching the changes made since its stored
 * version and rewriting the file with them. updateIfStale starts refresh on a new thread at most
 * once per MAX_AGE. refresh reads the whole file and asks StopsApi for a Snapshot; when that
 * snapshot is newer, writeMerged streams the patched data to a temporary file and replaceCache
 * swaps it in. The file holds a municipality table, a district table, the stop records and an
 * eight-byte trailer of stop count then version, all big-endian as DataOutputStream writes them.
 */
package app.stops;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.autocomplete.DataFile;
import cz.dalretra.pubtran.autocomplete.Normalize;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.AppPrefs;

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

public abstract class StopsCache
{
	private static final long MAX_AGE = 86400000;

	/**
	 * Writes one stop record: id, two bytes holding up to four 4-bit transport types (0xF for an
	 * empty slot), municipality and district indexes (0xFFFF and 0xFF when absent from the
	 * tables), flags, coordinates in millionths of a degree, the normalized search names, and the
	 * raw title.
	 */
	private static void writeStop(Stop stop, DataOutputStream out, Map<String, Integer> municipalityMap,
			Map<String, Integer> districtMap, int flags) throws IOException
	{
		out.writeInt(stop.stopId);

		List<Integer> transportTypes = transportTypes(stop.poiName);
		int t0 = 0xF, t1 = 0xF, t2 = 0xF, t3 = 0xF;
		int numTypes = transportTypes.size();
		if (numTypes > 0)
			t0 = transportTypes.get(0);
		if (numTypes > 1)
			t1 = transportTypes.get(1);
		if (numTypes > 2)
			t2 = transportTypes.get(2);
		if (numTypes > 3)
			t3 = transportTypes.get(3);

		out.write((byte) (t0 << 4) + t1);
		out.write((byte) (t2 << 4) + t3);

		Integer municipality = municipalityMap.get(stop.municipality);
		out.writeShort(municipality != null ? municipality : 0xFFFF);

		Integer district = districtMap.get(stop.district);
		out.write(district != null ? district : 0xFF);

		out.write(flags);

		// For example, latitude 50.087451 becomes 50087451.
		out.writeInt((int) (stop.lat * 1000000));
		out.writeInt((int) (stop.lon * 1000000));

		// Stops of unknown type are stored without the municipality suffix
		boolean unknownType = transportTypes.get(0) == 0;

		String fullName = stop.title + (unknownType ? "" : " " + stop.municipality);
		byte[] fullNameBytes = Normalize.normalize(fullName).getBytes();
		out.write(fullNameBytes.length);
		out.write(fullNameBytes);

		if (stop.alias != null)
		{
			String suffix = unknownType ? "" : " " + stop.municipality;
			byte[] fullNameBytes2 = Normalize.normalize(stop.alias + suffix).getBytes();
			out.write(fullNameBytes2.length);
			out.write(fullNameBytes2);
		}

		// This zero length byte ends the list of search names that writeMerged skips over.
		out.write(0);

		byte[] fullName2Bytes = stop.title.getBytes();
		out.write(fullName2Bytes.length);
		out.write(fullName2Bytes);
	}

	private static void writeMerged(byte[] cache, Snapshot snapshot, DataOutputStream out)
			throws IOException
	{
		// The stop count is the first half of the trailer, eight bytes before the end.
		int totalStops = readInt(cache, cache.length - 8);

		// Write municipality table
		Map<String, Integer> municipalityMap = new HashMap<>();
		// Both tables are copied byte for byte while their name-to-index maps are built, so a stop
		// can only refer to names that are already in the file.
		int pos = readStrings(cache, 0, municipalityMap);
		out.write(cache, 0, pos);

		// Write district table
		Map<String, Integer> districtMap = new HashMap<>();
		int districtStart = pos;
		pos = readStrings(cache, pos, districtMap);
		out.write(cache, districtStart, pos - districtStart);

		int stopsTotal = 0;

		// Copy and patch existing stops
		for (int i = 0; i < totalStops; i++)
		{
			int start = pos;
			int stopId = readInt(cache, pos);
			// Skips the id, the two type bytes, the municipality short and the district byte to
			// reach flags; the next 9 bytes cover flags and both coordinates.
			pos += 9;
			int flags = readByte(cache, pos);
			pos += 9;
			// Skip searchable names, terminated by a zero byte
			while (cache[pos] != 0)
				pos += readByte(cache, pos) + 1;
			pos++;
			pos += readByte(cache, pos) + 1; // Skip title

			if (snapshot.deleted.contains(stopId))
				continue;

			Stop existing = snapshot.stopsById.get(stopId);
			if (existing != null)
			{
				// A changed stop is rewritten from the snapshot but keeps its old flags; removing
				// it from the map leaves only brand-new stops for the loop below.
				writeStop(existing, out, municipalityMap, districtMap, flags);
				stopsTotal++;
				snapshot.stopsById.remove(existing.stopId);
			}
			else
			{
				out.write(cache, start, pos - start);
				stopsTotal++;
			}
		}

		// Write new stops
		for (Stop stop : snapshot.stopsById.values())
		{
			if (snapshot.deleted.contains(stop.stopId))
				continue;
			writeStop(stop, out, municipalityMap, districtMap, 0);
			stopsTotal++;
		}

		// Write meta
		out.writeInt(stopsTotal);
		out.writeInt(snapshot.version);
	}

	/**
	 * Returns false when writing the temporary file, deleting the old file or renaming fails.
	 */
	private static boolean replaceCache(byte[] cache, Snapshot snapshot, File current, File temp)
	{
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			writeMerged(cache, snapshot, out);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
		finally
		{
			IOUtils.closeQuietly(out);
		}

		// Replace old cache file
		if (!current.delete())
			return false;
		if (!temp.renameTo(current))
			return false;

		return true;
	}

	/**
	 * Maps phrases in the POI description to transport codes; the order of these checks decides
	 * which four codes writeStop keeps, and a stop that matches none gets the single code 0.
	 */
	private static List<Integer> transportTypes(String poiName)
	{
		List<Integer> r = new ArrayList<>();

		if (poiName.contains("Vlakov\u00e1 stanice") || poiName.contains("Vlakov\u00e1 zast\u00e1vka"))
			r.add(1);
		if (poiName.contains("Stanice metra A"))
			r.add(3);
		if (poiName.contains("Stanice metra B") || poiName.contains("Stanice metra A/B"))
			r.add(4);
		if (poiName.contains("Stanice metra C") || poiName.contains("Stanice metra A/C") ||
				poiName.contains("Stanice metra B/C"))
			r.add(5);
		if (poiName.contains("Zast\u00e1vka tramvaje"))
			r.add(2);
		if (poiName.contains("Zast\u00e1vka trolejbusu"))
			r.add(7);
		if (poiName.contains("Autobusov\u00e9 n\u00e1dra\u017e\u00ed") || poiName.contains("Zast\u00e1vka autobusu"))
			r.add(6);
		if (poiName.contains("P\u0159\u00edvoz"))
			r.add(9);
		if (poiName.contains("Stanice lanovky"))
			r.add(8);

		if (r.size() == 0)
			r.add(0);

		return r;
	}

	public static void updateIfStale()
	{
		// The timestamp is saved before the refresh runs, so a failed refresh is not retried until
		// MAX_AGE has passed again.
		long lastUpdate = AppPrefs.getLong("UPDATE_TIME");
		if (System.currentTimeMillis() - lastUpdate > MAX_AGE)
		{
			AppPrefs.putLong("UPDATE_TIME", System.currentTimeMillis());
			new Thread()
			{
				@Override
				public void run()
				{
					refresh();
				}
			}.start();
		}
	}

	private static byte[] readFile(File file) throws IOException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// Reads the whole file with one read call and treats a short read as an error.
			byte[] buffer = new byte[(int) file.length()];
			if (in.read(buffer) != file.length())
				throw new IOException();
			return buffer;
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Parses a count-prefixed table whose entries are an int index, a one-byte length and UTF-8
	 * bytes into a name-to-index map, and returns the offset just past the table.
	 */
	private static int readStrings(byte[] bytes, int ptr, Map<String, Integer> map)
	{
		int numStrings = readInt(bytes, ptr);
		ptr += 4;

		for (int i = 0; i < numStrings; i++)
		{
			int index = readInt(bytes, ptr);
			ptr += 4;
			int length = readByte(bytes, ptr);
			ptr++;
			String string;
			try
			{
				string = new String(bytes, ptr, length, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new AssertionError();
			}
			ptr += length;
			map.put(string, index);
		}

		return ptr;
	}

	/**
	 * Big-endian decoding to match DataOutputStream.writeInt; bytes 00 00 01 02 give 258.
	 */
	private static int readInt(byte[] b, int offset)
	{
		return ((b[offset] & 0xFF) << 24) + ((b[offset + 1] & 0xFF) << 16) +
				((b[offset + 2] & 0xFF) << 8) + (b[offset + 3] & 0xFF);
	}

	private static int readByte(byte[] bytes, int ptr)
	{
		return bytes[ptr] & 0xFF;
	}

	public static boolean refresh()
	{
		// Locking on the class stops a background refresh and a direct call from rewriting the
		// file at the same time.
		synchronized (StopsCache.class)
		{
			AutocompleteJni.getInstance();
			File current = DataFile.getFile();
			File temp = new File(current.getParentFile(), current.getName() + ".tmp");

			byte[] cache;

			// Read local cache file to memory
			try
			{
				cache = readFile(current);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
				return false;
			}

			int version = readInt(cache, cache.length - 4);
			Snapshot snapshot;

			// Get merge snapshot from cloud
			try
			{
				snapshot = StopsApi.fetchSnapshot(version);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().log("current version = " + version);
				FirebaseCrashlytics.getInstance().recordException(e);
				return false;
			}

			// Rebuild and replace local cache file
			if (snapshot.version > version)
			{
				boolean ret = replaceCache(cache, snapshot, current, temp);
				// The autocomplete engine reloads its cache even when replaceCache returned false.
				AutocompleteJni.getInstance().initCache();
				return ret;
			}

			return true;
		}
	}

	public static class Snapshot
	{
		private final int version;
		private final Set<Integer> deleted;
		private final Map<Integer, Stop> stopsById;

		/**
		 * writeMerged removes entries from stopsById as it uses them, so a snapshot can be merged
		 * only once.
		 */
		public Snapshot(MapAnucStruct struct)
		{
			version = struct.getInt("version");

			deleted = new HashSet<>();
			AnucArray deletedArray = struct.getArray("deleted");
			for (int i = 0; i < deletedArray.getLength(); i++)
				deleted.add(deletedArray.getInt(i));

			stopsById = new HashMap<>();
			AnucArray created = struct.getArray("created");
			for (int i = 0; i < created.getLength(); i++)
			{
				AnucStruct entry = created.getStruct(i);
				Stop stop = new Stop(entry);
				stopsById.put(stop.stopId, stop);
			}
		}
	}

	private static class Stop
	{
		private final int stopId;
		private final double lat, lon;
		private final String municipality, district, poiName, title, alias;

		public Stop(AnucStruct struct)
		{
			stopId = struct.getInt("id");
			lat = struct.getDouble("lat");
			lon = struct.getDouble("lon");
			municipality = struct.getString("municipality");
			poiName = struct.getString("poi_name", "");
			title = struct.getString("title");
			// An empty or absent alias becomes null, so writeStop writes no second search name.
			alias = struct.getString("alias", "").equals("") ? null : struct.getString("alias");

			String districtName = struct.getString("district");
			// Drops the leading "okres " so the remaining name is what gets looked up in the
			// district table.
			if (districtName.startsWith("okres "))
				districtName = districtName.substring("okres ".length());
			district = districtName;
		}
	}
}
