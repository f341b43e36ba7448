/*
 * Builds one of three settings screens (synchronization, reading or general) from the "screen"
 * argument and connects its preferences to the app's preference storage and event bus. onCreate
 * loads the chosen XML first and then runs setup methods; each of them finds preferences by key
 * and skips any that this screen lacks. List summaries are taken from parallel label and value
 * arrays through findIndex and getLabelForValue. TtsEngineOptions and BrowserChoices must be
 * loaded before their summaries are set. Change listeners post bus events, change preference
 * visibility, or reject a value for users without a purchase.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.EditFilterActivity
import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.event.DataChangedEvent
import allen.town.focus.reader.event.GroupChangedEvent
import allen.town.focus.reader.event.HighlightEvent
import allen.town.focus.reader.event.TextSizeEvent
import allen.town.focus.reader.event.UpdateEvent
import allen.town.focus.reader.settings.BrowserChoices
import allen.town.focus.reader.settings.FontFamily
import allen.town.focus.reader.settings.ListPreferenceDialog
import allen.town.focus.reader.settings.Preference2
import allen.town.focus.reader.settings.Prefs
import allen.town.focus.reader.settings.TtsEngineOptions
import allen.town.focus.reader.ui.activity.ThemedActivity
import allen.town.focus.reader.ui.dialog.StyleDialog
import allen.town.focus.reader.util.BundleBuilder
import allen.town.focus.reader.util.FileSizeUtils
import allen.town.focus.reader.util.SdkVersion
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus_common.activity.BaseActivity
import allen.town.focus_common.common.prefs.supportv7.dialogs.ListChoiceDialog
import allen.town.focus_common.extensions.configNewLocaleWithoutRecreate
import allen.town.focus_common.theme.CustomLauncherIconMakerDialog
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.PackageUtils
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.google.common.base.Objects
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Settings page whose content is chosen by the "screen" argument that newInstance stores.
 */
@Suppress("DEPRECATION")
class SettingsSubFragment : BasePreferenceFragment() {
    /**
     * Returns the position of screenTitle in labels and falls back to 0 when labels is null or
     * holds no match. For example, ["a","b"] with "b" gives 1, and with "z" gives 0.
     */
    fun findIndex(labels: Array<String>?, screenTitle: String?): Int {
        if (labels == null) return 0
        
        for ((index, value) in labels.withIndex()) {
            // Guava's Objects.equal treats two nulls as equal, so a null screenTitle matches a
            // null entry.
            if (Objects.equal(value, screenTitle)) {
                return index
            }
        }
        return 0
    }

    /**
     * Maps a stored value to its display label through the shared index. Because a value that is
     * not found gives index 0, an unknown or null value shows the first label. labels must have an
     * entry at every index of values and at least one entry in total.
     */
    fun getLabelForValue(labels: Array<String>, values: Array<String>?, value: String?): String {
        val findIndex = findIndex(values, value)
        return labels[findIndex]
    }

    /**
     * Shows the current article list font's name as the summary. The font's index is looked up in
     * a fresh FontSelectorAdapter, so that index must fall within the adapter's items.
     */
    fun updateFontSummary() {
        findPreference<Preference>(getString(R.string.pref_article_list_font_key))?.run {
            val fontPref = MyApp.getPrefs(requireActivity()).articleListFont
            val index = fontPref.value.index
            val adapter = StyleDialog.FontSelectorAdapter(activity)
            val name = adapter.getItem(index)
            summary = name.name
        }
    }

    /**
     * Fills BrowserChoices before it is read, then shows the label of the stored browser choice,
     * or the first label when nothing is stored.
     */
    fun setupBrowserPref() {
        BrowserChoices.load(context)
        if(TtsEngineOptions.labels != null)
            setListPrefSummary(
                getString(R.string.pref_use_browser_key),
                BrowserChoices.labels,
                BrowserChoices.values, MyApp.getPrefs(requireContext()).getStringPref(
                    this.context,
                    requireContext().getString(R.string.pref_use_browser_key), null)
            )
    }

    /**
     * Applies the chosen locale in place through configNewLocaleWithoutRecreate. It passes null as
     * the BaseActivity when the host is not one, and returns true so the new value is saved.
     */
    fun setupLanguagePref() {
        findPreference<Preference>("language_name")?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                requireActivity().configNewLocaleWithoutRecreate(
                    newValue.toString(),
                    activity as? BaseActivity
                )
                true
            }
    }

    /**
     * When Prefs reports Google translation mode, the service choice starts hidden. Later mode
     * changes set its visibility in onTranslationModeChanged.
     */
    private fun setupTranslationPrefs() {
        if (Prefs.isTranslationModeGoogle(context)) {
            findPreference<Preference>(getString(R.string.translation_service_key))?.isVisible = false
        }
        findPreference<Preference>(getString(R.string.translation_mode_key))?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, value ->
                onTranslationModeChanged(this, preference, value)
            }
    }

    /**
     * Below API 26 (Android O), the personalization and custom launcher icon entries are hidden.
     */
    fun hideUnsupportedPrefs() {
        findPreference<Preference>(getString(R.string.individuation_settings_key))?.run {
            if(!SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O)) isVisible = false
        }
        findPreference<Preference>(getString(R.string.custom_launcher_key))?.run {
            if(!SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O)) isVisible = false
        }
    }

    /**
     * Toggling the bottom bar posts a GroupChangedEvent. The listener returns true, so the toggle
     * is still saved.
     */
    fun setupBottomBarPref() {
        findPreference<Preference>(getString(R.string.pref_feed_list_show_bottom_bar_key))?.run {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, _: Any? ->
                    MyApp.getEventBus(requireContext()).post(
                        GroupChangedEvent()
                    )
                    true
                }
        }
    }

    /**
     * Toggling the home page sections posts an UpdateEvent and accepts the new value.
     */
    fun setupHomeSectionsPref() {
        findPreference<Preference>(getString(R.string.pref_home_page_show_sections_key))?.run {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, _: Any? ->
                    MyApp.getEventBus(requireContext()).post(
                        UpdateEvent()
                    )
                    true
                }
        }
    }

    /**
     * The refresh mode choice is visible only while refresh-on-start is checked. This is set once
     * from the saved state and again on every toggle.
     */
    fun setupRefreshOnStartPref() {
        val refreshOnStart =
            findPreference<CheckBoxPreference>(getString(R.string.pref_refresh_on_start_key))
        val refreshMode =
            findPreference<Preference>(getString(R.string.pref_refresh_on_start_mode_key))
        // refreshMode is dereferenced only when the checkbox exists, so both preferences must be
        // on the same screen.
        refreshOnStart?.let { refreshMode!!.isVisible = it.isChecked }
        refreshOnStart?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _: Preference?, value: Any ->
                refreshMode!!.isVisible = value as Boolean
                true
            }
        setupListPreference(
            R.string.pref_refresh_on_start_mode_key,
            R.string.pref_refresh_mode_default_value,
            R.array.pref_refresh_mode_labels,
            null
        )
    }

    /**
     * The horizontal swipe option is shown only while the navigation direction equals its default
     * value. The direction preference must be present on the loaded screen, because the cast
     * result is dereferenced with !!.
     */
    fun setupNavigationDirectionPref() {
        val horizontalSwipe =
            findPreference<Preference>(getString(R.string.pref_navigation_horizontal_swipe_key))
        val direction =
            findPreference<Preference>(getString(R.string.pref_navigation_direction_key))
        horizontalSwipe?.isVisible =
            (getString(R.string.pref_navigation_direction_default_value) == (direction as ListPreference?)!!.value)
    }

    /**
     * Must run after TtsEngineOptions.load in onCreate, because the engine labels checked here are
     * filled by that call.
     */
    fun setupTtsEnginePref(){
        if(TtsEngineOptions.labels != null)
            setListPrefSummary(
                getString(R.string.pref_tts_engine_key),
                TtsEngineOptions.labels,
                TtsEngineOptions.names, MyApp.getPrefs(requireContext()).getStringPref(
                    context,
                    requireContext().getString(R.string.pref_tts_engine_key), null)
            )
    }

    /**
     * Switching the unread count display posts a HighlightEvent and keeps the new value.
     */
    fun setupUnreadCountPref() {
        findPreference<Preference>(getString(R.string.pref_show_unread_count_key))?.run {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, _: Any? ->
                    MyApp.getEventBus(requireContext()).post(
                        HighlightEvent()
                    )
                    true
                }
        }
    }

    /**
     * prefKey must not be null. When no preference with that key exists on this screen, nothing is
     * changed.
     */
    fun setPrefSummary(prefKey: String?, summary: String?) {
        if(findPreference<Preference>(prefKey!!) != null)
            findPreference<Preference>(prefKey)!!.summary = summary
    }

    /**
     * Combines the label lookup with setPrefSummary. For example, values ["x","y"], labels
     * ["X","Y"] and value "y" give the summary "Y".
     */
    fun setListPrefSummary(
        prefKey: String?,
        labels: Array<String>,
        values: Array<String>?,
        value: String?
    ) {
        val label = getLabelForValue(labels, values, value)
        setPrefSummary(prefKey, label)
    }

    /**
     * For the TTS engine key, the summary is refreshed from the new value and a DataChangedEvent
     * is posted; the early return then skips the browser check. For the browser key, only the
     * summary changes. Every other key is ignored.
     */
    override fun onPreferenceValueChanged(key: String, value: String?) {
        if (key == getString(R.string.pref_tts_engine_key)) {
            setListPrefSummary(
                getString(R.string.pref_tts_engine_key),
                TtsEngineOptions.labels,
                TtsEngineOptions.names,
                value
            )
            MyApp.getEventBus(requireActivity()).post(DataChangedEvent())
            return
        }
        if (key == getString(R.string.pref_use_browser_key)) {
            setListPrefSummary(
                getString(R.string.pref_use_browser_key),
                BrowserChoices.labels,
                BrowserChoices.values,
                value
            )
        }
    }

    /**
     * Measures the cache directory on the io scheduler and writes the summary on the main thread.
     * A size of 0 shows the "no need" text; any other size is formatted through
     * FileSizeUtils.formatSize. Errors, including those thrown inside map, go to the logging
     * handler.
     */
    private fun updateCacheSize() {
        Observable.just(0).map {
            FileSizeUtils.getDirSize(
                requireActivity().cacheDir
            )
        }.subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe({ size: Long ->
                findPreference<Preference>(getString(R.string.clear_cache_key))?.let { preference ->
                    if (size == 0L)
                        preference.summary = requireContext().getString(R.string.no_need_clear_cache_summary)
                    else
                        preference.summary = requireContext()
                            .getString(R.string.clear_cache_summary, FileSizeUtils.formatSize(size))
                }
            }) { e: Throwable? ->
                Logger.error(e, "loadExternalFontList error")
            }
    }

    /**
     * Inflates exactly one XML screen, so preferences from the other screens stay absent and their
     * setup calls find nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = requireArguments().getString("screen")
        requireActivity().title = screen
        // The argument is compared with localized titles, so it has to be the same string resource
        // text that the caller passed.
        if (screen == getString(R.string.synchronization)) {
            addPreferencesFromResource(R.xml.preference_synchronization)
        } else if (screen == getString(R.string.reading)) {
            addPreferencesFromResource(R.xml.preference_reading)
        } else if (screen == getString(R.string.general)) {
            addPreferencesFromResource(R.xml.preference_general)
        } else {
            // Any unrecognized screen value falls back to the general screen.
            Logger.warn("Invalid preference screen $screen")
            addPreferencesFromResource(R.xml.preference_general)
        }
        // A temporary TextToSpeech with no listener is created only to read the installed engines
        // into TtsEngineOptions. It is then shut down.
        val tts = TextToSpeech(context, null, null)
        TtsEngineOptions.load(tts.engines, context)
        tts.shutdown()
        setupRefreshInterval()
        setupNavigationDirectionPref()
        setupUnreadCountPref()
        setupListPreference(
            R.string.pref_refresh_article_keep_key,
            R.string.pref_refresh_article_keep_default_value,
            R.array.pref_refresh_article_keep_summaries,
            null
        )
        // In these calls the trailing lambda is the change handler and receives the preference and
        // its new value. Calls that pass null register no handler.
        setupListPreference(
            R.string.pref_navigation_direction_key,
            R.string.pref_navigation_direction_default_value,
            R.array.pref_navigation_direction_summaries
        ) { preference: Preference, value: Any ->
            updateHorizontalSwipeVisibility(
                this,
                preference,
                value
            )
        }
        setupListPreference(
            R.string.pref_quick_share_service_key,
            R.string.pref_quick_share_service_default_value,
            R.array.pref_quick_share_service_labels,
            null
        )
        setupListPreference(R.string.pref_cache_image_key,
            R.string.pref_image_caching_default_value,
            R.array.pref_image_caching_labels,
            null
        )
        setupListPreference(
            R.string.pref_navigation_horizontal_swipe_key,
            R.string.pref_navigation_horizontal_swipe_value_switch,
            R.array.pref_navigation_horizontal_swipe_labels,
            null
        )
        setupListPreference(
            R.string.pref_control_flip_mode_key,
            R.string.pref_control_flip_mode_values_default,
            R.array.pref_control_flip_mode_labels,
            null
        )
        setupListPreference(
            R.string.pref_font_size_scale_key,
            R.string.pref_font_size_scale_default_value,
            R.array.pref_font_size_scale_labels
        ) { preference: Preference, value: Any ->
            onFontScaleChanged(
                this,
                preference,
                value
            )
        }
        setupListPreference(
            R.string.pref_feed_list_order_key,
            R.string.pref_feed_list_order_values_alphabet_asc,
            R.array.pref_feed_list_order_labels
        ) { preference: Preference, value: Any ->
            onFeedListOrderChanged(
                this,
                preference,
                value
            )
        }
        setupListPreference(
            R.string.pref_category_list_order_key,
            R.string.pref_feed_list_order_values_alphabet_asc,
            R.array.pref_feed_list_order_labels
        ) { preference: Preference, value: Any ->
            onCategoryListOrderChanged(
                this,
                preference,
                value
            )
        }
        setupListPreference(
            R.string.pref_article_list_scroll_method_key,
            R.string.pref_article_list_scroll_method_value_smooth,
            R.array.pref_article_list_scroll_method_labels,
            null
        )
        setupListPreference(
            R.string.pref_article_list_swipe_key,
            R.string.pref_article_list_swipe_default_value,
            R.array.pref_article_list_swipe_labels,
            null
        )
        setupListPreference(
            R.string.pref_open_collections_key,
            R.string.pref_open_collections_default_value,
            R.array.pref_open_collections_labels,
            null
        )
        setupListPreference(
            R.string.pref_mark_all_read_action_key,
            R.string.pref_mark_all_read_action_value_return,
            R.array.pref_mark_all_read_action_labels,
            null
        )
        setupListPreference(
            R.string.pref_share_content_key,
            R.string.pref_share_content_default_value,
            R.array.pref_share_content_labels,
            null
        )
        setupListPreference(
            R.string.pref_control_double_click_article_key,
            R.string.pref_control_double_click_article_values_default,
            R.array.pref_control_double_click_article_mode_labels,
            null
        )
        setupListPreference(
            R.string.pref_article_view_show_translate_key,
            R.string.pref_article_view_show_translate_values_default,
            R.array.pref_article_view_show_translate_mode_labels,
            null,
        )
        setupListPreference(
            R.string.pref_auto_clear_cache,
            R.string.pref_auto_clear_cache_values_never,
            R.array.pref_auto_clear_cache_summaries,
            null,
        )

        setupListPreference(
            R.string.translation_mode_key,
            R.string.translation_mode_google_webpage,
            R.array.translation_mode_names,
            null
        )

        setupListPreference(
            R.string.translation_service_key,
            R.string.translation_service_google,
            R.array.translation_service_names,
            null
        )

        // These run after every list preference is set up. setupTtsEnginePref depends on the
        // engine load above, and setupBrowserPref loads its own choices.
        setupTranslationPrefs()
        setupBottomBarPref()
        setupHomeSectionsPref()
        hideUnsupportedPrefs()
        setupLanguagePref()
        setupRefreshOnStartPref()
        updateCacheSize()
        setupTtsEnginePref()
        setupBrowserPref()
        updateFontSummary()
    }

    /**
     * Paints the list with the theme background color. The base view is assumed to be non-null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v: View = super.onCreateView(inflater, container, savedInstanceState)!!
        v.setBackgroundColor(ThemeUtils.getBackgroundColor(activity))
        return v
    }

    /**
     * Routes clicks by preference key. Branches that open a dialog, activity or cache clear return
     * true; the filter and ChatGPT editor branches reach the final return and report the click as
     * unhandled.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key
        if (getString(R.string.custom_domains_key) == key) {
            EditCustomDomainFragment().show(requireActivity().supportFragmentManager, null)
            return true
        } else if (getString(R.string.custom_launcher_key) == key) {
            val packageName = requireContext().packageName
            val appName = PackageUtils.getAppName(context)
            CustomLauncherIconMakerDialog(
                R.string.custom_launcher_title,
                packageName,
                "allen.town.focus.reader.ui.activity.SplashActivity",
                R.color.default_dialog_background,
                R.mipmap.ic_launcher_foreground,
                R.mipmap.ic_launcher_background,
                appName
            ).show(requireActivity().supportFragmentManager, null)
            return true
        } else if (getString(R.string.clear_cache_key) == key) {
            // Deletes the cache on the calling thread, then measures it again so the summary
            // updates after the deletion.
            FileSizeUtils.deleteDir(
                requireActivity().cacheDir
            )
            updateCacheSize()
            return true
        } else if (getString(R.string.pref_global_keyword_filter_key) == key) {
            EditFilterActivity.start(requireActivity())
        } else if (getString(R.string.edit_open_ai_key) == key) {
            val fragmentManager = parentFragmentManager
            EditChatGptKeyFragment.showDialog(fragmentManager)
        } else if (getString(R.string.chat_gpt_model_name_key) == key) {
            val fragmentManager = parentFragmentManager
            EditChatGptModelNameFragment.showDialog(fragmentManager)
        } else if (getString(R.string.custom_temperature_key) == key) {
            val fragmentManager = parentFragmentManager
            EditChatGptTemperatureFragment.showDialog(fragmentManager)
        } else if (getString(R.string.custom_open_ai_base_url_key) == key) {
            val fragmentManager = parentFragmentManager
            EditChatGptBaseUrlFragment.showDialog(fragmentManager)
        } else if(getString(R.string.pref_tts_engine_setting_key) == key) {
            // Opens the system text-to-speech settings screen through its intent action.
            startActivity(Intent("com.android.settings.TTS_SETTINGS"));
            return true
        } else if(getString(R.string.pref_tts_engine_key) == key) {
            // Both list dialogs receive this fragment, together with the label and value arrays
            // that onPreferenceValueChanged uses for the summary.
            ListPreferenceDialog(context,
                R.string.pref_tts_engine_title, TtsEngineOptions.labels,
                TtsEngineOptions.names, getString(R.string.pref_tts_engine_key), this).show()
            return true
        } else if(getString(R.string.pref_use_browser_key) == key) {
            ListPreferenceDialog(context,
                R.string.general_browser_category_title, BrowserChoices.labels,
                BrowserChoices.values, getString(R.string.pref_use_browser_key), this).show()
            return true
        } else if(getString(R.string.pref_article_list_font_key) == key) {
            // Opens a single-choice font dialog with the current font preselected. Selections go
            // through onFontItemSelected.
            val fontPref = MyApp.getPrefs(requireActivity()).articleListFont
            val fontSelector = ListChoiceDialog(
                context, getString(R.string.fonts)
            )
            val selectedFont = fontPref.value
            fontSelector.setSelectedIndex(selectedFont.index)
            val fontSelectorAdapter = StyleDialog.FontSelectorAdapter(context)
            fontSelector.setAdapter(fontSelectorAdapter)
            fontSelector.setOnItemSelectedListener { index: Int ->
                onFontItemSelected(
                    fontSelectorAdapter, fontPref, this, index
                )
            }
            return true
        } else {
            return false
        }
        return false
    }

    /**
     * Static helpers that receive the fragment explicitly. The setup lambdas in onCreate pass it
     * as this.
     */
    companion object {
        @JvmStatic
        fun newInstance(screen: String?): SettingsSubFragment {
            val fragment = SettingsSubFragment()
            val args = BundleBuilder.create().addString("screen", screen).bundle
            fragment.arguments = args
            return fragment
        }

        /**
         * Uses the incoming, not yet saved value: swipe is visible only when that value equals the
         * default direction. It returns true to accept the change.
         */
        private fun updateHorizontalSwipeVisibility(
            fragment: SettingsSubFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            val horizontalSwipe =
                fragment.findPreference<Preference>(fragment.getString(R.string.pref_navigation_horizontal_swipe_key))
            horizontalSwipe!!.isVisible =
                fragment.getString(R.string.pref_navigation_direction_default_value) == value
            return true
        }

        /**
         * Calls recreateAll on the hosting ThemedActivity and immediately pops the top back stack
         * entry. The host must be a ThemedActivity, or the cast and !! fail.
         */
        private fun onFontScaleChanged(
            fragment: SettingsSubFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            val activity = fragment.activity as ThemedActivity?
            activity!!.recreateAll()
            fragment.requireFragmentManager().popBackStackImmediate()
            return true
        }

        /**
         * Posts a TextSizeEvent when the feed order changes and accepts the new order.
         */
        private fun onFeedListOrderChanged(
            fragment: SettingsSubFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            MyApp.getEventBus(fragment.requireContext()).post(TextSizeEvent())
            return true
        }

        /**
         * Handles category order the same way as feed order: it posts a TextSizeEvent and returns
         * true.
         */
        private fun onCategoryListOrderChanged(
            fragment: SettingsSubFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            MyApp.getEventBus(fragment.requireContext()).post(TextSizeEvent())
            return true
        }

        /**
         * A pro font that is not already the current one is applied only when isPurchase passes.
         * For example, choosing pro font 3 while a free font is active and without a purchase
         * leaves the font unchanged. Picking the active pro font again always applies.
         */
        private fun onFontItemSelected(
            adapter: StyleDialog.FontSelectorAdapter,
            fontPref: Preference2<FontFamily>,
            fragment: SettingsSubFragment,
            index: Int
        ) {
            if (adapter.getItem(index).isPro &&
                fontPref.value.key != adapter.getItem(index).key &&
                !MyApp.getInstance().isPurchase(fragment.context, true)
            ) {
                return
            }
            // Saving the font and refreshing the summary happen together, so the summary follows
            // the stored value.
            fontPref.value = adapter.getItem(index)
            fragment.updateFontSummary()
            return
        }

        /**
         * Returning false rejects the change, so the mode is not saved. This happens only when a
         * user without a purchase picks immersive mode. Otherwise the service choice becomes
         * visible only for immersive mode.
         */
        private fun onTranslationModeChanged(
            fragment: SettingsSubFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            if (!MyApp.getInstance().isPurchase(fragment.context, true)) {
                if (
                    value as String == fragment.getString(R.string.translation_mode_immersive_value)
                ) {
                    return false
                }
            }

            val servicePref =
                fragment.findPreference<Preference?>(fragment.getString(R.string.translation_service_key))
            servicePref?.isVisible =
                value as String == fragment.getString(R.string.translation_mode_immersive_value)

            return true
        }
    }


}
