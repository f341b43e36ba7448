/*
 * Final class with no members besides an empty no-argument constructor.
 */
package allen.town.focus.reader.data;

public final class EmptyMarkerD {
    public EmptyMarkerD() {
    }
}
