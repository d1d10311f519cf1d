/*
 * Declares a row type whose annotated fields map to SQLite columns, registers it, opens the
 * database writable and runs a full round trip: insert, count, a filtered list with bound
 * arguments, update by row id and delete by condition. The database is closed after every test.
 * Counting a class that was never registered returns -1, which tells it apart from the 0 of an
 * empty table.
 */
package cz.telsavan.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows described by annotated fields go into SQLite and come back as objects. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDatabaseTest {

    /**
     * Each annotated field is one column numbered by its index, and name carries the not-null
     * constraint.
     */
    public static class Stop extends SimpleTable {
        @DbColumn(index = 1)
        @DbConstraintNotNull
        String name;
        @DbColumn(index = 2)
        int zone;
        @DbColumn(index = 3)
        boolean barrierFree;

        public Stop() {
        }

        Stop(String name, int zone, boolean barrierFree) {
            this.name = name;
            this.zone = zone;
            this.barrierFree = barrierFree;
        }
    }

    private final SimpleDatabase db = new SimpleDatabase("simple_test.db", 1);

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void insertListUpdateAndRemoveRows() {
        Context context = RuntimeEnvironment.getApplication();
        db.registerTable(Stop.class);
        db.openWritable(context);

        Stop first = db.insert(new Stop("Anděl", 1, true));
        db.insert(new Stop("Beroun", 4, false));
        // insert returns the object with the row id it was given, which is positive.
        assertTrue(first.getColumnId() > 0);
        assertEquals(2, db.getRowCount(Stop.class));

        // The ? in the selection is bound from the argument array, so "1" is matched against the
        // zone column.
        List<Stop> inZoneOne = db.list(Stop.class, "zone = ?", new String[]{"1"}, null);
        assertEquals(1, inZoneOne.size());
        Stop read = inZoneOne.get(0);
        assertEquals("Anděl", read.name);
        // The boolean must survive the round trip through SQLite.
        assertTrue(read.barrierFree);
        assertEquals(first.getColumnId(), read.getColumnId());

        read.zone = 2;
        // update finds the row by the id read back and returns the number of rows changed, here 1.
        assertEquals(1, db.update(read));
        assertEquals("Anděl", db.list(Stop.class, "zone = ?", new String[]{"2"}, null).get(0).name);

        // removeFrom returns how many rows matched the condition and were deleted.
        assertEquals(1, db.removeFrom(Stop.class, "name = ?", new String[]{"Beroun"}));
        assertEquals(1, db.getRowCount(Stop.class));
        // a table that was never registered is told apart from an empty one
        assertEquals(-1, db.getRowCount(Other.class));
    }

    public static class Other extends SimpleTable {
    }
}
