package cz.telsavan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import cz.telsavan.database.SimpleTable.ColumnInfo;
import cz.telsavan.database.SimpleTable.TableInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Maps SimpleTable subclasses to SQLite tables by reflection. Tables and link tables have to be
 * registered before openReadable or openWritable, because only the open helper callbacks create
 * them.
 */
public class SimpleDatabase {

  /**
   * Throw by SimpleDatabase.update(object), when this object in table is not
   * known (is not fetched from table or is not inserted yet).
   */
  public static class NoRecordForUpdateException extends RuntimeException {

    private static final long serialVersionUID = 2165394498492456333L;

    public final SimpleTable tableValue;

    public NoRecordForUpdateException(SimpleTable obj) {
      tableValue = obj;
    }
  }

  private static final String LOGTAG = "SimpleDatabase";

  /**
   * Creates registered tables on first open, adds missing ones on version change, and hands this
   * database to every link table.
   */
  private class OpenHelper extends SQLiteOpenHelper {

    /**
     * Set once onCreate or onUpgrade has already given the link tables their database, so onOpen
     * can skip that step.
     */
    private boolean mTablesSetted = false;

    public OpenHelper(Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      mTablesSetted = true;
      // Assigned before anything else so outer methods that read mDatabase work during creation,
      // before get*Database has returned.
      mDatabase = db;
      Log.d(LOGTAG, "Creating database: " + mDbName);
      // Entity tables come first, so the tables the link tables reference already exist when those
      // are created.
      for (TableInfo tableInfo : getRegisteredTables()) {
        Log.d(LOGTAG, "Creating table: " + tableInfo.getCreateString());
        db.execSQL(tableInfo.getCreateString());
      }
      for (LinkTable<?, ?> table : mLinkedTables) {
        Log.d(LOGTAG, "Creating link table: " + table.getCreateString());
        db.execSQL(table.getCreateString());
        table.mDatabase = SimpleDatabase.this;
      }
      // The subclass hook runs only after every registered table exists.
      SimpleDatabase.this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      mTablesSetted = true;
      mDatabase = db;
      // iterate over tables and check if they not already created
      for (TableInfo tableInfo : getRegisteredTables()) {
        Cursor cursor = null;
        try {
          cursor = mDatabase
                  .rawQuery(
                          "SELECT name FROM sqlite_master WHERE type='table' AND name=?;",
                          new String[]{ tableInfo.getName() });
          // No matching row means no table of that name exists yet.
          if (cursor.getCount() == 0) {
            Log.d(LOGTAG, "Creating new table: " + tableInfo.getCreateString());
            db.execSQL(tableInfo.getCreateString());
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
      for (LinkTable<?, ?> table : mLinkedTables) {
        Cursor cursor = null;
        try {
          cursor = mDatabase
                  .rawQuery(
                          "SELECT name FROM sqlite_master WHERE type='table' AND name=?;",
                          new String[]{ table.getTableName() });
          if (cursor.getCount() == 0) {
            Log.d(LOGTAG, "Creating new link table: " + table.getCreateString());
            db.execSQL(table.getCreateString());
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        table.mDatabase = SimpleDatabase.this;
      }
      // The subclass hook runs after all missing tables have been added.
      SimpleDatabase.this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      mDatabase = db;
      // Neither onCreate nor onUpgrade runs when the file is already at the current version, so
      // only this path gives the link tables their database.
      if (!mTablesSetted) {
        for (LinkTable<?, ?> table : mLinkedTables) {
          table.mDatabase = SimpleDatabase.this;
        }
      }
    }
  }

  /**
   * Keyed by exact class; lookups elsewhere use object.getClass(), so a subclass of a registered
   * class is not found.
   */
  private HashMap<Class<? extends SimpleTable>, TableInfo> mRegisteredTables;
  private ArrayList<LinkTable<?, ?>> mLinkedTables;
  private int mDbVersion;
  private String mDbName;
  private SimpleTableDataFormatProxy mTableDataFormatProxy;
  private SQLiteDatabase mDatabase;
  private OpenHelper mOpenHelper;

  public SimpleDatabase(String databaseName, int version) {
    mRegisteredTables = new HashMap<Class<? extends SimpleTable>, TableInfo>();
    mLinkedTables = new ArrayList<LinkTable<?, ?>>();
    mTableDataFormatProxy = new SimpleTableDataFormatProxy();
    mDbName = databaseName;
    mDbVersion = version;
  }

  /**
   * Each call builds a new helper, so tables registered later are not created until the next open.
   */
  public void openReadable(Context context) {
    close();
    mOpenHelper = new OpenHelper(context, getDatabaseName(), null, getVersion());
    mDatabase = mOpenHelper.getReadableDatabase();
  }

  public void openWritable(Context context) {
    close();
    mOpenHelper = new OpenHelper(context, getDatabaseName(), null, getVersion());
    mDatabase = mOpenHelper.getWritableDatabase();
  }

  public void close() {
    if (mOpenHelper != null) {
      mOpenHelper.close();
    }
  }

  public SQLiteDatabase getSQLiteDatabase() {
    return mDatabase;
  }

  /**
   * A second registration reuses the existing TableInfo but still passes the class to the format
   * proxy again.
   */
  public synchronized TableInfo registerTable(Class<? extends SimpleTable> tableObject) {
    TableInfo info;
    if (!mRegisteredTables.containsKey(tableObject)) {
      info = SimpleTable.prepareTable(tableObject);
      mRegisteredTables.put(tableObject, info);
    } else {
      info = mRegisteredTables.get(tableObject);
    }
    mTableDataFormatProxy.registerTable(tableObject);
    return info;
  }

  public synchronized TableInfo getTable(Class<? extends SimpleTable> tableObject) {
    return mRegisteredTables.get(tableObject);
  }

  /**
   * Returns the map's live values view; the lock covers only obtaining it, not iterating it.
   */
  public synchronized Collection<TableInfo> getRegisteredTables() {
    return mRegisteredTables.values();
  }

  public synchronized boolean isTableRegistered(Class<? extends SimpleTable> tableClass) {
    return mRegisteredTables.containsKey(tableClass);
  }

  /**
   * Parse cursor from table. Do not use for SQLiteMath query!
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  <T extends SimpleTable> ArrayList<T> parseCursor(Cursor cursor, Class<T> tableClass) {
    TableInfo tableInfo = mRegisteredTables.get(tableClass);
    if (tableInfo == null) {
      Log.w(LOGTAG, "Has no table " + tableClass.toString() + ", tables: "
              + mRegisteredTables.values().toString());
      return null;
    }
    ArrayList<T> result = new ArrayList<T>();
    while (cursor.moveToNext()) {
      try {
        // Needs an accessible no-argument constructor.
        T object = tableClass.newInstance();
        int index = 0;
        for (ColumnInfo columnInfo : tableInfo.mColumns) {
          if (columnInfo.isFieldMethod()) {
            setColumnByMethod(object, tableClass, index, columnInfo, cursor);
          } else {
            setColumnByField(object, tableClass, index, columnInfo, cursor);
          }
          index++;
        }
        result.add(object);
      } catch (InstantiationException e) {
        Log.e(LOGTAG, "Can't create instance of " + tableClass);
        continue;
      } catch (IllegalAccessException e) {
        Log.e(LOGTAG, "Can't access object: " + e);
        continue;
      } catch (SecurityException e) {
        Log.e(LOGTAG, "Can't access object: " + e);
        continue;
      } catch (NoSuchFieldException e) {
        Log.e(LOGTAG, "Table has no field " + e);
        continue;
      } catch (NoSuchMethodException e) {
        Log.e(LOGTAG, "Table has no method for setting field " + e);
        continue;
      } catch (InvocationTargetException e) {
        Log.e(LOGTAG, e.toString());
        continue;
      }
    }
    return result;
  }

  /**
   * Calls "set" plus the column name, e.g. setName for column "Name", with the parameter type
   * fixed by mType. getDeclaredMethod sees only methods declared on tableClass itself, not
   * inherited ones.
   */
  private <T extends SimpleTable> void setColumnByMethod(T object,
          Class<T> tableClass,
          int index,
          ColumnInfo columnInfo,
          Cursor cursor) throws IllegalAccessException,
          NoSuchMethodException,
          InvocationTargetException {
    String fieldName = "set" + columnInfo.getName();
    switch (columnInfo.mType) {
      case CT_Integer: {
        tableClass.getDeclaredMethod(fieldName, int.class).invoke(object, cursor.getInt(index));
        break;
      }
      case CT_Long: {
        tableClass.getDeclaredMethod(fieldName, long.class).invoke(object, cursor.getLong(index));
        break;
      }
      case CT_Float: {
        tableClass.getDeclaredMethod(fieldName, float.class).invoke(object, cursor.getFloat(index));
        break;
      }
      case CT_Double: {
        tableClass.getDeclaredMethod(fieldName, double.class).invoke(object, cursor.getDouble(index));
        break;
      }
      case CT_Text: {
        tableClass.getDeclaredMethod(fieldName, String.class).invoke(object, cursor.getString(index));
        break;
      }
      case CT_Blob: {
        tableClass.getDeclaredMethod(fieldName, byte[].class).invoke(object, cursor.getBlob(index));
        break;
      }
      case CT_Boolean: {
        // Any non-zero stored integer reads as true.
        tableClass.getDeclaredMethod(fieldName, boolean.class).invoke(object,
                cursor.getInt(index) == 0 ? false : true);
        break;
      }
      default: {
        Log.w(LOGTAG, "Unknown data type for column " + columnInfo.mName);
        break;
      }
    }
  }

  /**
   * Set value of the column at given cursor index directly into the object's
   * field.
   * 
   * @throws NoSuchFieldException
   * @throws IllegalAccessException
   */
  private <T extends SimpleTable> void setColumnByField(T object,
          Class<T> tableClass,
          int index,
          ColumnInfo columnInfo,
          Cursor cursor) throws NoSuchFieldException, IllegalAccessException {
    Field field;
    // _id is looked up on the direct superclass, so this works only when that class declares the
    // _id field.
    if ("_id".equals(columnInfo.getName())) {
      field = tableClass.getSuperclass().getDeclaredField("_id");
    } else {
      field = tableClass.getDeclaredField(columnInfo.getName());
    }
    // Allows private fields to be written.
    field.setAccessible(true);
    switch (columnInfo.mType) {
      case CT_Integer: {
        field.setInt(object, cursor.getInt(index));
        break;
      }
      case CT_Long: {
        field.setLong(object, cursor.getLong(index));
        break;
      }
      case CT_Float: {
        field.setFloat(object, cursor.getFloat(index));
        break;
      }
      case CT_Double: {
        field.setDouble(object, cursor.getDouble(index));
        break;
      }
      case CT_Text: {
        field.set(object, cursor.getString(index));
        break;
      }
      case CT_Blob: {
        field.set(object, cursor.getBlob(index));
        break;
      }
      case CT_Boolean: {
        // Any non-zero stored integer reads as true.
        field.set(object, cursor.getInt(index) == 0 ? false : true);
        break;
      }
      default: {
        Log.w(LOGTAG, "Unknown data type for column " + columnInfo.mName);
        break;
      }
    }
  }

  /**
   * Make ContentValue object from object. In case of any exception return null.
   * Table must be registered before calling this function.
   */
  private static ContentValues prepareContentValues(SimpleTable object, TableInfo tableInfo) {
    ContentValues values = new ContentValues();
    try {
      for (ColumnInfo columnInfo : tableInfo.mColumns) {
        String fieldName = columnInfo.mName;
        if ("_id".equals(fieldName)) {
          continue;
        }
        if (columnInfo.isFieldMethod()) {
          prepapareContentValueFromMethod(object, values, columnInfo);
        } else {
          preparareContentValueFromField(object, values, columnInfo);
        }
      }
    } catch (SecurityException | NoSuchFieldException | IllegalAccessException |
            NoSuchMethodException | InvocationTargetException e) {
      e.printStackTrace();
      values = null;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      values = null;
    }
    return values;
  }

  /**
   * Put value of the object's field into content values.
   * 
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   */
  private static void preparareContentValueFromField(SimpleTable object,
          ContentValues values,
          ColumnInfo columnInfo) throws NoSuchFieldException,
          IllegalAccessException {
    // The field has to be declared on the object's runtime class itself; inherited fields are not
    // found.
    Field field = object.getClass().getDeclaredField(columnInfo.getName());
    field.setAccessible(true);
    switch (columnInfo.mType) {
      case CT_Integer: {
        values.put(columnInfo.mName, field.getInt(object));
        break;
      }
      case CT_Long: {
        values.put(columnInfo.mName, field.getLong(object));
        break;
      }
      case CT_Float: {
        values.put(columnInfo.mName, field.getFloat(object));
        break;
      }
      case CT_Double: {
        values.put(columnInfo.mName, field.getDouble(object));
        break;
      }
      case CT_Text: {
        values.put(columnInfo.mName, (String)field.get(object));
        break;
      }
      case CT_Blob: {
        values.put(columnInfo.mName, (byte[])field.get(object));
        break;
      }
      case CT_Boolean: {
        // Booleans are stored as 1 or 0, matching the non-zero test used when reading.
        values.put(columnInfo.mName, field.getBoolean(object) ? 1 : 0);
        break;
      }
      default: {
        break;
      }
    }
  }

  private static void prepapareContentValueFromMethod(SimpleTable object,
          ContentValues values,
          ColumnInfo columnInfo) throws NoSuchMethodException,
          InvocationTargetException,
          IllegalAccessException {
    String fieldName = "get" + columnInfo.getName();
    // Calls the no-argument "get" plus column name method. Its return value is cast to the boxed
    // type that matches mType, so the two have to agree.
    Object result = object.getClass().getDeclaredMethod(fieldName).invoke(object);
    switch (columnInfo.mType) {
      case CT_Integer: {
        values.put(columnInfo.mName, (Integer)result);
        break;
      }
      case CT_Long: {
        values.put(columnInfo.mName, (Long)result);
        break;
      }
      case CT_Float: {
        values.put(columnInfo.mName, (Float)result);
        break;
      }
      case CT_Double: {
        values.put(columnInfo.mName, (Double)result);
        break;
      }
      case CT_Text: {
        values.put(columnInfo.mName, (String)result);
        break;
      }
      case CT_Blob: {
        values.put(columnInfo.mName, (byte[])result);
        break;
      }
      case CT_Boolean: {
        values.put(columnInfo.mName, ((boolean)result) ? 1 : 0);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Return list of object which satisfie search condition.
   * 
   * @param tableClass class of table
   * @param selection condition in SQL format
   * @return list of simple table
   */
  public <T extends SimpleTable> ArrayList<T> list(Class<T> tableClass, String selection) {
    return list(tableClass, selection, null, null);
  }

  /**
   * Return list of object from table by calling SQL query on table.
   * 
   * @param tableClass class of table
   * @param selection condition in SQL format
   * @param selectionArgs arguments of condition in SQL format
   * @param orderBy order of list in SQL format
   * @return list of simple table
   */
  public <T extends SimpleTable> ArrayList<T> list(Class<T> tableClass,
          String selection,
          String[] selectionArgs,
          String orderBy) {
    return list(tableClass, selection, selectionArgs, orderBy, null);
  }

  /**
   * Return list of object from SQLiteDatabase. Limit is again in SQL format.
   */
  public <T extends SimpleTable> ArrayList<T> list(Class<T> tableClass,
          String selection,
          String[] selectionArgs,
          String orderBy,
          String limit) {
    Cursor cursor;
    cursor = null;
    try {
      cursor = listAsCursor(tableClass, selection, selectionArgs, orderBy, limit);
      // For an unregistered class both calls return null, and the null cursor is never read.
      return parseCursor(cursor, tableClass);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Return all records from table as Cursor.
   * 
   * @param tableClass class of table
   * @return cursor over the table records
   */
  public <T extends SimpleTable> Cursor listAsCursor(Class<T> tableClass) {
    return listAsCursor(tableClass, null);
  }

  /**
   * Return records from table as Cursor which satisfy condition (search).
   * 
   * @param tableClass class of table
   * @param selection condition in SQL format
   * @return cursor over the table records
   */
  public <T extends SimpleTable> Cursor listAsCursor(Class<T> tableClass,
          String selection) {
    return listAsCursor(tableClass, selection, null, null);
  }

  /**
   * Return all records from table as Cursor by SQL query.
   * 
   * @param tableClass class of table
   * @param selection condition in SQL format
   * @param selectionArgs arguments of condition in SQL format
   * @return cursor over the table records
   */
  public <T extends SimpleTable> Cursor listAsCursor(Class<T> tableClass,
          String selection,
          String[] selectionArgs,
          String orderBy) {
    return listAsCursor(tableClass, selection, selectionArgs, orderBy, null);
  }

  public <T extends SimpleTable> Cursor listAsCursor(Class<T> tableClass,
          String selection,
          String[] selectionArgs,
          String orderBy,
          String limit) {
    // Null for an unregistered class, so callers need a null check before using the cursor.
    TableInfo tableInfo = mRegisteredTables.get(tableClass);
    if (tableInfo == null) {
      return null;
    }
    return mDatabase.query(tableInfo.getName(),
            null,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            limit);
  }

  /**
   * Insert row into table. In case of table has no specified in DB, no records
   * is inserted. To insert record use method
   * <code> registerTable(object.getClass()) </code> before
   * insert().
   * 
   * @param object valid to insert into table.
   * @return new object (by reference), from which can be restore last insert id
   */
  public <T extends SimpleTable> T insert(T object) {
    // An object whose class is not registered is returned unchanged and nothing is inserted.
    TableInfo tableInfo = mRegisteredTables.get(object.getClass());
    if (tableInfo == null) {
      return object;
    }
    ContentValues values = prepareContentValues(object, tableInfo);
    if (values == null) {
      return object;
    }
    Log.d(LOGTAG, "Inserting into " + tableInfo.getName() + ", " + values.toString());
    // The new row id becomes the object's column id; SQLiteDatabase.insert gives -1 when the row
    // was not written.
    object.setColumnId(mDatabase.insert(tableInfo.mName, null, values));
    return object;
  }

  /**
   * Update row which is accepted to be the same as stored in table. Is needed
   * to be the same as obtained from table (columnId identifier for correct
   * update).
   * 
   * @param object valid to update from table.
   * @return count of updated rows (1 if all is correct).
   */
  public <T extends SimpleTable> int update(T object) {
    TableInfo tableInfo = mRegisteredTables.get(object.getClass());
    if (tableInfo == null) {
      return 0;
    }
    // -1 marks an object that was neither inserted nor read from the table, so there is no _id to
    // match.
    if (object.getColumnId() == -1) {
      throw new NoRecordForUpdateException(object);
    }
    ContentValues values = prepareContentValues(object, tableInfo);
    if (values == null) {
      return 0;
    }
    Log.d(LOGTAG, "Updating into " + tableInfo.getName() + ", " + values.toString());
    // Only the row with the object's _id is matched, so at most one row changes.
    return mDatabase.update(tableInfo.getName(), values, "_id=" + object.getColumnId(), null);
  }

  /**
   * Update all rows and set object in the table to values from given object.
   * 
   * @param object valid to update from table.
   * @param whereClause condition in SQL format (where)
   * @param whereArgs arguments to condition in SQL format
   * @return count of updated rows
   * 
   * @throws SQLException in case of failure
   */
  public <T extends SimpleTable> int update(T object, String whereClause, String[] whereArgs) {
    TableInfo tableInfo = mRegisteredTables.get(object.getClass());
    if (tableInfo == null) {
      return 0;
    }
    ContentValues values = prepareContentValues(object, tableInfo);
    if (values == null) {
      return 0;
    }
    Log.d(LOGTAG, "Updating into " + tableInfo.getName() + ", " + values.toString());
    return mDatabase.update(tableInfo.getName(), values, whereClause, whereArgs);
  }

  /**
   * Remove all rows from database table which satisfie condition.
   * 
   * @param tableClass class of table
   * @param whereClause condition in SQL format (where)
   * @param whereArgs arguments to condition in SQL format
   * @return count of updated rows
   * @throws SQLException in case of failure
   */
  public <T extends SimpleTable> int removeFrom(Class<T> tableClass,
          String whereClause,
          String[] whereArgs) {
    TableInfo tableInfo = mRegisteredTables.get(tableClass);
    if (tableInfo == null) {
      // -1 tells an unregistered table apart from a delete that matched 0 rows.
      return -1;
    }
    return mDatabase.delete(tableInfo.mName, whereClause, whereArgs);
  }

  /**
   * Get count of rows in table.
   * 
   * @param tableClass class of table
   * @return count of rows or -1 in case of unmanaged table
   */
  public <T extends SimpleTable> long getRowCount(Class<T> tableClass) {
    TableInfo tableInfo = mRegisteredTables.get(tableClass);
    if (tableInfo == null) {
      return -1;
    }
    // count(*) returns exactly one row and one column, which simpleQueryForLong needs.
    String sqlQuery = "SELECT count(*) FROM " + tableInfo.mName;
    SQLiteStatement statement = mDatabase.compileStatement(sqlQuery);
    long rowCount = statement.simpleQueryForLong();
    statement.close();
    return rowCount;
  }

  /**
   * Create link table between two database classes. Every object in left class
   * can have one ore more objects in right class links and vice versa.
   * 
   * @param rowPrefix used in name of table
   * @param table1 must be registered database class
   * @param table2 must be registered database class
   * @return returns LinkTable, which should be used for all database
   *         operations on link table
   */
  public final <T1 extends SimpleTable, T2 extends SimpleTable>
          LinkTable<T1, T2> createLinkTable(String rowPrefix, Class<T1> table1, Class<T2> table2) {
    // Has to be called before opening the database; only the open helper callbacks create the link
    // table and set its database.
    LinkTable<T1, T2> table = new LinkTable<T1, T2>(rowPrefix, table1, table2);
    mLinkedTables.add(table);
    return table;
  }

  /**
   * Get version of DB.
   */
  public int getVersion() {
    return mDbVersion;
  }

  /**
   * Get database name. File in Android file system.
   */
  public String getDatabaseName() {
    return mDbName;
  }

  /**
   * Runs inside SQLiteOpenHelper.onCreate, after all registered tables and link tables exist.
   */
  protected void onCreate(SQLiteDatabase db) {

  }

  /**
   * Runs inside SQLiteOpenHelper.onUpgrade, after missing tables were added; the place to add new
   * columns to existing tables.
   */
  protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Add column to table.
   * 
   * @param tableName table name
   * @param columnInfo columnInfo
   */
  public void addTableColumn(String tableName, ColumnInfo columnInfo) {
    // For a table "Book" this runs "ALTER TABLE Book ADD COLUMN " followed by the column's own
    // create string.
    String addColumnString = "ALTER TABLE " + tableName + " ADD COLUMN " +
            columnInfo.getCreateString();
    Log.d(LOGTAG, "Adding column: " + addColumnString);
    mDatabase.execSQL(addColumnString);
  }

  /**
   * Get SimpleTableDataFormatProxy which connect predefined tables with format
   * needed by these tables.
   */
  public SimpleTableDataFormatProxy getDataFormatProxy() {
    return mTableDataFormatProxy;
  }
}
