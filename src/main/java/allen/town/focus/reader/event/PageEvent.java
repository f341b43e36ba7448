/*
 * Empty event type; its posting is the entire message.
 */
package allen.town.focus.reader.event;

public class PageEvent extends BaseEvent {
}
