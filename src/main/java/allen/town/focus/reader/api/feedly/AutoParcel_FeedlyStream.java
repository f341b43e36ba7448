/*
 * Immutable value for one page of stream entries: a stream id, an optional continuation string and
 * the entry list, implementing FeedlyStream. The constructor requires id and items. equals and
 * hashCode cover all three fields and accept any FeedlyStream, comparing the lists by their own
 * equals.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_FeedlyStream extends FeedlyStream {
    private final String continuation;
    private final String id;
    private final List<FeedlyEntry> items;

    AutoParcel_FeedlyStream(String id, String continuation, List<FeedlyEntry> items) {
        // The checks run in field order, so a null id is reported before items is examined.
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        this.continuation = continuation;
        if (items == null) {
            throw new NullPointerException("Null items");
        }
        this.items = items;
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
        if (!(o instanceof FeedlyStream)) {
            return false;
        }
        FeedlyStream feedlyStream = (FeedlyStream) o;
        if (!this.id.equals(feedlyStream.id())) {
            return false;
        }
        String continuation = this.continuation;
        // Two null continuations match; a null on only one side makes the streams unequal.
        if (continuation == null) {
            if (feedlyStream.continuation() != null) {
                return false;
            }
        } else if (!continuation.equals(feedlyStream.continuation())) {
            return false;
        }
        return this.items.equals(feedlyStream.items());
    }

    @Override
    public int hashCode() {
        int hashCode = (this.id.hashCode() ^ 1000003) * 1000003;
        String continuation = this.continuation;
        // Each field hash is XORed in and spread by multiplying by 1000003, and a null
        // continuation contributes 0. items is XORed last, with no multiply after it.
        return ((hashCode ^ (continuation == null ? 0 : continuation.hashCode())) * 1000003) ^ this.items.hashCode();
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public List<FeedlyEntry> items() {
        return this.items;
    }

    @Override
    public String toString() {
        return "FeedlyStream{id=" + this.id + ", continuation=" + this.continuation + ", items=" + this.items + "}";
    }
}
