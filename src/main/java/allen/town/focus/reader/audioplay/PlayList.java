/*
 * Keeps an ordered list of play items keyed by title, with a current position; items are inserted
 * at a requested order or appended, found by exact title, and the current item is read with bounds
 * checks.
 */
package allen.town.focus.reader.audioplay;

import java.util.ArrayList;
import java.util.List;

public class PlayList {
    public List<PlayItem> items = new ArrayList<>();
    public int currentIndex = 0;

    // index at which playback stops once that item has been played; -1 when unset
    public int pausedIndex = -1;

    public void addItem(int order, String key) {
        PlayItem item = new PlayItem();
        item.title = key;
        // Out-of-range orders append instead of throwing: with 3 items, order 5 or -1 lands at
        // index 3.
        if (order < 0 || items.size() < order) {
            items.add(item);
        } else {
            items.add(order, item);
        }
    }

    public int indexOf(String key) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match when titles repeat.
            if (items.get(i).title.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public PlayItem getCurrent() {
        // Yields null rather than throwing when the index is -1 or past the end.
        if (items == null || currentIndex < 0 || currentIndex >= items.size()) {
            return null;
        }
        return items.get(currentIndex);
    }
}
