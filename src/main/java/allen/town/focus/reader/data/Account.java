/*
 * Describes a reader-service account as an immutable value, built through Builder and backed by
 * AutoParcel_Account. from reads one database cursor row, and toContentValues writes the same
 * columns back except the two counts, which only ever come from a row. Type is stored by its
 * ordinal, so the order of the enum constants is part of the storage format.
 */
package allen.town.focus.reader.data;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.db.ReaderDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import androidx.annotation.Keep;

@AutoGson
public abstract class Account implements Parcelable {
    public static final String ACCOUNT_KEY = "account_key";

    public static Builder builder(Type type) {
        return new AutoParcel_Account.Builder().type(type);
    }

    public static Builder builder(Account account) {
        return new AutoParcel_Account.Builder(account);
    }

    public abstract String id();

    public abstract Type type();

    public abstract String label();

    public abstract long subscriptionsCount();

    public abstract long unreadCount();

    public abstract String userName();

    public abstract String passWord();

    public abstract String server();

    public abstract AccessToken accessToken();

    public static Account from(Cursor c) {
        // Type is found by position in Type.values(), so reordering or inserting constants changes
        // which type stored rows map to, and an out-of-range number throws. The counts fall back
        // to 0, and server, username and password fall back to the empty string.
        Builder builder = builder(Type.values()[ReaderDatabase.getInt(c, "type")])
                .id(ReaderDatabase.getString(c, "id"))
                .label(ReaderDatabase.getString(c, "label"))
                .subscriptionsCount(ReaderDatabase.getLongOrDefault(c, "subscription_count", 0))
                .unreadCount(ReaderDatabase.getLongOrDefault(c, "unread_count", 0))
                .server(ReaderDatabase.getStringOrDefault(c, "server", ""))
                .userName(ReaderDatabase.getStringOrDefault(c, "username", ""))
                .passWord(ReaderDatabase.getStringOrDefault(c, "password", ""));
        // The access_token column must hold a value because AutoParcel_AccessToken throws on a
        // null access token; refresh_token may be null.
        builder.accessToken(AccessToken.from(ReaderDatabase.getString(c, "access_token"),
                ReaderDatabase.getString(c, "refresh_token")));
        return builder.build();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id());
        // from reads this ordinal back through Type.values().
        values.put("type", type().ordinal());
        values.put("label", label());
        values.put("username", userName());
        values.put("password", passWord());
        values.put("server", server());
        values.put("access_token", accessToken().accessToken());
        values.put("refresh_token", accessToken().refreshToken());
        return values;
    }

    @Override
    public String toString() {
        // Uses the enum constant name rather than its display label. For example, label "Work", id
        // "42" and type FEVER give "Work (42) [FEVER]".
        return String.format("%s (%s) [%s]", label(), id(), type());
    }

    @Keep
    public static abstract class Builder {
        public abstract Builder id(String id);

        public abstract Builder type(Type type);

        public abstract Builder label(String label);

        public abstract Builder subscriptionsCount(long subscriptionsCount);

        public abstract Builder unreadCount(long uncreadCount);

        public abstract Builder userName(String userName);

        public abstract Builder passWord(String passWord);

        public abstract Builder server(String server);

        public abstract Builder accessToken(AccessToken accessToken);

        public abstract Account build();
    }

    /**
     * Each constant pairs a display label with an icon drawable; INOREADER and INOREADER2 share
     * the same icon.
     */
    public enum Type {
        FEEDLY("Feedly", R.drawable.feedly),
        INOREADER("Inoreader", R.drawable.inoreader),
        FRESHRSS("FreshRSS", R.drawable.freshrss),
        TTRSS("TTRSS", R.drawable.ttrss),
        LOCALRSS("Feeds", R.drawable.ic_action_feed),
        FEVER("Fever", R.drawable.fever),
        THEOLDREADER("The Old Reader", R.drawable.theoldreader),
        FEEDBIN("Feedbin", R.drawable.feedbin),
        INOREADER2("Innoreader", R.drawable.inoreader),
        BAZQUX("BazQux Reader", R.drawable.bazqux);

        private final String label;
        private final int iconRes;

        Type(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    /**
     * Both Inoreader constants count as Inoreader accounts.
     */
    public boolean isInoreaderAccount() {
        return type() == Type.INOREADER || type() == Type.INOREADER2;
    }

    /**
     * True for both Inoreader types and for THEOLDREADER, and false for every other type.
     */
    public boolean useClearbitFirst() {
        return type() == Type.INOREADER || type() == Type.INOREADER2
                || type() == Type.THEOLDREADER;
    }
}
