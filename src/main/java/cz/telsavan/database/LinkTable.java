package cz.telsavan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * LinkTable represents n:m link between two tables. Typical usage is to have
 * one object in one table an arbitrary count of corespondented objects in the
 * other table and vice versa.
 * 
 * 
 * @param <L> left side of link
 * @param <R> right side of link
 */
public class LinkTable<L extends SimpleTable, R extends SimpleTable> extends SimpleTable {

  /**
   * The prefix only makes the table name unique; both column suffixes are fixed to "_id" by the
   * constructor.
   */
  private String mPrefix;
  private Class<L> mColumnLeft;
  private String mColumnNameL;
  private Class<R> mColumnRight;
  private String mColumnNameR;

  SimpleDatabase mDatabase;

  /**
   * Built only through SimpleDatabase.createLinkTable, which keeps the instance so the open helper
   * can create its table and set mDatabase. Until onCreate, onUpgrade or onOpen sets it, mDatabase
   * stays null.
   */
  LinkTable(String prefix, Class<L> columnA, Class<R> columnB) {
    mPrefix = prefix;
    mColumnLeft = columnA;
    mColumnNameL = "_id";
    mColumnRight = columnB;
    mColumnNameR = "_id";
  }

  /**
   * Gets table name for link table.
   */
  public String getTableName() {
    // For prefix "my" and classes Book and Author this gives "myBookAuthorLinkTable".
    return mPrefix + mColumnLeft.getSimpleName() + mColumnRight.getSimpleName() + "LinkTable";
  }

  /**
   * Get table's left column name.
   */
  public String getLeftColumnName() {
    // For class Book this gives "Book_id", so two link columns never share a name unless both
    // sides use the same class.
    return mColumnLeft.getSimpleName() + mColumnNameL;
  }

  /**
   * Get table's right column name.
   */
  public String getRightColumnName() {
    return mColumnRight.getSimpleName() + mColumnNameR;
  }

  /**
   * Get the list of all left table columns which are connected to given column
   * in the right table.
   * 
   * @param id of the column in right table
   */
  public ArrayList<L> listLeftWhereRight(long id) {
    // The inner select collects left ids linked to the given right id. The outer query reads whole
    // rows from the table named by the left class's simple name, the same name the REFERENCES
    // clause in getCreateString uses.
    String select = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
            getLeftColumnName(),
            getTableName(),
            getRightColumnName(),
            id);
    String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);", mColumnLeft
            .getSimpleName(), select);
    Cursor cursor;
    cursor = null;
    try {
      cursor = mDatabase.getSQLiteDatabase().rawQuery(query, null);
      // parseCursor returns null when the left class is not registered; the cursor is still closed
      // in finally.
      return mDatabase.parseCursor(cursor, mColumnLeft);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Get the list of all right table columns which are connected to given column
   * in the left table.
   * 
   * @param id of the column in left table
   */
  public ArrayList<R> listRightWhereLeft(long id) {
    String select = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
            getRightColumnName(),
            getTableName(),
            getLeftColumnName(),
            id);
    String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);", mColumnRight
            .getSimpleName(), select);
    Cursor cursor;
    cursor = null;
    try {
      cursor = mDatabase.getSQLiteDatabase().rawQuery(query, null);
      return mDatabase.parseCursor(cursor, mColumnRight);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Get all left table columns which are connected to given column in the right
   * table. Return cursor.
   * 
   * @param id of the column in right table
   */
  public Cursor listLeftWhereRightAsCursor(long id) {
    String select = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
            getLeftColumnName(),
            getTableName(),
            getRightColumnName(),
            id);
    String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);", mColumnLeft
            .getSimpleName(), select);
    // The caller owns the returned cursor and has to close it.
    return mDatabase.getSQLiteDatabase().rawQuery(query, null);
  }

  /**
   * Get all right table columns which are connected to given column in the left
   * table. Return cursor.
   * 
   * @param id of the column in left table
   */
  public Cursor listRightWhereLeftAsCursor(long id) {
    String select = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
            getRightColumnName(),
            getTableName(),
            getLeftColumnName(),
            id);
    String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);", mColumnRight
            .getSimpleName(), select);
    // The caller owns the returned cursor and has to close it.
    return mDatabase.getSQLiteDatabase().rawQuery(query, null);
  }

  /**
   * Write table to log catalog (done in Debug)
   */
  public void log() {
    Cursor cursor = mDatabase.getSQLiteDatabase().query(getTableName(), null, null, null,
            null, null, null);
    // Columns 0 and 1 are the left and right ids, in the order getCreateString declares them.
    while (cursor.moveToNext()) {
      Log.d("LinkTable", cursor.getLong(0) + ", " + cursor.getLong(1));
    }
    cursor.close();
  }

  /**
   * Insert row into LinkTable
   * 
   * @param leftColumn column in left table
   * @param rightColumn column in right table
   */
  public void insert(L leftColumn, R rightColumn) {
    ContentValues values = new ContentValues();
    values.put(getLeftColumnName(), leftColumn.getColumnId());
    values.put(getRightColumnName(), rightColumn.getColumnId());
    // A negative result means no row was written; it is only logged, never thrown.
    if (mDatabase.getSQLiteDatabase().insert(getTableName(), null, values) < 0) {
      Log.w("LinkTable", String.format("Error inserting link!!! %s - (%s = %d - %s = %d)",
              getTableName(),
              mColumnNameL,
              leftColumn.getColumnId(),
              mColumnNameR,
              rightColumn.getColumnId()));
    }
  }

  /**
   * Insert row into LinkTable
   * 
   * @param leftId column id in left table
   * @param rightId column id in right table
   */
  public void insert(long leftId, long rightId) {
    ContentValues values = new ContentValues();
    values.put(getLeftColumnName(), leftId);
    values.put(getRightColumnName(), rightId);
    if (mDatabase.getSQLiteDatabase().insert(getTableName(), null, values) < 0) {
      Log.w("LinkTable", String.format("Error inserting link!!! (%d - %d)", leftId, rightId));
    }
  }

  /**
   * Delete all references on particular object in the left table
   * 
   * @param leftId identifier for the left table
   * @return number of records deleted
   */
  public int deleteByLeft(int leftId) {
    return mDatabase.getSQLiteDatabase().delete(getTableName(),
            getLeftColumnName() + "=" + leftId,
            null);
  }

  /**
   * Delete all references on particular object in the right table
   * 
   * @param rightId identifier for the right table
   * @return number of records deleted
   */
  public int deleteByRight(int rightId) {
    return mDatabase.getSQLiteDatabase().delete(getTableName(),
            getRightColumnName() + "=" + rightId,
            null);
  }

  /**
   * Both ids cascade on delete and update of the referenced _id, which SQLite applies only while
   * foreign key enforcement is on. The UNIQUE pair with ON CONFLICT IGNORE keeps a single row when
   * the same pair is inserted twice, without an error.
   */
  public String getCreateString() {
    String left = getLeftColumnName();
    String right = getRightColumnName();
    return String
            .format(
                    Locale.US,
                    "CREATE TABLE %s ("
                            + "%s INTEGER NOT NULL REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE, "
                            + "%s INTEGER REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE, "
                            + "UNIQUE(%s, %s) ON CONFLICT IGNORE);",
                    getTableName(),
                    left,
                    mColumnLeft.getSimpleName(),
                    mColumnNameL,
                    right,
                    mColumnRight.getSimpleName(),
                    mColumnNameR,
                    left,
                    right);
  }

}
