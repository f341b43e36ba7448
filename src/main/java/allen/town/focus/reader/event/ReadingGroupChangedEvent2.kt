/*
 * Carries a changed ReadingGroup instance as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

import allen.town.focus.reader.ui.reading.ReadingGroup

class ReadingGroupChangedEvent2(val readingGroup: ReadingGroup) : BaseEvent()
