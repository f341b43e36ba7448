/*
 * Holds two nullable strings, a prompt and a model name, and copies them through a Parcel.
 * FeedConfig keeps one as its aiConfig and also stores it as JSON.
 */
package allen.town.focus.reader.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
class FeedAIConfig() : Parcelable {

    @JvmField
    var promptStr: String? = null
    @JvmField
    var modelName: String? = null



    /**
     * Reads the fields in the same order that writeToParcel writes them. Swapping either side
     * would put the model name into promptStr.
     */
    constructor(parcel: Parcel) : this() {
        promptStr = parcel.readString()
        modelName = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(promptStr)
        parcel.writeString(modelName)
    }

    companion object CREATOR : Parcelable.Creator<FeedAIConfig> {
        override fun createFromParcel(parcel: Parcel): FeedAIConfig {
            return FeedAIConfig(parcel)
        }

        override fun newArray(size: Int): Array<FeedAIConfig?> {
            return arrayOfNulls(size)
        }
    }
}
