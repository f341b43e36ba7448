/*
 * Ordered list of play items with a current position and a pending stop index. Items are inserted
 * and looked up by title, and currentItem returns the item at current, or null when current is out
 * of range.
 */
package allen.town.focus.reader.audioplay;

import java.util.ArrayList;
import java.util.List;

public class PlayQueue {
	public List<PlayItem> items = new ArrayList<>();

	public int current = 0;
	public int pending = -1;

	public void insertItem(int index, String title) {
		PlayItem item = new PlayItem();
		item.title = title;
		// An index equal to the size appends at the end. A negative or too-large index also
		// appends instead of throwing.
		if (index >= 0 && items.size() >= index) {
			items.add(index, item);
		}
		else {
			items.add(item);
		}
	}

	public int indexOf(String title) {
		for (int i = 0; i < items.size(); i++) {
			PlayItem item = items.get(i);
			if (item.title.equals(title)) {
				return i;
			}
		}
		return -1;
	}

	public PlayItem currentItem() {
		if (items != null && current >= 0 && current < items.size()) {
			return items.get(current);
		}
		return null;
	}
}
