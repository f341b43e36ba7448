/*
 * Names and creates the tag table, keyed on id and account_id, which EntryTagTable's foreign key
 * points at. Databases older than version 19 get the table during upgrade.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class TagTable {
  public static final String TABLE_NAME = "tag";

  public static final String ID = "id";
  public static final String LABEL = "label";
  public static final String ACCOUNT_ID = "account_id";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addColumn(LABEL, 4)
            .addPrimaryKey(ID)
            .addPrimaryKey(ACCOUNT_ID)
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    if (oldV < 19) {
      // Same builder chain as onCreate, so both must change together.
      db.execSQL(
          new SqlTableBuilder(TABLE_NAME)
              .addColumn(ID, 4)
              .addColumn(ACCOUNT_ID, 4)
              .addColumn(LABEL, 4)
              .addPrimaryKey(ID)
              .addPrimaryKey(ACCOUNT_ID)
              .build());
    }
  }
}
