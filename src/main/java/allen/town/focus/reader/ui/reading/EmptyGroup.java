/*
 * Represents a placeholder row with a message as its title and an unread count of zero.
 * isPlaceholder flags it, and it uses "ALL" as both key and storage key.
 */
package allen.town.focus.reader.ui.reading;

import android.os.Parcel;
import android.os.Parcelable;

public class EmptyGroup extends ReadingGroup {

    private static final long serialVersionUID = 5854757105192711480L;

    /**
     * The message becomes the title, read back through getTitle.
     */
    public EmptyGroup(String msg) {
        super(msg, 0L);
    }

    @Override
    public String getKey() {
        return "ALL";
    }

    @Override
    public String getStorageKey() {
        return getKey();
    }

    @Override
    public boolean isPlaceholder() {
        return true;
    }

    /**
     * Restores only the base fields, since nothing else is parcelled.
     */
    private EmptyGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EmptyGroup> CREATOR = new Parcelable.Creator<EmptyGroup>() {
        @Override
        public EmptyGroup createFromParcel(Parcel source) {
            return new EmptyGroup(source);
        }

        @Override
        public EmptyGroup[] newArray(int size) {
            return new EmptyGroup[size];
        }
    };
}
