/*
 * Writes a patterned 256000-byte stream through the storage helper into a nested folder it
 * creates, reporting progress along the way, then checks existence and size, reads the data back
 * and deletes the folder tree. The second test fills a file cache with a limit of 100 and checks
 * that writing past the limit first deletes the file with the oldest modification time, where a
 * read counts as a use.
 */
package cz.telsavan.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage helper and the size-bounded file cache on the app's files folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void writesIntoNewFolderReadsBackAndDeletesTree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationStorage storage = new ApplicationStorage(context, ApplicationStorage.StorageMode.SM_Internal);
        byte[] data = new byte[256000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }

        List<Long> progress = new ArrayList<>();
        // The stream form creates the missing folders maps and cz on its own, unlike the plain
        // writeFile checked below.
        long written = storage.writeFileStream("a.bin", "maps/cz", new ByteArrayInputStream(data),
                (path, bytes) -> progress.add(bytes));

        assertEquals(data.length, written);
        // Progress reports the running total after each 102400-byte chunk: 102400, then 204800,
        // then 256000 once the 51200-byte remainder is written.
        assertEquals(List.of(102400L, 204800L, 256000L), progress);
        assertTrue(storage.hasDirectory("maps/cz"));
        assertTrue(storage.hasFile("maps/cz/a.bin"));
        assertEquals(data.length, storage.getFileSize("maps/cz/a.bin"));
        try (FileInputStream in = storage.openFileInputStream("maps/cz/a.bin")) {
            assertArrayEquals(data, IOUtils.toByteArray(in));
        }
        // no parent folder is made by the plain form
        assertFalse(storage.writeFile("missing/b.bin", new byte[]{1}));

        // maps still holds cz/a.bin, so deleting it succeeds only if contents are removed
        // recursively.
        assertTrue(storage.deleteDirectory("maps"));
        assertFalse(storage.hasDirectory("maps"));
        // For a path that no longer exists, getFile returns null rather than a File object.
        assertNull(storage.getFile("maps/cz/a.bin"));
    }

    @Test
    public void fileCacheEvictsLeastRecentlyUsedFirst() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "anucache");
        AnuFileCache cache = new AnuFileCache(dir.getAbsolutePath(), 100);
        cache.putFile("old", new byte[60]);
        cache.putFile("used", new byte[60]);
        // Setting fixed times makes the order certain; otherwise both files would carry almost the
        // same time.
        new File(dir, "old").setLastModified(1000);
        new File(dir, "used").setLastModified(2000);
        // reading refreshes the time, so "used" becomes the newest and "old" the first to go
        assertNotNull(cache.getFile("used"));

        // 120 > 100: 20 bytes must go before the next file is written
        cache.putFile("new", new byte[10]);

        // 60 + 60 + 10 = 130 exceeds 100, and dropping the 60-byte old file leaves 60 + 10 = 70,
        // the size checked below.
        assertNull(cache.getFile("old"));
        assertNotNull(cache.getFile("used"));
        assertNotNull(cache.getFile("new"));
        assertEquals(70, cache.getCacheSize());
    }
}
