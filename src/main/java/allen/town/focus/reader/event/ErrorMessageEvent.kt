/*
 * Carries an error message string as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

class ErrorMessageEvent(val message: String) : BaseEvent()
