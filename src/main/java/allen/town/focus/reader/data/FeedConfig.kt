/*
 * Holds per-feed settings keyed by feed id and account id: reader flags, a list of FeedFilter
 * rules and an optional FeedAIConfig. Instances come from a database row through from(cursor),
 * pass between components as a Parcel, and are written back through toFeedFilterContentValues,
 * which covers only the filter and AI columns. The filter list and the AI config are stored as
 * JSON text in single columns. In the Parcel every field has a fixed slot, so the parcel
 * constructor and writeToParcel must keep the same order.
 */
package allen.town.focus.reader.data

import allen.town.focus.reader.data.db.ReaderDatabase.getBoolean
import allen.town.focus.reader.data.db.ReaderDatabase.getIntOrDefault
import allen.town.focus.reader.data.db.ReaderDatabase.getString
import allen.town.focus.reader.data.db.ReaderDatabase.getStringOrDefault
import allen.town.focus.reader.util.JsonHelper

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import androidx.annotation.Keep

import com.google.gson.reflect.TypeToken

import java.io.Serializable
import java.lang.reflect.Type

@Keep
class FeedConfig(val id: String?, val accountId: String?) : Parcelable, Serializable {

    /**
     * Null until from() finds non-empty filter JSON or a caller assigns a list.
     */
    var feedFilter: ArrayList<FeedFilter>? = null
    var openInBrowser = false
    var getFullText = false
    var showNewNotify = false
    var getFullTextWay = false
    var fullTextWayUseIndex = 0
    var suspendSync = false
    var autoGetFullText = false
    var useInoreaderIcon = false
    var autoGetAIText = false
    var aiConfig: FeedAIConfig? = null
    /**
     * Holds a FilterType ordinal, with REMOVE as 0 and KEEP as 1. Only filters whose filterType
     * equals this value can make needUseFilter true.
     */
    @JvmField
    var filterEnabledType = FeedFilter.FilterType.REMOVE.ordinal
    var filterEnabled = true

    /**
     * Returns true only if filtering is on, the list is non-empty and some filter has the active
     * type. For example, with filterEnabledType 1 (KEEP) and two filters both of type 0, it
     * returns false.
     */
    fun needUseFilter(): Boolean {
        return (filterEnabled && feedFilter != null && feedFilter!!.size > 0 && feedFilter!!.any { it.filterType == filterEnabledType })
    }

    /**
     * The booleans go through writeValue as boxed values, so each is read back as Boolean? and
     * compared with true, which turns a null into false. The two ints use readInt to match
     * writeInt.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString()) {
        feedFilter =
            parcel.readValue(FeedConfig::class.java.classLoader) as? ArrayList<FeedFilter>
        openInBrowser = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        getFullText = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        showNewNotify = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        getFullTextWay = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        fullTextWayUseIndex = parcel.readInt()
        suspendSync = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        autoGetFullText = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        useInoreaderIcon = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        autoGetAIText = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
        // The class loader lets readValue find FeedAIConfig's CREATOR. The as? cast leaves
        // aiConfig null when the slot held null.
        aiConfig = parcel.readValue(FeedConfig::class.java.classLoader) as? FeedAIConfig
        filterEnabledType = parcel.readInt()
        filterEnabled = parcel.readValue(FeedConfig::class.java.classLoader) as Boolean? == true
    }

    /**
     * Only id, account_id, the two filter switches and the JSON of the filter list and the AI
     * config go in. The other flags are not part of these values.
     */
    fun toFeedFilterContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("id", id)
        cv.put("account_id", accountId)
        cv.put("filter_enabled_type", filterEnabledType)
        cv.put("filter_enabled", filterEnabled)
        cv.put("filter", JsonHelper.toJson(feedFilter))
        cv.put("ai_config", JsonHelper.toJson(aiConfig))
        return cv
    }

    companion object CREATOR : Parcelable.Creator<FeedConfig> {
        override fun createFromParcel(parcel: Parcel): FeedConfig {
            return FeedConfig(parcel)
        }

        override fun newArray(size: Int): Array<FeedConfig?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun from(cursor: Cursor): FeedConfig {
            val feedConfig =
                FeedConfig(
                getString(cursor, "id"),
                getString(cursor, "account_id")
                )
            // When the filter column yields empty text, feedFilter stays null.
            if (!TextUtils.isEmpty(getStringOrDefault(cursor, "filter", ""))) {
                val feedFilterJson = getStringOrDefault(cursor, "filter", "")
                // The anonymous TypeToken subclass keeps the element type at runtime, so the
                // parser builds FeedFilter objects instead of generic maps.
                val feedFilterType: Type =
                    object: TypeToken<List<FeedFilter>>() {
                    }.type
                feedConfig.feedFilter = JsonHelper.fromJson(feedFilterJson, feedFilterType) as ArrayList<FeedFilter>?
            }
            val aiConfigJson = getStringOrDefault(cursor, "ai_config", "")
            if (!TextUtils.isEmpty(aiConfigJson)) {
                feedConfig.aiConfig = JsonHelper.fromJson(aiConfigJson, FeedAIConfig::class.java)
            }
            feedConfig.openInBrowser =
                getBoolean(cursor, "open_in_browser")
            feedConfig.getFullText = getBoolean(cursor, "get_fulltext")
            feedConfig.showNewNotify =
                getBoolean(cursor, "show_new_notify")
            // The get_fulltext_use_feedbin column feeds both fields: the flag comes from its
            // boolean reading and fullTextWayUseIndex from its integer value, with 0 as the
            // default.
            feedConfig.getFullTextWay = getBoolean(cursor, "get_fulltext_use_feedbin")
            feedConfig.fullTextWayUseIndex = getIntOrDefault(cursor, "get_fulltext_use_feedbin", 0)
            feedConfig.suspendSync = getBoolean(cursor, "suspend_sync")
            feedConfig.autoGetFullText = getBoolean(cursor, "get_fulltext_auto")
            feedConfig.useInoreaderIcon = getBoolean(cursor, "use_inoreader_icon")
            feedConfig.autoGetAIText = getBoolean(cursor, "get_aitext")
            // The default 0 is REMOVE's ordinal, which matches the field's initial value.
            feedConfig.filterEnabledType = getIntOrDefault(cursor, "filter_enabled_type", 0)
            feedConfig.filterEnabled = getBoolean(cursor, "filter_enabled")
            return feedConfig
        }

        private const val serialVersionUID: Long = -1777690233211013572L
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes id, accountId, the filter list, four flags, the index int, four more flags, the AI
     * config, the type int and then filterEnabled. The parcel constructor reads in exactly this
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(accountId)
        dest.writeValue(feedFilter)
        dest.writeValue(openInBrowser)
        dest.writeValue(getFullText)
        dest.writeValue(showNewNotify)
        dest.writeValue(getFullTextWay)
        dest.writeInt(fullTextWayUseIndex)
        dest.writeValue(suspendSync)
        dest.writeValue(autoGetFullText)
        dest.writeValue(useInoreaderIcon)
        dest.writeValue(autoGetAIText)
        dest.writeValue(aiConfig)
        dest.writeInt(filterEnabledType)
        dest.writeValue(filterEnabled)
    }
}
