/*
 * Carries a chapter position, held as a string, as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

class ChapterPositionEvent(val position: String) : BaseEvent()
