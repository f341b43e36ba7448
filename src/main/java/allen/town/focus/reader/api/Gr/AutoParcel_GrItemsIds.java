/*
 * The concrete value class behind GrItemsIds. The constructor rejects a null itemRefs list.
 * equals, hashCode and toString are computed from itemRefs alone, so two instances with equal
 * references compare equal whatever continuation returns.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

import java.util.List;

@Keep
final class AutoParcel_GrItemsIds extends GrItemsIds {
    private final List<GrItemRefs> itemRefs;
    private String continuation;
    AutoParcel_GrItemsIds(
            List<GrItemRefs> itemRefs) {
        if (itemRefs == null) {
            throw new NullPointerException("Null itemRefs");
        }
        this.itemRefs = itemRefs;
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
        // Accepts any GrItemsIds implementation and compares it through its itemRefs accessor.
        if (o instanceof GrItemsIds) {
            GrItemsIds that = (GrItemsIds) o;
            return (this.itemRefs.equals(that.itemRefs()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Seed 1 times 1000003 gives 1000003, which is then XORed with the list hash. An empty
        // list hashes to 1, giving 1000002.
        int h = 1;
        h *= 1000003;
        h ^= itemRefs.hashCode();
        return h;
    }

    @Override
    public List<GrItemRefs> itemRefs() {
        return itemRefs;
    }

    @Override
    public String toString() {
        return "GrItemsIds{"
                + "itemRefs=" + itemRefs
                + "}";
    }

}
