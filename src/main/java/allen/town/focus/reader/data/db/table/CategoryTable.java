package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

/**
 * Folders, keyed on id and account together; subscription_categories refers to this pair.
 * last_sync holds the time of the sync that last wrote the row, as text.
 */
@Keep
public class CategoryTable {
  public static final String TABLE_NAME = "category";

  public static final String ID = "id";
  public static final String ACCOUNT_ID = "account_id";
  public static final String LABEL = "label";
  public static final String LAST_SYNC = "last_sync";
  public static final String SORT_ID = "sort_id";
  public static final String EXPANDED = "expanded";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addTextColumn(LABEL)
            .addTextColumn(LAST_SYNC)
            .addTextColumn(SORT_ID)
            .addBooleanColumn(EXPANDED)
            .addPrimaryKey(ID)
            .addPrimaryKey(ACCOUNT_ID)
            .build());
  }
}
