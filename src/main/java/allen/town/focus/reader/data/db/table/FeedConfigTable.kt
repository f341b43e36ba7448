/*
 * Defines the column names of the feed_config table and the SQL that builds it, both from scratch
 * and by upgrading older database versions. onCreate emits the current schema in one statement,
 * with id and account_id together as the primary key. onUpdate applies every step whose threshold
 * exceeds oldVersion, in ascending order, so each step can rely on the columns added by the
 * earlier ones. The same constants feed both paths, so the column names they produce match.
 */
package allen.town.focus.reader.data.db.table

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.data.FeedConfig
import allen.town.focus.reader.data.FeedConfigOld
import allen.town.focus.reader.data.db.SqlTableBuilder
import allen.town.focus.reader.util.JsonHelper
import allen.town.focus_common.util.Logger

import android.database.sqlite.SQLiteDatabase

import androidx.annotation.Keep

@Keep
object FeedConfigTable {

    const val TABLE_NAME = "feed_config"

    const val ID = "id"

    const val FILTER = "filter"

    const val ACCOUNT_ID = "account_id"

    const val GET_FULLTEXT = "get_fulltext"

    const val OPEN_IN_BROWSER = "open_in_browser"

    const val SHOW_NEW_NOTIFY = "show_new_notify"

    const val GET_FULLTEXT_USE_FEEDBIN = "get_fulltext_use_feedbin"

    const val SUSPEND_SYNC = "suspend_sync"

    const val GET_FULLTEXT_AUTO = "get_fulltext_auto"

    const val GET_AI_TEXT_AUTO = "get_aitext"

    const val AI_CONFIG = "ai_config"

    const val FILTER_ENABLED_TYPE = "filter_enabled_type"

    const val FILTER_ENABLED = "filter_enabled"

    const val USE_INOREADER_ICON = "use_inoreader_icon"

    /**
     * Builds the complete current table in one statement, so a column added in onUpdate also has
     * to appear here for new installs to get it; filter_enabled defaults to 1 here as in the
     * version-35 step.
     */
    @JvmStatic
    fun onCreate(sQLiteDatabase: SQLiteDatabase) {
        sQLiteDatabase.execSQL(SqlTableBuilder(TABLE_NAME)
                .addTextColumn(FILTER)
                .addBooleanColumn(GET_FULLTEXT)
                .addBooleanColumn(OPEN_IN_BROWSER)
                .addBooleanColumn(SHOW_NEW_NOTIFY)
                .addBooleanColumn(GET_FULLTEXT_USE_FEEDBIN)
                .addColumn(ID, 4)
                .addColumn(ACCOUNT_ID, 4)
                .addPrimaryKey(ID)
                .addPrimaryKey(ACCOUNT_ID)
                .addBooleanColumn(SUSPEND_SYNC)
                .addBooleanColumn(GET_FULLTEXT_AUTO)
                .addBooleanColumn(USE_INOREADER_ICON)
                .addBooleanColumn(GET_AI_TEXT_AUTO)
                .addTextColumn(AI_CONFIG)
                .addIntegerColumn(FILTER_ENABLED_TYPE)
                .addBooleanColumnWithDefault(FILTER_ENABLED, "1")
                .build())
    }

    /**
     * Example: oldVersion 23 skips the first five steps and runs the ones for 24, 25, 29, 30, 32,
     * 35 and 36, adding get_fulltext_auto, suspend_sync, use_inoreader_icon, get_aitext,
     * ai_config, filter_enabled_type and filter_enabled, then converting the stored filter
     * preference.
     */
    @JvmStatic
    fun onUpdate(sQLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 7) {
            if (sQLiteDatabase != null) {
                // Only filter, id and account_id exist after this step; the version-12 step that
                // follows adds get_fulltext and open_in_browser.
                sQLiteDatabase.execSQL(SqlTableBuilder(TABLE_NAME).addTextColumn(FILTER).addColumn(ID, 4).addColumn(ACCOUNT_ID, 4).addPrimaryKey(ID).addPrimaryKey(ACCOUNT_ID).build())
            }
        }
        if (oldVersion < 12) {
            // Unlike the step above, the remaining steps use `!!`, so they throw if the database
            // is null.
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $GET_FULLTEXT INTEGER""")
            sQLiteDatabase.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $OPEN_IN_BROWSER INTEGER""")
        }
        if (oldVersion < 16) {
            sQLiteDatabase!!.beginTransaction()
            try {
                // The table is rebuilt by renaming it and copying the five columns it has at this
                // point into a fresh table with the same columns.
                sQLiteDatabase.execSQL("""ALTER TABLE $TABLE_NAME RENAME TO feed_config_old""")
                sQLiteDatabase.execSQL("" +
                        SqlTableBuilder(TABLE_NAME)
                                .addTextColumn(FILTER)
                                .addBooleanColumn(GET_FULLTEXT)
                                .addBooleanColumn(OPEN_IN_BROWSER)
                                .addColumn(ID, 4)
                                .addColumn(ACCOUNT_ID, 4)
                                .addPrimaryKey(ID)
                                .addPrimaryKey(ACCOUNT_ID)
                                .build())
                sQLiteDatabase.execSQL("" +
                        "INSERT INTO " + TABLE_NAME + "(filter,id,account_id,get_fulltext,open_in_browser) " +
                        "select filter," +
                        "id," +
                        "account_id," +
                        "get_fulltext," +
                        "open_in_browser " +
                        "from feed_config_old")

                sQLiteDatabase.setTransactionSuccessful()
            } catch (e: Exception) {
                // Because setTransactionSuccessful was not reached, endTransaction rolls back the
                // rename and copy, and the later steps still run.
                Logger.error(e, "alter $TABLE_NAME name")
            } finally {
                sQLiteDatabase.endTransaction()
            }
        }
        if (oldVersion < 21) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $SHOW_NEW_NOTIFY INTEGER""")
        }
        if (oldVersion < 23) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $GET_FULLTEXT_USE_FEEDBIN INTEGER""")
        }
        if (oldVersion < 24) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $GET_FULLTEXT_AUTO INTEGER""")
            sQLiteDatabase.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $SUSPEND_SYNC INTEGER""")
        }
        if (oldVersion < 25) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $USE_INOREADER_ICON INTEGER""")
        }
        if (oldVersion < 29) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $GET_AI_TEXT_AUTO INTEGER""")
        }
        if (oldVersion < 30) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $AI_CONFIG TEXT""")
        }
        if (oldVersion < 32) {
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $FILTER_ENABLED_TYPE INTEGER""")
        }
        if (oldVersion < 35) {
            // Existing rows read the default 1, so filters stay enabled for configs that predate
            // the column.
            sQLiteDatabase!!.execSQL("""ALTER TABLE $TABLE_NAME ADD COLUMN $FILTER_ENABLED INTEGER DEFAULT 1""")
        }
        if (oldVersion < 36) {
            // Convert the previously stored old-format config JSON into the current format
            try {
                val prefs = MyApp.getPrefs(MyApp.getInstance())
                val feedConfig = JsonHelper.fromJson(prefs.globalFilter.value, FeedConfigOld::class.java)
                // A null parse result leaves the preference unchanged; the converted config always
                // has filterEnabled set to true.
                if (feedConfig != null) {
                    val config = FeedConfig(null, feedConfig.accountId)
                    config.feedFilter = feedConfig.feedFilter
                    config.filterEnabledType = feedConfig.filterEnabledType
                    config.filterEnabled = true
                    prefs.globalFilter.value = JsonHelper.toJson(config)
                }
            } catch (e: Exception) {
                // A failed conversion is logged and does not stop the upgrade.
                Logger.error(e, "alter $TABLE_NAME old parse")
            }
        }
    }

}
