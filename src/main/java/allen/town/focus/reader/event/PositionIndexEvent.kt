/*
 * Carries an integer position index as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

class PositionIndexEvent(val position: Int) : BaseEvent()
