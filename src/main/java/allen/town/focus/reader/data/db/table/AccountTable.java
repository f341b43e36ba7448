/*
 * Gives the account table's column names, creates the table on a fresh database, and upgrades
 * older databases by the version they were at. onCreate already has every column, so onUpdate's
 * steps apply only to databases made at a lower version.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class AccountTable {
  public static final String TABLE_NAME = "account";
  public static final String ID = "id";
  public static final String TYPE = "type";
  public static final String LABEL = "label";
  public static final String ACCESS_TOKEN = "access_token";
  public static final String REFRESH_TOKEN = "refresh_token";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  public static final String SERVER = "server";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(ID, 4)
            .addIntegerColumn(TYPE)
            .addTextColumn(LABEL)
            .addColumn(ACCESS_TOKEN, 4)
            .addTextColumn(REFRESH_TOKEN)
            .addTextColumn(SERVER)
            .addTextColumn(USERNAME)
            .addTextColumn(PASSWORD)
            .addPrimaryKey(ID)
            .addPrimaryKey(TYPE)
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    // These are separate ifs, not else-ifs, so a database from version 4 runs both blocks. This
    // block adds the server column before the next block updates it. ADD COLUMN fails on a column
    // that already exists, so oldV must be the real stored version.
    if (oldV < 6) {
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USERNAME + " TEXT");
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PASSWORD + " TEXT");
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SERVER + " TEXT");
    }

    if (oldV < 31) {
      // SQL || appends, so for rows whose type is 5 a server value 'x/' becomes 'x/fever/'. A NULL
      // server stays NULL, because NULL || text is NULL.
      db.execSQL("UPDATE " + TABLE_NAME + " SET server = server || 'fever/' where type = 5");
    }
  }
}
