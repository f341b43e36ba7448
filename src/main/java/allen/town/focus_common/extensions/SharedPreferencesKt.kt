/*
 * Reads a string preference, returning the given default whenever the lookup yields null.
 */
package allen.town.focus_common.extensions

import android.content.SharedPreferences

fun SharedPreferences.getStringOrDefault(key: String, default: String): String {
    return getString(key, default) ?: default
}
