/*
 * Immutable GrCategory value that holds a required id and label. Equality and hashing use both
 * fields.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

@Keep
final class AutoParcel_GrCategory extends GrCategory {
    private final String id;
    private final String label;

    AutoParcel_GrCategory(
            String id,
            String label) {
        // Nulls are rejected here, so equals, hashCode and toString can dereference both fields
        // without checks.
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (label == null) {
            throw new NullPointerException("Null label");
        }
        this.label = label;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any GrCategory implementation, comparing through its accessors rather than its
        // class.
        if (o instanceof GrCategory) {
            GrCategory that = (GrCategory) o;
            return (this.id.equals(that.id()))
                    && (this.label.equals(that.label()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // Multiplying by 1000003 before each XOR makes the hash depend on which field holds which
        // value.
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= label.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "GrCategory{"
                + "id=" + id + ", "
                + "label=" + label
                + "}";
    }
}
