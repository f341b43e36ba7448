package allen.town.focus.reader.data.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE statement: columns in the order added, then the composite primary key
 * (one addPrimaryKey call per column) and the foreign keys.
 */
public class SqlTableBuilder {

    /**
     * addColumn type: a text column that may not be NULL.
     */
    public static final int TEXT_NOT_NULL = 4;

    /**
     * addColumn type: a text column that is the table's own primary key.
     */
    public static final int TEXT_PRIMARY_KEY = 5;

    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private final List<String> primaryKeys = new ArrayList<>();
    private final List<String> foreignKeys = new ArrayList<>();

    public SqlTableBuilder(String tableName) {
        this.tableName = tableName;
    }

    public SqlTableBuilder addColumn(String name, int type) {
        switch (type) {
            case TEXT_NOT_NULL:
                columns.add(name + " TEXT NOT NULL");
                break;
            case TEXT_PRIMARY_KEY:
                columns.add(name + " TEXT PRIMARY KEY NOT NULL");
                break;
            default:
                throw new IllegalArgumentException("Unknown column type " + type + " for " + name);
        }
        return this;
    }

    public SqlTableBuilder addTextColumn(String name) {
        columns.add(name + " TEXT");
        return this;
    }

    public SqlTableBuilder addIntegerColumn(String name) {
        columns.add(name + " INTEGER");
        return this;
    }

    /**
     * Booleans are stored as INTEGER 0 or 1.
     */
    public SqlTableBuilder addBooleanColumn(String name) {
        columns.add(name + " INTEGER");
        return this;
    }

    /**
     * defaultValue is a SQL literal, for example "1".
     */
    public SqlTableBuilder addBooleanColumnWithDefault(String name, String defaultValue) {
        columns.add(name + " INTEGER DEFAULT " + defaultValue);
        return this;
    }

    public SqlTableBuilder addPrimaryKey(String name) {
        primaryKeys.add(name);
        return this;
    }

    /**
     * onDelete is the action taken when the referenced row is deleted, for example "CASCADE".
     */
    public SqlTableBuilder addForeignKey(String[] names, String refTable, String[] refNames, String onDelete) {
        foreignKeys.add("FOREIGN KEY (" + TextUtils.join(", ", names) + ") REFERENCES " + refTable
                + " (" + TextUtils.join(", ", refNames) + ") ON DELETE " + onDelete);
        return this;
    }

    public String build() {
        List<String> parts = new ArrayList<>(columns);
        if (!primaryKeys.isEmpty()) {
            parts.add("PRIMARY KEY (" + TextUtils.join(", ", primaryKeys) + ")");
        }
        parts.addAll(foreignKeys);
        return "CREATE TABLE " + tableName + " (" + TextUtils.join(", ", parts) + ")";
    }
}
