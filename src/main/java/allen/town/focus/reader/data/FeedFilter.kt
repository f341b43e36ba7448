/*
 * Describes one filter rule, made of match text and three enum choices stored as ordinals, and
 * copies itself through a Parcel. FeedConfig keeps a list of these and also saves them as JSON,
 * where the ordinals appear as plain ints.
 */
package allen.town.focus.reader.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
class FeedFilter() : Parcelable {

    @JvmField
    var filterType: Int = FilterType.REMOVE.ordinal
    /**
     * Defaults to TITLE_OR_CONTENT, which is ordinal 0.
     */
    @JvmField
    var filterConditionType: Int = FilterConditionType.TITLE_OR_CONTENT.ordinal
    @JvmField
    var filterCondition: Int = FilterCondition.OR.ordinal
    @JvmField
    var filterStr: String? = null

    /**
     * Reads the string first and then the three ints, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        filterStr = parcel.readString()
        filterType = parcel.readInt()
        filterConditionType = parcel.readInt()
        filterCondition = parcel.readInt()
    }

    /**
     * Only the ordinals are stored, so reordering the constants of any of these enums changes what
     * previously saved filters mean.
     */
    enum class FilterCondition() {
        OR, AND
    }


    enum class FilterType() {
        REMOVE, KEEP
    }

    enum class FilterConditionType() {
        TITLE_OR_CONTENT, TITLE, CONTENT
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filterStr)
        parcel.writeInt(filterType)
        parcel.writeInt(filterConditionType)
        parcel.writeInt(filterCondition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeedFilter> {
        override fun createFromParcel(parcel: Parcel): FeedFilter {
            return FeedFilter(parcel)
        }

        override fun newArray(size: Int): Array<FeedFilter?> {
            return arrayOfNulls(size)
        }
    }
}
