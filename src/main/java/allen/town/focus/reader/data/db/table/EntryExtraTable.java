/*
 * Names the columns of the entry_extra table, creates it with all of them on a fresh database, and
 * brings older databases to that layout by adding the later columns.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class EntryExtraTable {
  public static final String TABLE_NAME = "entry_extra";
  public static final String ID = "id";
  public static final String PUBLISHED = "published";
  public static final String FULL_TEXT = "full_text";
  public static final String AI_TEXT = "ai_text";
  public static final String CACHED = "cached";
  public static final String PROGRESS = "progress";
  public static final String UNREAD = "unread";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 5)
            .addIntegerColumn(PUBLISHED)
            .addTextColumn(FULL_TEXT)
            .addTextColumn(AI_TEXT)
            .addBooleanColumn(CACHED)
            .addBooleanColumnWithDefault(UNREAD, "1")
            .addIntegerColumn(PROGRESS)
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    // ADD COLUMN fails if the column exists, so each step runs only for versions below the one
    // that added it.
    if (oldV < 29) {
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + AI_TEXT + " TEXT");
    }
    if (oldV < 38) {
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + CACHED + " INTEGER");
      // With DEFAULT 1, rows that exist before the upgrade read unread as 1, matching the default
      // onCreate gives. cached gets no default, so those old rows hold NULL there.
      db.execSQL(
          "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UNREAD + " INTEGER DEFAULT 1");
    }
  }
}
