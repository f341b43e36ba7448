/*
 * Holds a category tag with visible and dragAble flags and flattens it into a Parcel.
 * createFromParcel must read the string and then the two ints in exactly the order writeToParcel
 * writes them.
 */
package allen.town.focus_common.model

import android.os.Parcel
import android.os.Parcelable

data class CategoryInfo(
        val tag: String,
        var visible: Boolean,
        var dragAble: Boolean)
    : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag)
        // The booleans are stored as 1 or 0, and on reading back any nonzero int counts as true.
        dest.writeInt(if (visible) 1 else 0)
        dest.writeInt(if (dragAble) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CategoryInfo> {
        override fun createFromParcel(source: Parcel): CategoryInfo {

            return CategoryInfo(
                    source.readString()!!,
                    source.readInt() != 0,
                    source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CategoryInfo?> {
            return arrayOfNulls(size)
        }
    }
}
