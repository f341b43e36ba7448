/*
 * Names the subscription table and its columns, and creates the table through SqlTableBuilder. id
 * and account_id are TEXT NOT NULL columns (type 4) that together form the composite primary key.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

/**
 * Subscribed feeds, keyed on id and account together; subscription_categories refers to this
 * pair. sort_id holds the zero-padded position written during sync.
 */
@Keep
public class SubscriptionTable {
  public static final String TABLE_NAME = "subscription";

  public static final String ID = "id";
  public static final String ACCOUNT_ID = "account_id";
  public static final String TITLE = "title";
  public static final String WEBSITE = "website";
  public static final String VISUAL_URL = "visual_url";
  public static final String FEED_URL = "feed_url";
  public static final String FEED_ID = "feed_id";
  /**
   * Because this is TEXT, rows sort by characters: zero-padded "002" comes before "010", while
   * unpadded "2" would sort after "10".
   */
  public static final String SORT_ID = "sort_id";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addTextColumn(TITLE)
            .addTextColumn(WEBSITE)
            .addTextColumn(VISUAL_URL)
            .addTextColumn(FEED_URL)
            .addTextColumn(FEED_ID)
            .addTextColumn(SORT_ID)
            .addPrimaryKey(ID)
            .addPrimaryKey(ACCOUNT_ID)
            .build());
  }
}
