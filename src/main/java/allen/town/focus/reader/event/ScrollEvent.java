/*
 * Event with public posX, posY and zoom ints, all zero unless set.
 */
package allen.town.focus.reader.event;

public class ScrollEvent extends BaseEvent {

    public int posX, posY, zoom;

}
