/*
 * Keeps the same per-feed settings as FeedConfig, field for field, with the same column names,
 * JSON handling, parcel layout and serialVersionUID. Only feedFilter is also exposed as a plain
 * Java field. Rows become objects in from(cursor), objects become ContentValues for the filter and
 * AI columns, and the Parcelable pair carries every field in one fixed order.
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
class FeedConfigOld(val id: String?, val accountId: String?) : Parcelable, Serializable {

    @JvmField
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
     * Compared against each FeedFilter.filterType ordinal, where REMOVE is 0 and KEEP is 1.
     */
    @JvmField
    var filterEnabledType = FeedFilter.FilterType.REMOVE.ordinal
    var filterEnabled = true

    /**
     * Needs all of these: filterEnabled, a non-null non-empty list, and at least one filter of the
     * active type. With filterEnabledType 0 and filters of types [1, 0], it returns true because
     * the second filter matches.
     */
    fun needUseFilter(): Boolean {
        return (filterEnabled && feedFilter != null && feedFilter!!.size > 0 && feedFilter!!.any { it.filterType == filterEnabledType })
    }

    /**
     * Each readValue cast compared with == true maps a null boxed Boolean to false.
     * fullTextWayUseIndex and filterEnabledType are plain ints, so they must be read with readInt
     * where writeToParcel used writeInt.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString()) {
        // The as? cast yields null instead of throwing when the slot held no list.
        feedFilter =
            parcel.readValue(FeedConfigOld::class.java.classLoader) as? ArrayList<FeedFilter>
        openInBrowser = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        getFullText = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        showNewNotify = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        getFullTextWay = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        fullTextWayUseIndex = parcel.readInt()
        suspendSync = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        autoGetFullText = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        useInoreaderIcon = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        autoGetAIText = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
        aiConfig = parcel.readValue(FeedConfigOld::class.java.classLoader) as? FeedAIConfig
        filterEnabledType = parcel.readInt()
        filterEnabled = parcel.readValue(FeedConfigOld::class.java.classLoader) as Boolean? == true
    }

    /**
     * Builds values for the id, account and filter columns plus ai_config. Reader flags such as
     * openInBrowser are not included.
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

    companion object CREATOR : Parcelable.Creator<FeedConfigOld> {
        override fun createFromParcel(parcel: Parcel): FeedConfigOld {
            return FeedConfigOld(parcel)
        }

        override fun newArray(size: Int): Array<FeedConfigOld?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun from(cursor: Cursor): FeedConfigOld {
            val feedConfig =
                FeedConfigOld(
                getString(cursor, "id"),
                getString(cursor, "account_id")
                )
            // Blank filter text skips parsing, so feedFilter remains null.
            if (!TextUtils.isEmpty(getStringOrDefault(cursor, "filter", ""))) {
                val feedFilterJson = getStringOrDefault(cursor, "filter", "")
                // The TypeToken subclass keeps List<FeedFilter> as the runtime type, so the parsed
                // elements are FeedFilter objects.
                val feedFilterType: Type =
                    object: TypeToken<List<FeedFilter>>() {
                    }.type
                feedConfig.feedFilter = JsonHelper.fromJson(feedFilterJson, feedFilterType) as ArrayList<FeedFilter>?
            }
            // The AI config text is read once and parsed only when non-empty; otherwise aiConfig
            // stays null.
            val aiConfigJson = getStringOrDefault(cursor, "ai_config", "")
            if (!TextUtils.isEmpty(aiConfigJson)) {
                feedConfig.aiConfig = JsonHelper.fromJson(aiConfigJson, FeedAIConfig::class.java)
            }
            feedConfig.openInBrowser =
                getBoolean(cursor, "open_in_browser")
            feedConfig.getFullText = getBoolean(cursor, "get_fulltext")
            feedConfig.showNewNotify =
                getBoolean(cursor, "show_new_notify")
            // The same column is read twice: once as the boolean flag and once as the integer
            // index, which defaults to 0.
            feedConfig.getFullTextWay = getBoolean(cursor, "get_fulltext_use_feedbin")
            feedConfig.fullTextWayUseIndex = getIntOrDefault(cursor, "get_fulltext_use_feedbin", 0)
            feedConfig.suspendSync = getBoolean(cursor, "suspend_sync")
            feedConfig.autoGetFullText = getBoolean(cursor, "get_fulltext_auto")
            feedConfig.useInoreaderIcon = getBoolean(cursor, "use_inoreader_icon")
            feedConfig.autoGetAIText = getBoolean(cursor, "get_aitext")
            // Falls back to 0, the REMOVE ordinal, which is also the field's initial value.
            feedConfig.filterEnabledType = getIntOrDefault(cursor, "filter_enabled_type", 0)
            feedConfig.filterEnabled = getBoolean(cursor, "filter_enabled")
            return feedConfig
        }

        /**
         * An explicit value keeps the serialized class identity fixed instead of one computed from
         * the class shape. It equals the number FeedConfig declares.
         */
        private const val serialVersionUID: Long = -1777690233211013572L
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must mirror the parcel constructor slot for slot, including the two
     * writeInt slots for the index and the filter type.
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
