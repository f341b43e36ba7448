/*
 * Declares the entry_tag table, whose rows pair an entry_id with a tag_id under an account_id, and
 * creates it on a fresh database or while upgrading one older than version 19. Both paths build
 * the same statement, so a change to one must be copied to the other.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class EntryTagTable {
  public static final String TABLE_NAME = "entry_tag";

  public static final String ENTRY_ID = "entry_id";
  public static final String TAG_ID = "tag_id";
  public static final String ACCOUNT_ID = "account_id";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ENTRY_ID, 4)
            .addColumn(TAG_ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addPrimaryKey(ENTRY_ID)
            .addPrimaryKey(TAG_ID)
            .addPrimaryKey(ACCOUNT_ID)
            .addForeignKey(
                new String[] {ACCOUNT_ID, TAG_ID},
                TagTable.TABLE_NAME,
                new String[] {"account_id", TagTable.ID},
                "CASCADE")
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    if (oldV < 19) {
      // Same builder chain as onCreate, so a database upgraded from below 19 ends with the same
      // layout as a fresh one.
      db.execSQL(
          new SqlTableBuilder(TABLE_NAME)
              .addColumn(ENTRY_ID, 4)
              .addColumn(TAG_ID, 4)
              .addColumn(ACCOUNT_ID, 4)
              .addPrimaryKey(ENTRY_ID)
              .addPrimaryKey(TAG_ID)
              .addPrimaryKey(ACCOUNT_ID)
              .addForeignKey(
                  new String[] {ACCOUNT_ID, TAG_ID},
                  TagTable.TABLE_NAME,
                  new String[] {"account_id", TagTable.ID},
                  "CASCADE")
              .build());
    }
  }
}
