/*
 * A BaseEvent subclass that carries no data of its own.
 */
package allen.town.focus.reader.event

class ResetEvent : BaseEvent()
