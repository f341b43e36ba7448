/*
 * Event wrapping one boolean given to the constructor and returned by getEnabled, with no setter.
 */
package allen.town.focus.reader.event;

public class ToggleEvent extends BaseEvent {
    private boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
