/*
 * Keeps a process-wide registry of change callbacks, grouped first by preference key and then by
 * an owning container object. addListener registers a callback and immediately invokes it once,
 * and notifyListeners calls every callback under a key. Both methods lock the same map, so
 * callbacks run on the notifying thread while that lock is held.
 */
package allen.town.focus.reader.livecolor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class ColorNotifier {

    /**
     * The inner WeakHashMap holds its container keys weakly, so a container's group can be dropped
     * once nothing else references that container.
     */
    private static final HashMap<String, WeakHashMap<Object, Set<AccentChangeListener>>> listeners = new HashMap<>();

    public static void notifyListeners(String key) {
        synchronized (listeners) {
            if (listeners.get(key) != null) {
                // Callbacks registered under several containers for the same key are invoked once
                // per container.
                for (Set<AccentChangeListener> listenerSet : listeners.get(key).values()) {
                    for (AccentChangeListener listener : listenerSet) {
                        listener.onChanged(key);
                    }
                }
            }
        }
    }

    public static void addListener(String key, Object container, AccentChangeListener listener) {
        synchronized (listeners) {
            if (listeners.containsKey(key)) {
                WeakHashMap<Object, Set<AccentChangeListener>> weakHashMap = listeners.get(key);
                // Reuses the container's existing set; adding an equal listener again changes
                // nothing.
                if (!weakHashMap.containsKey(container)) {
                    weakHashMap.put(container, new HashSet<AccentChangeListener>());
                }
                if (!weakHashMap.get(container).contains(listener)) {
                    weakHashMap.get(container).add(listener);
                }
            } else {
                WeakHashMap<Object, Set<AccentChangeListener>> weakHashMap = new WeakHashMap<>();
                weakHashMap.put(container, new HashSet<AccentChangeListener>());
                weakHashMap.get(container).add(listener);
                listeners.put(key, weakHashMap);
            }
        }
        // Runs outside the lock so the new listener applies the current value at once, without
        // waiting for the next notification.
        listener.onChanged(key);
    }
}
