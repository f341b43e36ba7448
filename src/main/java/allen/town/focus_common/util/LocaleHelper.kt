package allen.town.focus_common.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Gives a context whose resources use a chosen locale.
 */
object LocaleHelper {
    /** A context over base whose configuration carries locale (also made the default locale). */
    @JvmStatic
    fun wrap(base: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return base.createConfigurationContext(configuration)
    }
}
