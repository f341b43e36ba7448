/*
 * Reads and writes the entry_extra table, which keeps per-entry data by entry id: unread and
 * cached flags, reading progress, fetched full text, AI text and the published time. The query
 * methods run their SQL at once when called and wrap the finished result in an Observable, so
 * subscribers get one precomputed value. Writers either update a row by id or insert first and
 * fall back to an update. setLastReadingProgress moves its work onto the IO scheduler and reuses
 * saveFullText to create missing rows.
 */
package allen.town.focus.reader.data.db

import allen.town.focus.reader.data.FeedEntry
import allen.town.focus_common.util.Logger

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import rx.Observable
import rx.schedulers.Schedulers

class EntryExtra(private val briteDb: BriteDatabase) {

    fun countUnread(): Observable<Integer> {
        // The explicit NULL test is needed because in SQL `cached != 1` is not true for NULL, so
        // rows never marked cached would otherwise be left out of the count.
        val cursor = briteDb.query("" +
                "    SELECT COUNT(id)" +
                "    FROM entry_extra" +
                "    WHERE unread = 1 AND (cached != 1 OR cached is NULL)")

        var count = 0
        if (cursor != null) {
            // COUNT returns one row, so the count stays 0 only when the cursor is null or empty.
            if ((cursor?.moveToNext() ?: false)!!) {
                count = cursor.getInt(0)
            }
            cursor.close()
        }
        return Observable.just(count as Integer?)
    }

    fun queryUnreadEntries(limit: Int, offset: Int): Observable<List<FeedEntry>> {
        // Pages through the same unread, uncached set as countUnread, newest published first; e.g.
        // limit 20, offset 40 returns rows 41 to 60, each turned into a FeedEntry by
        // fromExtraOnlyIdAndContent.
        val cursor = briteDb.query("" +
                "    SELECT *" +
                "    FROM entry_extra" +
                "    WHERE unread = 1 AND (cached != 1 OR cached is NULL)" +
                "    ORDER BY published DESC" +
                "    LIMIT ? OFFSET ?",
                limit.toString(),
                offset.toString())

        val entries: MutableList<FeedEntry> = ArrayList()
        if (cursor != null) {
            while (cursor?.moveToNext() ?: false) {
                val entry = FeedEntry.fromExtraOnlyIdAndContent(cursor)
                entries.add(entry)
            }
            cursor.close()
        }

        return Observable.just(entries)
    }

    fun getBriteDb(): BriteDatabase {
        return briteDb
    }

    fun markCached(feedEntry: FeedEntry) {
        val values = ContentValues()
        // The boolean is stored as 1, which is the value the unread queries above exclude.
        values.put("cached", true)
        briteDb.update("entry_extra", values, "id=?", feedEntry.id())
    }

    // Runs off the calling thread: updates the progress of an existing row, or creates the row.
    fun setLastReadingProgress(feedEntry: FeedEntry, progress: Int) {
        Observable.just(0).observeOn(Schedulers.io()).subscribe { update: Int ->
            Logger.debug("title %s set progress %d", feedEntry.title(), progress)
            val cursor = briteDb.query("select id from entry_extra where id=?", feedEntry.id())
            if (cursor != null) {
                if (cursor?.moveToNext() ?: false) {
                    val values = ContentValues()
                    values.put("progress", progress)
                    briteDb.update("entry_extra", values, "id=?", feedEntry.id())
                    cursor.close()
                    return@subscribe
                }
                cursor.close()
            }
            // No row exists yet, so one is inserted with a null full_text and the given progress.
            saveFullText(feedEntry, null, progress)
        }
    }

    fun saveAiText(feedEntry: FeedEntry, aiTextFromWeb: String?, progress: Int) {
        val values = ContentValues()
        values.put("ai_text", aiTextFromWeb)
        values.put("id", feedEntry.id())
        values.put("progress", progress)
        values.put("published", if (feedEntry.published() != null) feedEntry.published()!!.time else null)
        // Insert is ignored when the id already exists; update that row instead.
        val v: Long = briteDb.insert("entry_extra", values, SQLiteDatabase.CONFLICT_IGNORE).toLong()
        // On this update path full_text is left unchanged, since only ai_text, id, progress and
        // published are in the values.
        if (v == -1.toLong()) {
            briteDb.update("entry_extra", values, "id=?", feedEntry.id())
        }
    }

    fun saveFullText(feedEntry: FeedEntry, fullTextFromWeb: String?, progress: Int) {
        val values = ContentValues()
        values.put("full_text", fullTextFromWeb)
        values.put("id", feedEntry.id())
        values.put("progress", progress)
        values.put("published", if (feedEntry.published() != null) feedEntry.published()!!.time else null)
        // Insert is ignored when the id already exists; update that row instead.
        val v: Long = briteDb.insert("entry_extra", values, SQLiteDatabase.CONFLICT_IGNORE).toLong()
        if (v == -1.toLong()) {
            briteDb.update("entry_extra", values, "id=?", feedEntry.id())
        }
    }

    /**
     * If no row has this id, nothing is changed.
     */
    fun markRead(feedEntry: FeedEntry) {
        val values = ContentValues()
        values.put("unread", 0)
        briteDb.update("entry_extra", values, "id=?", feedEntry.id())
    }

}
