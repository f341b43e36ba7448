/*
 * Event carrying a final title string fixed when constructed.
 */
package allen.town.focus.reader.event;

public class TitleEvent extends BaseEvent {
    public final String title;

    public TitleEvent(String title) {
        this.title = title;
    }
}
