/*
 * Converts between Android database data and `SimpleTable` objects, using the column metadata that
 * `SimpleTable.prepareTable` builds. A table class must first go through `registerTable`, which
 * caches its `TableInfo` in a shared map. `parseCursor`, `prepareContentValues` and `createCursor`
 * all return null for an unregistered class. Reads and writes go through a field or through a
 * get/set method pair, chosen per column by `isFieldMethod`. `parseCursor` reads cursor columns by
 * position in the sorted column order, so the cursor's columns must follow that same order.
 */
package cz.telsavan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import cz.telsavan.database.SimpleTable.ColumnInfo;
import cz.telsavan.database.SimpleTable.TableInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimpleTableDataFormatProxy {

  /**
   * Tag for all log output from this class.
   */
  private static final String LOGTAG = "SimpleTableCursorParser";

  /**
   * Keyed by table class; filled only by registerTable and read by the other public methods.
   */
  private HashMap<Class<? extends SimpleTable>, TableInfo> mRegisteredTables;

  public SimpleTableDataFormatProxy() {

    mRegisteredTables = new HashMap<>();
  }

  /**
   * Runs prepareTable only the first time a class is seen; later calls return the cached
   * TableInfo.
   */
  public synchronized TableInfo registerTable(Class<? extends SimpleTable> table) {
    TableInfo info;
    if (!mRegisteredTables.containsKey(table)) {
      info = SimpleTable.prepareTable(table);
      mRegisteredTables.put(table, info);
    } else {
      info = mRegisteredTables.get(table);
    }
    return info;
  }

  /**
   * Method to parse cursor into list based ont table 
   * @param c
   * @param type
   * @return
   */
  public <T extends SimpleTable> ArrayList<T> parseCursor(Cursor c,
      Class<T> type) {

    // An unregistered type is logged and null is returned instead of an empty list.
    TableInfo table = mRegisteredTables.get(type);
    if (table == null) {
      Log.w(LOGTAG,
          "Has no table " + type.toString() + ", tables: "
              + mRegisteredTables.values().toString());
      return null;
    }

    ArrayList<T> data = new ArrayList<>();
    T rec;
    int i;
    // Reads forward from the cursor's current position, so a fresh cursor yields every row; the
    // cursor is left open.
    while (c.moveToNext()) {
      try {
        // Requires an accessible no-argument constructor, or the row is dropped through
        // InstantiationException or IllegalAccessException.
        rec = type.newInstance();
        i = 0;
        // i is the cursor column position, matched to the sorted column list; _id with index -1 is
        // read from position 0.
        for (ColumnInfo colInf : table.mColumns) {
          if (colInf.isFieldMethod()) {
            setColumnByMethod(rec, type, i, colInf, c);
          } else {
            setColumnByField(rec, type, i, colInf, c);
          }
          i++;
        }

        data.add(rec);
      } catch (InstantiationException e) {
        Log.e(LOGTAG, "Can't create instance of " + type);
      } catch (IllegalAccessException | SecurityException e) {
        Log.e(LOGTAG, "Can't access object: " + e);
      } catch (NoSuchFieldException e) {
        Log.e(LOGTAG, "Table has no field " + e);
      } catch (NoSuchMethodException e) {
        Log.e(LOGTAG, "Table has no method for setting field " + e);
      } catch (InvocationTargetException e) {
        Log.e(LOGTAG, e.toString());
      }
    }

    return data;
  }

  private <T extends SimpleTable> void setColumnByMethod(T rec, Class<T> type,
      int i, ColumnInfo colInf, Cursor c) throws IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {
    // Rebuilds the setter name from the column name, e.g. column "Age" gives "setAge".
    final String methodName = new StringBuilder().append("set")
        .append(colInf.getName()).toString();

    switch (colInf.mType) {
      case CT_Integer:
        // getDeclaredMethod finds only setters declared directly in the type, with a parameter
        // that exactly matches the column's Java type.
        type.getDeclaredMethod(methodName, int.class).invoke(rec, c.getInt(i));
        break;
      case CT_Long:
        type.getDeclaredMethod(methodName, long.class).invoke(rec, c.getLong(i));
        break;
      case CT_Float:
        type.getDeclaredMethod(methodName, float.class).invoke(rec, c.getFloat(i));
        break;
      case CT_Double:
        type.getDeclaredMethod(methodName, double.class)
            .invoke(rec, c.getDouble(i));
        break;
      case CT_Text:
        type.getDeclaredMethod(methodName, String.class)
            .invoke(rec, c.getString(i));
        break;
      case CT_Blob:
        type.getDeclaredMethod(methodName, byte[].class).invoke(rec, c.getBlob(i));
        break;
      case CT_Boolean:
        // The INTEGER column is turned back into a boolean: 0 gives false and any other value
        // gives true.
        type.getDeclaredMethod(methodName, boolean.class)
            .invoke(rec, c.getInt(i) == 0 ? false : true);
        break;
      case CT_Null:
      default:
        Log.w(LOGTAG, "Unknown data type for column " + colInf.mName);
    }
  }

  private <T extends SimpleTable> void setColumnByField(T rec, Class<T> type,
      int i, ColumnInfo colInf, Cursor c) throws NoSuchFieldException,
      IllegalAccessException {

    Field f;
    // `_id` is a private field of the superclass, so it is looked up there; this holds when the
    // type extends SimpleTable directly.
    if ("_id".equals(colInf.getName())) {
      f = type.getSuperclass().getDeclaredField("_id");//Get inaccessible field from super class
    } else {
      f = type.getDeclaredField(colInf.getName());
    }
    // Needed to write private fields, which the reflective setters below would otherwise reject.
    f.setAccessible(true);
    switch (colInf.mType) {
      case CT_Integer:
        f.setInt(rec, c.getInt(i));
        break;
      case CT_Long:
        f.setLong(rec, c.getLong(i));
        break;
      case CT_Float:
        f.setFloat(rec, c.getFloat(i));
        break;
      case CT_Double:
        f.setDouble(rec, c.getDouble(i));
        break;
      case CT_Text:
        f.set(rec, c.getString(i));
        break;
      case CT_Blob:
        f.set(rec, c.getBlob(i));
        break;
      case CT_Boolean:
        // The autoboxed Boolean is unboxed by Field.set when the field is a boolean.
        f.set(rec, c.getInt(i) == 0 ? false : true);
        break;
      case CT_Null:
      default:
        Log.w(LOGTAG, "Unknown data type for column " + colInf.mName);
    }
  }

  /**
   * Prepare ContentValues based on corresponding SimpleTable and it's class. 
   * @param table
   * @param type
   * @return
   */
  public ContentValues prepareContentValues(SimpleTable table,
      Class<? extends SimpleTable> type) {
    // Returns null for an unregistered type, like parseCursor.
    TableInfo tableInfo = mRegisteredTables.get(type);
    if (tableInfo == null) {
      Log.w(LOGTAG,
          "Has no table " + type.toString() + ", tables: "
              + mRegisteredTables.values().toString());
      return null;
    }

    ContentValues values = new ContentValues();
    try {
      for (ColumnInfo column : tableInfo.mColumns) {
        // The `_id` column is never put into the values, so the database's AUTOINCREMENT assigns
        // it.
        if ("_id".equals(column.mName)) {//Skip _id column
          continue;
        }
        if (column.isFieldMethod()) {
          prepapareContentValueFromMethod(table, values, column);
        } else {
          prepapareContentValueFromField(table, values, column);
        }
      }

    } catch (SecurityException e1) {
      e1.printStackTrace();
      return null;
    } catch (NoSuchFieldException e1) {
      e1.printStackTrace();
      return null;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return null;
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      return null;
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      return null;
    }
    return values;
  }

  private static void prepapareContentValueFromField(SimpleTable table,
      ContentValues values, ColumnInfo column) throws NoSuchFieldException,
      IllegalAccessException {
    // Looks only at fields declared on the record's runtime class; `_id` never reaches here
    // because the caller skips it.
    Field f = table.getClass().getDeclaredField(column.getName());
    f.setAccessible(true);
    switch (column.mType) {
      case CT_Integer:
        values.put(column.mName, f.getInt(table));
        break;
      case CT_Long:
        values.put(column.mName, f.getLong(table));
        break;
      case CT_Float:
        values.put(column.mName, f.getFloat(table));
        break;
      case CT_Double:
        values.put(column.mName, f.getDouble(table));
        break;
      case CT_Text:
        values.put(column.mName, (String) f.get(table));
        break;
      case CT_Blob:
        values.put(column.mName, (byte[]) f.get(table));
        break;
      case CT_Boolean:
        // Booleans are stored as 1 or 0 to fit the INTEGER column.
        values.put(column.mName, f.getBoolean(table) ? 1 : 0);
        break;
      default:
        break;
    }
  }

  private static void prepapareContentValueFromMethod(SimpleTable table,
      ContentValues values, ColumnInfo column) throws NoSuchMethodException,
      InvocationTargetException, IllegalAccessException {
    String methodName = new StringBuilder().append("get")
        .append(column.getName()).toString();
    // Calls the getter with no arguments; the name is rebuilt as "get" plus the column name.
    Method method = table.getClass().getDeclaredMethod(methodName);
    // Primitive return values come back boxed, which the wrapper casts below rely on.
    Object colValue = method.invoke(table);

    switch (column.mType) {
      case CT_Integer:
        values.put(column.mName, (Integer) colValue);
        break;
      case CT_Long:
        values.put(column.mName, (Long) colValue);
        break;
      case CT_Float:
        values.put(column.mName, (Float) colValue);
        break;
      case CT_Double:
        values.put(column.mName, (Double) colValue);
        break;
      case CT_Text:
        values.put(column.mName, (String) colValue);
        break;
      case CT_Blob:
        values.put(column.mName, (byte[]) colValue);
        break;
      case CT_Boolean:
        values.put(column.mName, ((Boolean) colValue) ? 1 : 0);
        break;
      default:
        break;
    }
  }

  /**
   * Return class of table based on class simple name
   * @param simpleName
   * @return Class of table corresponding to provided name
   */
  public Class<? extends SimpleTable> getTableClassFromName(String simpleName) {
    // A linear scan over registered classes; if two share a simple name, the one found first in
    // HashMap iteration order is returned.
    for (Class<? extends SimpleTable> clazz : mRegisteredTables.keySet()) {
      if (clazz.getSimpleName().equals(simpleName)) {
        return clazz;
      }
    }
    return null;
  }

  public <T extends SimpleTable> Cursor createCursor(Class<T> table, List<T> data) {
    TableInfo info = mRegisteredTables.get(table);
    if (info == null) {
      Log.w(LOGTAG,
          "Has no table " + table.toString() + ", tables: "
              + mRegisteredTables.values().toString());
      return null;
    }

    // Cursor column names follow the sorted column order, so `_id` is first when the other indexes
    // are 0 or higher.
    int colCount = info.mColumns.size();
    String[] columns = new String[colCount];
    for (int i = 0; i < colCount; i++) {
      columns[i] = info.mColumns.get(i).mName;
    }

    // The row count is only the initial capacity; rows are added in list order.
    MatrixCursor cursor = new MatrixCursor(columns, data.size());
    Object[] row;
    int i;

    try {
      for (T record : data) {//for each record in table data
        row = new Object[colCount];
        i = 0;
        for (ColumnInfo column : info.mColumns) {//For each column in current record or java object and get column value
          // Each cell is filled in sorted column order, matching the names array.
          row[i++] = getColumnValue(record, column);
        }

        cursor.addRow(row);//add row to cursor
      }
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return null;
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      return null;
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
      return null;
    }

    return cursor;
  }

  private static Object getColumnValue(SimpleTable record, ColumnInfo column)
      throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException, NoSuchFieldException {
    Object colValue;
    if (column.isFieldMethod()) {
      colValue = getContentValueFromMethod(record, column);
    } else {
      colValue = getContentValueFromField(record, column);
    }
    return colValue;
  }

  private static Object getContentValueFromField(SimpleTable record,
      ColumnInfo column) throws NoSuchFieldException, IllegalAccessException {
    Field f;
    // As in setColumnByField, `_id` is read from the direct superclass where it is declared
    // private.
    if ("_id".equals(column.mName)) {//Access to superclass, _id is private and is defined as superclass
      f = record.getClass().getSuperclass().getDeclaredField(column.getName());
    } else {
      f = record.getClass().getDeclaredField(column.getName());
    }
    f.setAccessible(true);

    switch (column.mType) {
      case CT_Integer:
        return f.getInt(record);
      case CT_Long:
        return f.getLong(record);
      case CT_Float:
        return f.getFloat(record);
      case CT_Double:
        return f.getDouble(record);
      case CT_Text:
        return (String) f.get(record);
      case CT_Blob:
        return (byte[]) f.get(record);
      case CT_Boolean:
        // Booleans become 1 or 0, matching how they are written through ContentValues.
        return f.getBoolean(record) ? 1 : 0;
      default:
        Log.w(LOGTAG, "Unknown data type for column " + column.mName);
        return null;
    }
  }

  private static Object getContentValueFromMethod(SimpleTable record,
      ColumnInfo column) throws NoSuchMethodException,
      InvocationTargetException, IllegalAccessException {
    String methodName = new StringBuilder().append("get")
        .append(column.getName()).toString();
    Method method = record.getClass().getDeclaredMethod(methodName);
    Object colValue = method.invoke(record);
    // Only Boolean is converted, to 1 or 0; other getter results pass through unchanged.
    if (colValue instanceof Boolean) {
      return ((Boolean) colValue) ? 1 : 0;
    }
    return colValue;
  }
}
