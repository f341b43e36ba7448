/*
 * The concrete value class behind GrStreamContent, holding a list of entries and a continuation
 * string. The constructor throws NullPointerException if either is null. This lets the accessors,
 * equals and hashCode dereference both fields without further checks.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_GrStreamContent extends GrStreamContent {
    private final List<GrEntry> items;
    private final String continuation;

    AutoParcel_GrStreamContent(
            List<GrEntry> items,
            String continuation) {
        if (items == null) {
            throw new NullPointerException("Null items");
        }
        this.items = items;
        if (continuation == null) {
            throw new NullPointerException("Null continuation");
        }
        this.continuation = continuation;
    }

    @Override
    public List<GrEntry> items() {
        return items;
    }

    @Override
    public String continuation() {
        return continuation;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any GrStreamContent implementation; both items and continuation must be equal.
        if (o instanceof GrStreamContent) {
            GrStreamContent that = (GrStreamContent) o;
            return (this.items.equals(that.items()))
                    && (this.continuation.equals(that.continuation()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h = (h * 1000003) ^ field.hashCode(). For an empty items
        // list, the value before continuation is folded in is 1000002 * 1000003. That product
        // overflows int and wraps to -722379962.
        int h = 1;
        h *= 1000003;
        h ^= items.hashCode();
        h *= 1000003;
        h ^= continuation.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "GrStreamContent{"
                + "items=" + items + ", "
                + "continuation=" + continuation
                + "}";
    }

}
