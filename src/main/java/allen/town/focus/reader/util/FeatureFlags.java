/*
 * Both checks return true unconditionally; no configuration is consulted.
 */
package allen.town.focus.reader.util;

public class FeatureFlags {
    static public boolean isSupported() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }
}
