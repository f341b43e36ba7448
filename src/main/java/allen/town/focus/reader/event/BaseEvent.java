/*
 * Empty base type; EventBus observe and post accept only subclasses.
 */
package allen.town.focus.reader.event;

public class BaseEvent {
}
