/*
 * Event with public int start, end and length, each zero by default.
 */
package allen.town.focus.reader.event;

public class PositionEvent extends BaseEvent {

    public int start, end, length;

}
