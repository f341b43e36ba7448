package allen.town.focus.reader.ui.reading

import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.FeedEntry
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.util.DateFormatter
import allen.town.focus_common.util.Logger

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class TodayGroup : ReadingGroup {
    private val serialVersionUID = -4666625440191095553L

    constructor(context: Context, lastSync: Long) : super(
        context.getString(R.string.today_group),
        lastSync
    )

    private constructor(parcel: Parcel) : super(parcel)

    override val dateTitle: String
        get() = DateFormatter.formatToday()

    override fun markAllAsRead(db: ReaderDatabase?, account: Account?): rx.c<List<String>> {
        Logger.info("Marking today ALL entries as read for account %s", account!!.id())
        return db!!.itemStore().markTodayAsRead(account.id(), todayStart)
    }

    override fun markNewerAsRead(
        db: ReaderDatabase?,
        account: Account?,
        feedEntry: FeedEntry?
    ): rx.c<List<String>> {
        Logger.info("Marking today newer entries as read in %s", account!!.id())
        return db!!.itemStore().markNewerAsRead(account.id(), feedEntry, todayStart)
    }

    override fun markOlderAsRead(
        db: ReaderDatabase?,
        account: Account?,
        feedEntry: FeedEntry?
    ): rx.c<List<String>> {
        Logger.info("Marking today older entries as read in %s", account!!.id())
        return db!!.itemStore().markTodayOlderAsRead(account.id(), feedEntry, todayStart)
    }

    override val isTodayGroup: Boolean
        get() = true

    override val isFilterable: Boolean
        get() = true

    override val iconRes: Int
        get() = R.drawable.ic_action_today

    override fun getEntries(
        db: ReaderDatabase,
        account: Account,
        limitTo: Int,
        limitFrom: Int,
        showReadEntry: Boolean,
        includeReadSince: Long,
        readingOrder: ReadingGroup.ReadingOrder,
        orderByFeed: Boolean
    ): rx.c<List<FeedEntry>> {
        return db.itemStore().getTodayEntries(
            account,
            limitTo,
            limitFrom,
            readingOrder,
            showReadEntry,
            includeReadSince,
            todayStart,
            orderByFeed
        )
    }

    override val typeAll: String
        get() = "ALL"

    override val typeToday: String
        get() = "TODAY"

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
