/*
 * Immutable value holding an id list and an optional continuation string, implementing the
 * abstract FeedlyIds accessors. The constructor rejects a null id list but accepts a null
 * continuation. equals and hashCode compare both fields against any FeedlyIds, so objects of other
 * FeedlyIds subclasses can be equal to this one.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_FeedlyIds extends FeedlyIds {
    private final String continuation;
    private final List<String> id;

    AutoParcel_FeedlyIds(List<String> id, String continuation) {
        // The id list must be present because equals and hashCode dereference it without a null
        // check.
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        this.continuation = continuation;
    }

    @Override
    public String continuation() {
        return this.continuation;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FeedlyIds)) {
            return false;
        }
        FeedlyIds feedlyIds = (FeedlyIds) o;
        if (!this.id.equals(feedlyIds.id())) {
            return false;
        }
        String continuation = this.continuation;
        return continuation == null ? feedlyIds.continuation() == null : continuation.equals(feedlyIds.continuation());
    }

    @Override
    public int hashCode() {
        // Example: with a null continuation and list hash h, the result is ((h ^ 1000003) *
        // 1000003 ^ 0) * 1000003, wrapping silently in int arithmetic.
        int hashCode = (this.id.hashCode() ^ 1000003) * 1000003;
        String continuation = this.continuation;
        return (hashCode ^ (continuation == null ? 0 : continuation.hashCode())) * 1000003;
    }

    @Override
    public List<String> id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "FeedlyStream{id=" + this.id + ", continuation=" + this.continuation + "}";
    }
}
