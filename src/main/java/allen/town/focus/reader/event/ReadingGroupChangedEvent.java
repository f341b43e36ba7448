/*
 * Event pairing a ReadingGroup with an enabled flag, both fixed at construction; the constructor
 * stores them as given, with no null check on group.
 */
package allen.town.focus.reader.event;

import allen.town.focus.reader.ui.reading.ReadingGroup;

public class ReadingGroupChangedEvent extends BaseEvent{
    private ReadingGroup group;
    private final boolean enabled;

    public ReadingGroupChangedEvent(ReadingGroup group, boolean enabled) {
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
