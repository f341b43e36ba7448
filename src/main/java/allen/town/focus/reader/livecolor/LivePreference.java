package allen.town.focus.reader.livecolor;

/**
 * Preferences whose changes affect the live colors
 */
public enum LivePreference {

    ACCENT("pref_key_accent"),

    THEME("pref_key_theme");

    /**
     * Preference key string, fixed per constant and returned unchanged by getKey.
     */
    private String key;

    LivePreference(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
