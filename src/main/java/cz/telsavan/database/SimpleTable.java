/*
 * Builds SQLite table definitions from annotated subclasses by reflection and carries the `_id`
 * key column that every such subclass inherits. `prepareTable` collects `@DbColumn` fields from
 * the class and its direct superclass, and `@DbColumnMethod` methods from the class itself. Each
 * member becomes a `ColumnInfo` whose SQL fragment is built by `parseTableColumn` or
 * `parseTableColumnMethod`, with its type chosen by `resolveColumnType`. The columns are sorted by
 * annotation index and joined into one CREATE TABLE statement held in a `TableInfo`. That sorted
 * column order is the order the data proxy later uses for cursor positions.
 */
package cz.telsavan.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleTable {

	/**
	 * Holds -1 until a stored id is set; index -1 makes this column sort ahead of subclass columns
	 * with index 0 or higher, and the annotations render it as "_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT".
	 */
	@DbAutoincrement
	@DbConstraintPrimary
	@DbColumn(index = -1)
	private long _id = -1;

	public void setColumnId(long id) {
		_id = id;
	}

	public long getColumnId() {
		return _id;
	}

	/**
	 * The text is appended after the last column definition, separated by a comma; an empty value
	 * adds nothing.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbTableConstraint {
		String tableConstraint() default "";
	}

	/**
	 * The index sets the column's place in the CREATE statement and, through the sorted list, its
	 * position in cursors read and built by the proxy.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbColumn {
		int index() default 0;
	}

	/**
	 * Marks a getter whose name, minus its first three characters, becomes the column name; its
	 * return type picks the column type.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbColumnMethod {
		int index() default 0;
	}

	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbColumnConstraint {
		String constraint() default "";
	}

	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbConstraintPrimary {
	}

	/**
	 * An empty conflictClause emits only UNIQUE; otherwise " ON CONFLICT " plus the text is added.
	 */
	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbConstraintUnique {
		String conflictClause() default "";
	}

	/**
	 * The value is pasted into the SQL verbatim after DEFAULT, so text literals must carry their
	 * own quotes.
	 */
	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbConstraintDefault {
		String defaultValue() default "";
	}

	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbConstraintNotNull {
		String conflictClause() default "";
	}

	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbAutoincrement {
	}
	
	/**
	 * Renders as REFERENCES foreignTable(foreignKey) followed by ON DELETE and ON UPDATE clauses,
	 * both defaulting to NO ACTION.
	 */
	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DbForeignKey {
		String foreignTable() default "";
		String foreignKey() default "";
		OnAction onUpdate() default OnAction.No_Action;
		OnAction onDelete() default OnAction.No_Action;
	}

	public static enum OnAction {
		No_Action("NO ACTION"), 
		Restrict("RESTRICT"), 
		Set_Null("SET NULL"), 
		Set_Default("SET DEFAULT"), 
		Cascade("CASCADE");
		
		/**
		 * SQL keyword text written into the foreign key clause.
		 */
		String action;

		OnAction(String action) {
			this.action = action;
		}
	}

	public static enum ColumnType {
		CT_Null("NULL"), CT_Integer("INTEGER"), CT_Long("INTEGER"), CT_Float(
				"REAL"), CT_Double("REAL"), CT_Boolean("INTEGER"), CT_Text(
				"TEXT"), CT_Blob("BLOB");

		/**
		 * SQLite storage class written into the column definition; several Java types share one,
		 * e.g. int, long and boolean all give INTEGER.
		 */
		String dbName;

		ColumnType(String dbName) {
			this.dbName = dbName;
		}
	}

	public static class TableInfo {

		/**
		 * Sorted by column index once `prepareTable` finishes.
		 */
		List<ColumnInfo> mColumns;
		String mName;
		String mCreateString;

		public String getName() {
			return mName;
		}

		public String getCreateString() {
			return mCreateString;
		}

		public List<ColumnInfo> getColumns() {
			return mColumns;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("TableInfo: { \n").append("name: ").append(mName).append(",\n")
					.append("create string: ").append(mCreateString).append("\n}").toString();
		}
	}

	/**
	 * One column of a table; `compareTo` orders columns by their annotation index.
	 */
	public static class ColumnInfo implements Comparable<ColumnInfo> {
		/**
		 * Table column name
		 */
		String mName;
		/**
		 * Table column type
		 */
		ColumnType mType;
		/**
		 * Index of table column
		 */
		int mIndex;
		/**
		 * Contains string that defines table column
		 */
		String mCreateString;
		/**
		 * True if table column is only defined by method, false if table column is field
		 */
		boolean mFieldMethod;

		public ColumnInfo() {
		}

		public String getName() {
			return mName;
		}

		public ColumnType getColumnType() {
			return mType;
		}

		public int getIndex() {
			return mIndex;
		}

		public String getCreateString() {
			return mCreateString;
		}

		@Override
		public int compareTo(ColumnInfo another) {
			// Subtraction gives the sign of the index difference, e.g. index -1 against 2 yields
			// -3, so `_id` comes first.
			return mIndex - another.mIndex;
		}

		public boolean isFieldMethod() {
			return mFieldMethod;
		}
	}

	/**
	 * Prepare information about table
	 * @param simpleTable
	 * 
	 * @return
	 */
	public static TableInfo prepareTable(
			Class<? extends SimpleTable> simpleTable) {
		TableInfo table = new TableInfo();
		// The SQL table name is the class's simple name, e.g. class Person gives table Person.
		table.mName = simpleTable.getSimpleName();
		table.mColumns = new ArrayList<>();

		DbTableConstraint tableConstraint = simpleTable.getAnnotation(DbTableConstraint.class);

		// Only the direct superclass is scanned, which is where `_id` lives for a class extending
		// this one directly.
		Class<?> superclass = simpleTable.getSuperclass();
		Field[] tableFields = simpleTable.getDeclaredFields();
		Field[] superFields = superclass.getDeclaredFields();
		Method[] tableMethods = simpleTable.getDeclaredMethods();

		
		// Superclass fields are added first, though final order comes from the sort below.
		for (Field field : superFields) {//Column fields from superclass
			if (field.getAnnotation(DbColumn.class) != null) {
				ColumnInfo ci = parseTableColumn(field);
				table.mColumns.add(ci);
			}
		}
		
		for (Field field : tableFields) {//Fields marked as Column
			if (field.getAnnotation(DbColumn.class) != null) {
				ColumnInfo ci = parseTableColumn(field);
				table.mColumns.add(ci);
			}
		}

		for (Method method : tableMethods) {//Methods marked as Column
			if (method.getAnnotation(DbColumnMethod.class) != null) {
				ColumnInfo ci = parseTableColumnMethod(method);
				table.mColumns.add(ci);
			}
		}

		// Columns with equal indexes keep insertion order, because Collections.sort is stable.
		Collections.sort(table.mColumns);

		StringBuilder createSB = new StringBuilder("CREATE TABLE ")
				.append(table.mName).append("(");

		// A comma goes before every column but the first, e.g. "CREATE TABLE Person(_id INTEGER
		// PRIMARY KEY AUTOINCREMENT, name TEXT".
		int i = 0;
		for (ColumnInfo ci : table.mColumns) {
			if (i++ > 0) {
				createSB.append(", ");
			}

			createSB.append(ci.mCreateString);
		}

		if (tableConstraint != null && tableConstraint.tableConstraint() != null && !tableConstraint.tableConstraint().isEmpty()) {
			createSB.append(", ").append(tableConstraint.tableConstraint());
		}

		// Example result: "CREATE TABLE Person(_id INTEGER PRIMARY KEY AUTOINCREMENT, name
		// TEXT);".
		createSB.append(");");

		table.mCreateString = createSB.toString();

		return table;
	}

	/**
	 * Parse single table field and create ColumnInfo object based on field. 
	 * Used by method prepareTable 
	 * @param field 
	 * @return
	 * @see prepareTable
	 */
	private static ColumnInfo parseTableColumn(Field field) {
		// The field name is used unchanged as the column name, and the proxy later finds the field
		// by this exact name.
		ColumnInfo column = new ColumnInfo();
		column.mName = field.getName();
		column.mType = resolveColumnType(field.getType());

		StringBuilder colCrtStr = new StringBuilder();

		colCrtStr.append(column.mName).append(" ").append(column.mType.dbName);

		column.mIndex = field.getAnnotation(DbColumn.class).index();

		// Constraint keywords follow a fixed order regardless of annotation order: PRIMARY KEY,
		// UNIQUE, AUTOINCREMENT, NOT NULL, DEFAULT, REFERENCES.
		if (field.getAnnotation(DbConstraintPrimary.class) != null) {
			colCrtStr.append(" PRIMARY KEY");
		}

		if (field.getAnnotation(DbConstraintUnique.class) != null) {
			DbConstraintUnique constraint = field
					.getAnnotation(DbConstraintUnique.class);
			colCrtStr.append(" UNIQUE");
			if (!constraint.conflictClause().isEmpty()) {
				colCrtStr.append(" ON CONFLICT "
						+ constraint.conflictClause());
			}
		}

		if (field.getAnnotation(DbAutoincrement.class) != null) {
			colCrtStr.append(" AUTOINCREMENT");
		}

		if (field.getAnnotation(DbConstraintNotNull.class) != null) {
			DbConstraintNotNull constraint = field
					.getAnnotation(DbConstraintNotNull.class);
			colCrtStr.append(" NOT NULL");
			if (!constraint.conflictClause().isEmpty()) {
				colCrtStr.append(" ON CONFLICT "
						+ constraint.conflictClause());
			}
		}

		if (field.getAnnotation(DbConstraintDefault.class) != null) {
			DbConstraintDefault constraint = field
					.getAnnotation(DbConstraintDefault.class);
			colCrtStr.append(" DEFAULT ");
			colCrtStr.append(constraint.defaultValue());
		}
		
		// With foreignTable "Owner", foreignKey "_id" and onDelete Cascade this appends "
		// REFERENCES Owner(_id)  ON DELETE CASCADE ON UPDATE NO ACTION".
		if (field.getAnnotation(DbForeignKey.class) != null) {
			DbForeignKey fk = field.getAnnotation(DbForeignKey.class);
			// REFERENCES table(key) ON DELETE ___ ON UPDATE ___
			colCrtStr.append(String.format(" REFERENCES %s(%s) ", fk.foreignTable(), fk.foreignKey()));
			colCrtStr.append(" ON DELETE ").append(fk.onDelete().action);
			colCrtStr.append(" ON UPDATE ").append(fk.onUpdate().action);
		}

		column.mCreateString = colCrtStr.toString();

		// False tells the proxy to read and write this column through the field.
		column.mFieldMethod = false;

		return column;
	}
	
	/**
	 * Parse one table method and create ColumnInfo object based on this method. 
	 * Used by method prepareTable 
	 * @param method 
	 * @return
	 * @see prepareTable
	 */
	private static ColumnInfo parseTableColumnMethod(Method method) {
		ColumnInfo column = new ColumnInfo();
		// Drops the first three characters, e.g. "getAge" gives column "Age"; the proxy rebuilds
		// "getAge" and "setAge" from it.
		column.mName = method.getName().substring(3);
		column.mType = resolveColumnType(method.getReturnType());

		StringBuilder colCrtStr = new StringBuilder();

		colCrtStr.append(column.mName).append(" ").append(column.mType.dbName);

		column.mIndex = method.getAnnotation(DbColumnMethod.class).index();

		if (method.getAnnotation(DbConstraintPrimary.class) != null) {
			colCrtStr.append(" PRIMARY KEY");
		}

		if (method.getAnnotation(DbConstraintUnique.class) != null) {
			DbConstraintUnique constraint = method
					.getAnnotation(DbConstraintUnique.class);
			colCrtStr.append(" UNIQUE");
			if (!constraint.conflictClause().isEmpty()) {
				colCrtStr.append(" ON CONFLICT "
						+ constraint.conflictClause());
			}
		}

		if (method.getAnnotation(DbAutoincrement.class) != null) {
			colCrtStr.append(" AUTOINCREMENT");
		}

		if (method.getAnnotation(DbConstraintNotNull.class) != null) {
			DbConstraintNotNull constraint = method
					.getAnnotation(DbConstraintNotNull.class);
			colCrtStr.append(" NOT NULL");
			if (!constraint.conflictClause().isEmpty()) {
				colCrtStr.append(" ON CONFLICT "
						+ constraint.conflictClause());
			}
		}

		if (method.getAnnotation(DbConstraintDefault.class) != null) {
			DbConstraintDefault constraint = method
					.getAnnotation(DbConstraintDefault.class);
			colCrtStr.append(" DEFAULT ");
			colCrtStr.append(constraint.defaultValue());
		}
		
		if (method.getAnnotation(DbForeignKey.class) != null) {
			DbForeignKey fk = method.getAnnotation(DbForeignKey.class);
			// REFERENCES table(key) ON DELETE ___ ON UPDATE ___
			colCrtStr.append(String.format(" REFERENCES %s(%s) ", fk.foreignTable(), fk.foreignKey()));
			colCrtStr.append(" ON DELETE ").append(fk.onDelete().action);
			colCrtStr.append(" ON UPDATE ").append(fk.onUpdate().action);
		}

		column.mCreateString = colCrtStr.toString();
		
		// True tells the proxy to use the get/set method pair instead of a field.
		column.mFieldMethod = true;

		return column;
	}

	/**
	 * Map tye types to corresponding sqlite datatype
	 * @param type
	 * @return corresponding ColumnType, default is NULL
	 */
	private static ColumnType resolveColumnType(Class<?> type) {

		// Matching is by exact class, so boxed types such as Integer or Boolean fall through to
		// CT_Null, whose column is declared NULL.
		if (type == int.class) {
			return ColumnType.CT_Integer;
		} else if (type == long.class) {
			return ColumnType.CT_Long;
		} else if (type == String.class) {
			return ColumnType.CT_Text;
		} else if (type == float.class) {
			return ColumnType.CT_Float;
		} else if (type == double.class) {
			return ColumnType.CT_Double;
		} else if (type == byte[].class) {
			return ColumnType.CT_Blob;
		} else if (type == boolean.class) {
			return ColumnType.CT_Boolean;
		}
		return ColumnType.CT_Null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleTable)) {
			return false;
		} 
		
		// Only ids are compared, so any two SimpleTable objects with the same id are equal,
		// including two unsaved ones that both hold -1.
		return ((SimpleTable) o).getColumnId() == getColumnId();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its high and low halves, consistent with
		// equals comparing ids.
		return (int) (_id ^ (_id >>> 32));
	}
	
	
}
