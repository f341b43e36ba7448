/*
 * Event pairing a ReadingGroup with an enabled flag set in the constructor; group is stored
 * unchecked, so subscribers may receive null if a poster passes it.
 */
package allen.town.focus.reader.event;

import allen.town.focus.reader.ui.reading.ReadingGroup;

public class ReadingGroupSelectedEvent extends BaseEvent{
    private ReadingGroup group;
    private final boolean enabled;

    public ReadingGroupSelectedEvent(ReadingGroup group, boolean enabled) {
        this.group = group;
        this.enabled = enabled;
    }

    public ReadingGroup getGroup() {
        return group;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
