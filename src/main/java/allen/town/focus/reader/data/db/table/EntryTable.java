/*
 * Names the entry table and its columns, and creates the table on a new database through
 * SqlTableBuilder. The order of the builder calls is the column order of the CREATE TABLE
 * statement. id and account_id are TEXT NOT NULL and together form the primary key, so the same id
 * can be stored once for each account.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

/**
 * Feed entries, keyed on id and account together. Dates are milliseconds since the epoch and
 * flags are 0 or 1; enclosure holds the JSON the sync services give.
 */
@Keep
public class EntryTable {
  public static final String TABLE_NAME = "entry";

  public static final String ID = "id";
  public static final String ACCOUNT_ID = "account_id";
  /**
   * Plain TEXT with no foreign key, so this table itself does not remove a subscription's entries
   * when that subscription row is deleted.
   */
  public static final String SUBSCRIPTION_ID = "subscription_id";
  public static final String TITLE = "title";
  public static final String AUTHOR = "author";
  public static final String PUBLISHED = "published";
  public static final String UNREAD = "unread";
  public static final String READ_TIMESTAMP = "read_timestamp";
  public static final String CONTENT = "content";
  public static final String SUMMARY = "summary";
  public static final String URL = "url";
  public static final String STARRED = "starred";
  public static final String THUMBNAIL = "thumbnail";
  public static final String ENCLOSURE = "enclosure";
  public static final String CACHED = "cached";
  public static final String FULL_TEXT_CACHED = "full_text_cached";

  public static void onCreate(SQLiteDatabase db) {
    // Type 4 is SqlTableBuilder.TEXT_NOT_NULL. The two addPrimaryKey calls append PRIMARY KEY (id,
    // account_id) after the column list.
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addTextColumn(SUBSCRIPTION_ID)
            .addTextColumn(TITLE)
            .addTextColumn(AUTHOR)
            .addIntegerColumn(PUBLISHED)
            .addBooleanColumn(UNREAD)
            .addIntegerColumn(READ_TIMESTAMP)
            .addTextColumn(CONTENT)
            .addTextColumn(SUMMARY)
            .addTextColumn(URL)
            .addBooleanColumn(STARRED)
            .addTextColumn(THUMBNAIL)
            .addTextColumn(ENCLOSURE)
            .addBooleanColumn(CACHED)
            .addBooleanColumn(FULL_TEXT_CACHED)
            .addPrimaryKey(ID)
            .addPrimaryKey(ACCOUNT_ID)
            .build());
  }
}
