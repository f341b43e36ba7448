/*
 * Event with a public mutable label string, null until assigned.
 */
package allen.town.focus.reader.event;

public class LabelEvent extends BaseEvent {
    public String label;
}
