@file:JvmName("ActivityExtensions")

package allen.town.focus_common.extensions

import allen.town.focus_common.activity.BaseActivity
import allen.town.focus_common.util.AdUnitConfig
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.FragmentActivity
import java.util.Locale

/**
 * Puts the app language chosen in the settings (AdUnitConfig.getLanguage) into the application's
 * resources too, so texts read through the application context (notifications, messages) use it
 * like the activities do.
 */
fun Activity.setup() {
    applyLocale(applicationContext, AdUnitConfig.getLanguage())
}

/**
 * Stores code ("auto" = follow the system) as the app language and applies it to this activity's
 * and the application's resources without recreating the activity; callback is then told that the
 * language is in place.
 */
fun FragmentActivity.configNewLocaleWithoutRecreate(code: String, callback: BaseActivity?) {
    AdUnitConfig.setLanguage(code)
    val locale = applyLocale(applicationContext, code)
    updateLocale(resources, locale)
    callback?.setLoading(true)
}

private fun applyLocale(context: Context, code: String): Locale {
    val locale = if (code == "auto") {
        ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
    } else {
        Locale.forLanguageTag(code)
    }
    Locale.setDefault(locale)
    updateLocale(context.resources, locale)
    return locale
}

@Suppress("DEPRECATION")
private fun updateLocale(resources: Resources, locale: Locale) {
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLayoutDirection(locale)
    resources.updateConfiguration(configuration, resources.displayMetrics)
}
