/*
 * Carries an informational message string as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

class InfoMessageEvent(val message: String) : BaseEvent()
