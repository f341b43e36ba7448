/*
 * Carries a loaded ReadingGroup instance as a BaseEvent subclass.
 */
package allen.town.focus.reader.event

import allen.town.focus.reader.ui.reading.ReadingGroup

class ReadingGroupLoadedEvent(val mReadingGroup: ReadingGroup) : BaseEvent()
