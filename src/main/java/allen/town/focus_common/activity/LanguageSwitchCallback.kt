package allen.town.focus_common.activity

/**
 * Told when a newly chosen app language is in place: setLoading(true) means the screen may now
 * reload its texts in that language.
 */
interface LanguageSwitchCallback {
    fun setLoading(loading: Boolean)
}
