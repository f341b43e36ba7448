/*
 * getInstance lazily builds one provider from the application context and reuses it. Its
 * OpenHelper is wrapped by sqlbrite, which sends query notifications on the io scheduler. The
 * schema lives in the table classes: onCreate calls each table's creator for a fresh database, and
 * onUpgrade passes both versions to the tables that carry migrations, in a fixed order.
 */
package allen.town.focus_purchase;

import allen.town.focus.reader.data.db.table.AccountTable;
import allen.town.focus.reader.data.db.table.CategoryTable;
import allen.town.focus.reader.data.db.table.EntryExtraTable;
import allen.town.focus.reader.data.db.table.EntryTable;
import allen.town.focus.reader.data.db.table.EntryTagTable;
import allen.town.focus.reader.data.db.table.FeedConfigTable;
import allen.town.focus.reader.data.db.table.LocalActionsTable;
import allen.town.focus.reader.data.db.table.LocalStarredActionsTable;
import allen.town.focus.reader.data.db.table.SubscriptionCategoryTable;
import allen.town.focus.reader.data.db.table.SubscriptionTable;
import allen.town.focus.reader.data.db.table.TagTable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

/**
 * Owns the app's one SQLite database and its schema, and hands it out wrapped in sqlbrite so
 * every store shares one BriteDatabase and its change notifications.
 */
public class DatabaseProvider {

    /**
     * Changing this name would make the app start from a new, empty database file.
     */
    private static final String DATABASE_NAME = "reader.db";

    /**
     * The highest version any table's onUpdate knows (entry_extra's cached/unread columns).
     */
    private static final int DATABASE_VERSION = 38;

    private static DatabaseProvider instance;

    private final BriteDatabase briteDatabase;

    private DatabaseProvider(Context context) {
        briteDatabase = SqlBrite.create().wrapDatabaseHelper(new OpenHelper(context), Schedulers.io());
    }

    public static synchronized DatabaseProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseProvider(context.getApplicationContext());
        }
        return instance;
    }

    public BriteDatabase getBriteDatabase() {
        return briteDatabase;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // SQLiteOpenHelper calls onUpgrade when the stored version is below DATABASE_VERSION
            // and, by default, fails on a higher one.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This runs only for a new file, and no onUpgrade follows it, so each table's onCreate
            // must build its newest schema.
            AccountTable.onCreate(db);
            CategoryTable.onCreate(db);
            SubscriptionTable.onCreate(db);
            SubscriptionCategoryTable.onCreate(db);
            EntryTable.onCreate(db);
            EntryExtraTable.onCreate(db);
            TagTable.onCreate(db);
            EntryTagTable.onCreate(db);
            FeedConfigTable.onCreate(db);
            LocalActionsTable.onCreate(db);
            LocalStarredActionsTable.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each onUpdate gets the whole range, for example (36, 38), and must skip its own
            // steps at or below oldVersion. CategoryTable, SubscriptionTable and EntryTable get no
            // migration here. The helper runs this in a transaction, so a throw keeps the old
            // version and the upgrade is retried on the next open.
            AccountTable.onUpdate(db, oldVersion, newVersion);
            SubscriptionCategoryTable.onUpdate(db, oldVersion, newVersion);
            EntryExtraTable.onUpdate(db, oldVersion, newVersion);
            TagTable.onUpdate(db, oldVersion, newVersion);
            EntryTagTable.onUpdate(db, oldVersion, newVersion);
            FeedConfigTable.onUpdate(db, oldVersion, newVersion);
            LocalActionsTable.onUpdate(db, oldVersion, newVersion);
            LocalStarredActionsTable.onUpdate(db, oldVersion, newVersion);
        }
    }
}
