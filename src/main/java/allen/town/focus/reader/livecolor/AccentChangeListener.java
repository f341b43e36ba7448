/*
 * Callback that receives the key of a preference whose value changed.
 */
package allen.town.focus.reader.livecolor;

public interface AccentChangeListener {

    void onChanged(String key);
}
