/*
 * Event carrying one final url string supplied to the constructor.
 */
package allen.town.focus.reader.event;

public class UrlEvent extends BaseEvent {
    public final String url;

    public UrlEvent(String url) {
        this.url = url;
    }
}
