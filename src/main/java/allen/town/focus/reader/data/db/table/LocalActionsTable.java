/*
 * Names and creates the local_action table: per-account item rows with an integer type, whose
 * values are the TYPE_ constants 0 to 2.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class LocalActionsTable {
  public static final String TABLE_NAME = "local_action";

  public static final String ACCOUNT_ID = "account_id";
  public static final String ITEM_ID = "item_id";
  public static final String TYPE = "type";

  /**
   * 0 to 2 do not overlap LocalStarredActionsTable's 3 and 4, so a type value alone tells which
   * table's kind it is.
   */
  public static final int TYPE_READ = 0;
  public static final int TYPE_UNREAD = 1;
  public static final int TYPE_UNSUBSCRIBE = 2;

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

  /**
   * No upgrade step touches this table, whatever oldV is.
   */
  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {}
}
