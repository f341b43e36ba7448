/*
 * Event carrying one mutable int count, zero unless a poster sets it.
 */
package allen.town.focus.reader.event;

public class CountEvent extends BaseEvent {

    public int count;

}
