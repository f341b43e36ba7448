/*
 * Defines the subscription_categories table, which pairs subscription and category ids within one
 * account. It is created with two account-scoped foreign keys, and databases older than version 13
 * get its text column during upgrade.
 */
package allen.town.focus.reader.data.db.table;

import allen.town.focus.reader.data.db.SqlTableBuilder;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

@Keep
public class SubscriptionCategoryTable {
  public static final String TABLE_NAME = "subscription_categories";

  public static final String SUBSCRIPTION_ID = "subscription_id";
  public static final String CATEGORY_ID = "category_id";
  public static final String ACCOUNT_ID = "account_id";
  public static final String CATEGORY_SUBSCRIPTION_ID = "category_subscription_id";

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL(
        new SqlTableBuilder(TABLE_NAME)
            .addColumn(SUBSCRIPTION_ID, 4)
            .addColumn(CATEGORY_ID, 4)
            .addColumn(ACCOUNT_ID, 4)
            .addTextColumn(CATEGORY_SUBSCRIPTION_ID)
            .addPrimaryKey(SUBSCRIPTION_ID)
            .addPrimaryKey(CATEGORY_ID)
            .addPrimaryKey(ACCOUNT_ID)
            .addForeignKey(
                new String[] {ACCOUNT_ID, SUBSCRIPTION_ID},
                "subscription",
                new String[] {"account_id", "id"},
                "CASCADE")
            .addForeignKey(
                new String[] {ACCOUNT_ID, CATEGORY_ID},
                "category",
                new String[] {"account_id", "id"},
                "CASCADE")
            .build());
  }

  public static void onUpdate(SQLiteDatabase db, int oldV, int newV) {
    // Rows that exist before this ALTER get NULL in category_subscription_id, since no default is
    // given.
    if (oldV < 13) {
      db.execSQL(
          "ALTER TABLE "
              + TABLE_NAME
              + " ADD COLUMN "
              + CATEGORY_SUBSCRIPTION_ID
              + " TEXT");
    }
  }
}
