/*
 * A reading group for today's entries that passes its searchQuery and the account id to the item
 * store's today and search queries, returning the results as Rx Observables. Its title comes from
 * DateFormatter.formatToday() rather than from the name given to the constructor. It is rebuilt
 * from a Parcel through CREATOR.
 */
package allen.town.focus.reader.ui.reading

import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.FeedEntry
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.util.DateFormatter
import allen.town.focus_common.util.Logger
import rx.Observable

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class TodayGroup : ReadingGroup {
    private val serialVersionUID = -4666625440191095553L

    constructor(context: Context, lastSync: Long) : super(
        context.getString(R.string.today_group),
        lastSync
    )

    /**
     * Used by CREATOR; it hands the parcel to ReadingGroup's parcel constructor, which restores
     * the shared fields.
     */
    private constructor(parcel: Parcel) : super(parcel)

    override fun getDisplayTitle(): String = DateFormatter.formatToday()

    override fun markAllRead(db: ReaderDatabase?, account: Account?): Observable<List<String>> {
        // account and db are force-unwrapped, so a null for either throws a NullPointerException
        // before any query runs.
        Logger.info("Marking today ALL entries as read for account %s", account!!.id())
        return db!!.itemStore.markTodaySearchAsRead(account.id(), searchQuery)
    }

    override fun markNewerRead(
        db: ReaderDatabase?,
        account: Account?,
        feedEntry: FeedEntry?
    ): Observable<List<String>> {
        Logger.info("Marking today newer entries as read in %s", account!!.id())
        return db!!.itemStore.markNewerSearchAsRead(account.id(), feedEntry, searchQuery)
    }

    override fun markOlderRead(
        db: ReaderDatabase?,
        account: Account?,
        feedEntry: FeedEntry?
    ): Observable<List<String>> {
        Logger.info("Marking today older entries as read in %s", account!!.id())
        // Marking older entries uses the between-search query, with the same entry and search
        // query that markNewerRead passes.
        return db!!.itemStore.markBetweenSearchAsRead(account.id(), feedEntry, searchQuery)
    }

    val isTodayGroup: Boolean
        get() = true

    val isFilterable: Boolean
        get() = true

    override fun getIconRes(): Int = R.drawable.ic_action_today

    override fun queryEntries(
        db: ReaderDatabase,
        account: Account,
        limitTo: Int,
        limitFrom: Int,
        showReadEntry: Boolean,
        includeReadSince: Long,
        readingOrder: ReadingGroup.ReadingOrder,
        orderByFeed: Boolean
    ): Observable<List<FeedEntry>> {
        // readingOrder is passed before showReadEntry, which differs from this method's parameter
        // order; the other arguments keep their order.
        return db.itemStore.queryTodayEntries(
            account,
            limitTo,
            limitFrom,
            readingOrder,
            showReadEntry,
            includeReadSince,
            searchQuery,
            orderByFeed
        )
    }

    /**
     * getKey returns "ALL" while getStorageKey returns "TODAY", so lookups by key and by storage
     * key see different strings for this group.
     */
    override fun getKey(): String = "ALL"

    override fun getStorageKey(): String = "TODAY"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TodayGroup> = object : Parcelable.Creator<TodayGroup> {
            override fun createFromParcel(parcel: Parcel): TodayGroup {
                return TodayGroup(parcel)
            }

            override fun newArray(size: Int): Array<TodayGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
