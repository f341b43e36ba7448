/*
 * Represents a section header row whose text is the title and whose unread count is zero. isHeader
 * lets callers tell it apart from groups that hold entries.
 */
package allen.town.focus.reader.ui.reading;

import android.os.Parcel;
import android.os.Parcelable;

public class ListHeaderGroup extends ReadingGroup {

    private static final long serialVersionUID = -1785136555588873966L;

    public ListHeaderGroup(String text) {
        super(text, 0L);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public String getKey() {
        // Every header returns this same key, so keys cannot distinguish one header from another.
        return "HEAD";
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    /**
     * Restores the base fields only; the header text comes back as the title.
     */
    private ListHeaderGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ListHeaderGroup> CREATOR = new Parcelable.Creator<ListHeaderGroup>() {
        @Override
        public ListHeaderGroup createFromParcel(Parcel source) {
            return new ListHeaderGroup(source);
        }

        @Override
        public ListHeaderGroup[] newArray(int size) {
            return new ListHeaderGroup[size];
        }
    };
}
