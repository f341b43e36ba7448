/*
 * Stores, per fragment key and reading group, whether article summaries are shown and how many
 * lines they take. The keys are fragmentKey_groupKey_summary and
 * fragmentKey_groupKey_summary_lines; when unset, summaries are enabled and take 3 lines.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.content.SharedPreferences;

public class SummaryPreferences {

    private final SharedPreferences prefs;

    private ReadingGroup currentGroup;
    private String currentKey;

    public SummaryPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getSummaryLines(ReadingGroup readingGroup, String fragmentKey) {
        // For example, fragment key "home" with group key "ALL" reads "home_ALL_summary_lines", or
        // 3 if it was never set.
        return prefs.getInt(fragmentKey+"_" + readingGroup.getKey()+"_summary_lines", 3);
    }

    public boolean getSummaryEnabled(ReadingGroup readingGroup, String fragmentKey) {
        return prefs.getBoolean(fragmentKey+"_" + readingGroup.getKey()+"_summary", true);
    }

    public void setSummaryEnabled(ReadingGroup readingGroup, String fragmentKey, boolean isEnable) {
        currentGroup = readingGroup;
        currentKey = fragmentKey;
        // commit writes to disk before returning, unlike the apply used by the other preference
        // classes, and its boolean result is ignored.
        prefs.edit().putBoolean(fragmentKey+"_" + readingGroup.getKey()+"_summary", isEnable).commit();
    }

    public void setSummaryLines(ReadingGroup readingGroup, String fragmentKey, int lines) {
        currentGroup = readingGroup;
        currentKey = fragmentKey;
        prefs.edit().putInt(fragmentKey+"_" + readingGroup.getKey()+"_summary_lines", lines).commit();
    }

}
