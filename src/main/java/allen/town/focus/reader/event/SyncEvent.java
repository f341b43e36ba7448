/*
 * Event carrying a single boolean chosen at construction and exposed only through getEnabled.
 */
package allen.town.focus.reader.event;

public class SyncEvent extends BaseEvent {
    private boolean enabled;

    public SyncEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
