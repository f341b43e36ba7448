/*
 * Names the local_action_starred table and creates it with the same columns and keys as
 * local_action. It is created either on a fresh database or while upgrading one older than version
 * 11.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class LocalStarredActionsTable {
  public static final String TABLE_NAME = "local_action_starred";

  public static final String ACCOUNT_ID = "account_id";
  public static final String ITEM_ID = "item_id";
  public static final String TYPE = "type";

  /**
   * 3 and 4 continue after LocalActionsTable's 0 to 2, so the two tables' type values never
   * collide.
   */
  public static final int TYPE_STARRED = 3;
  public static final int TYPE_UNSTARRED = 4;

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ACCOUNT_ID, 4)
            .addColumn(ITEM_ID, 4)
            .addIntegerColumn(TYPE)
            .addPrimaryKey(ACCOUNT_ID)
            .addPrimaryKey(ITEM_ID)
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    // Below version 11 the upgrade creates the table with the same statement onCreate uses, so the
    // two chains must be kept identical.
    if (oldV < 11) {
      db.execSQL(
          new SqlTableBuilder(TABLE_NAME)
              .addColumn(ACCOUNT_ID, 4)
              .addColumn(ITEM_ID, 4)
              .addIntegerColumn(TYPE)
              .addPrimaryKey(ACCOUNT_ID)
              .addPrimaryKey(ITEM_ID)
              .build());
    }
  }
}
