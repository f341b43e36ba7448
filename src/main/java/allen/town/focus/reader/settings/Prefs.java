/*
 * Gathers the reader's settings behind two separate Android preference stores. The constructor
 * binds typed wrapper objects to a private file named focus_reader_sp, each with its own literal
 * key and default, so callers read and write those settings through the fields of a Prefs
 * instance. The static helpers instead read the app's default shared preferences on every call,
 * taking keys and defaults from string resources, and most turn a stored choice into a boolean by
 * comparing it with one resource value. The two stores are different files, so a setting must be
 * read from the same store its settings screen writes to.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.FeedFilter;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.ui.reading.quick_share.QuickShareService;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Prefs {

    /**
     * The private focus_reader_sp store. Every instance field is built on it and
     * getSharedPreferences returns it, but the instance methods saveString and getStringPref read
     * and write the default store instead.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Both objects wrap the same private store as the simple fields below, with keys chosen inside
     * their own classes, so those keys must not clash with the literal keys used in the
     * constructor.
     */
    public final SyncStatePreferences feedPreferences;
    public final CredentialsStore articlePreferences;
    public final Preference2<String> currentAccount;
    public final Preference2<Boolean> showReadItems;
    public final Preference2<Boolean> showAllGroup;
    public final Preference2<FontFamily> articleFont;
    public final Preference2<FontFamily> articleListFont;
    public final RangePreference articleFontSize;
    public final RangePreference articleLineHeight;
    public final RangePreference articleMargin;
    public final Preference2<ArticleAlignment> articleAlignment;

    public final Preference2<ReaderTheme> currentTheme;

    public final Preference2<Boolean> firstUseArticleView;
    public final Preference2<Boolean> firstOpenInWeb;
    public final Preference2<Boolean> autoSwitchDarkMode;
    public final Preference2<Boolean> followSystemDarkSetting;
    public final Preference2<Boolean> useCustomAccentColor;
    public final Preference2<Boolean> firstUseAi;
    public final Preference2<ReaderTheme> lightTheme;
    public final Preference2<ReaderTheme> darkTheme;
    public final Preference2<String> startDarkTime;
    public final Preference2<String> endDarkTime;
    public final Preference2<Integer> customColor;
    public final Preference2<String> customDomainList;

    public final ViewTypePreference viewTypePreference;
    public final SummaryPreferences viewPreferences;
    public final Preference2<String> ttsAudioPlayList;

    public final Preference2<String> startPageId;

    public final Preference2<String> keywordsList;
    public final Preference2<Integer> keywordsListType;
    public final Preference2<String> chatGptKey;
    public final Preference2<String> chatGptModelName;
    public final Preference2<String> chatGptBaseUrl;

    public final Preference2<String> globalFilter;
    public final Preference2<Boolean> customDomainEnabled;
    public final Preference2<String> customTemperature;

    /**
     * Keys here are literal strings, so renaming one leaves any value users already saved under
     * the old key unread, and the wrapper falls back to its default.
     */
    public Prefs(Context context) {

        // With MODE_PRIVATE, only this app can open the file. Android returns the same store for
        // the same name, so several Prefs instances see each other's writes.
        sharedPreferences = context.getSharedPreferences("focus_reader_sp", Context.MODE_PRIVATE);

        feedPreferences = new SyncStatePreferences(sharedPreferences);
        articlePreferences = new CredentialsStore(sharedPreferences);
        currentAccount = new Preference2<>(sharedPreferences, "current_account", "");
        showReadItems = new Preference2<>(sharedPreferences, "show_read_items", false);
        showAllGroup = new Preference2<>(sharedPreferences, "show_all_group", true);
        articleFont = new Preference2<>(sharedPreferences, "article_font", FontFamily.DEFAULT);
        articleListFont = new Preference2<>(sharedPreferences, "article_list_font", FontFamily.DEFAULT);
        // Each RangePreference takes three floats after its key. In every call here the third lies
        // between the first two: font size 1.1 within 0.8 to 2.2, line height 1.7 within 1 to 2.2,
        // margin 16 within 8 to 24.
        articleFontSize = new RangePreference(sharedPreferences, "article_font_size", 0.8f, 2.2f, 1.1f);
        articleLineHeight = new RangePreference(sharedPreferences, "article_line_height", 1f, 2.2f, 1.7f);
        articleMargin = new RangePreference(sharedPreferences, "article_margin", 8f, 24f, 16f);
        articleAlignment = new Preference2<>(sharedPreferences, "article_alignment", ArticleAlignment.LEFT);

        // The fallback for the current theme is the same constant as the darkTheme default.
        currentTheme = new Preference2<>(sharedPreferences, "current_theme", ReaderTheme.Dark_BLUE_Regular);
        firstUseArticleView = new Preference2<>(sharedPreferences, "first_use_article_view_key", true);
        firstOpenInWeb = new Preference2<>(sharedPreferences, "first_open_inweb", true);
        autoSwitchDarkMode = new Preference2<>(sharedPreferences, "auto_switch_dark_mode", false);
        followSystemDarkSetting = new Preference2<>(sharedPreferences, "follow_system_dark_setting", false);
        useCustomAccentColor = new Preference2<>(sharedPreferences, "use_custom_accent_color", false);
        firstUseAi = new Preference2<>(sharedPreferences, "first_use_ai_key", true);
        lightTheme = new Preference2<>(sharedPreferences, "light_theme", ReaderTheme.LIGHT_REGULAR);
        darkTheme = new Preference2<>(sharedPreferences, "dark_theme", ReaderTheme.Dark_BLUE_Regular);
        // Kept as plain "HH:mm" text. The default window of 18:00 to 06:00 crosses midnight, so
        // code that compares these times cannot assume the start is earlier than the end.
        startDarkTime = new Preference2<>(sharedPreferences, "start_dark_time", "18:00");
        endDarkTime = new Preference2<>(sharedPreferences, "end_dark_time", "06:00");
        customColor = new Preference2<>(sharedPreferences, "custom_color_int", LiveColorPicker.defaultColor);
        // The default is the text of a JSON array of host names, stored as one string, so readers
        // must parse it and writers must store valid JSON.
        customDomainList = new Preference2<>(sharedPreferences, "custom_domain_list", "[\"twitter.com\",\"t.co\",\"redd.it\",\"youtube.co\",\"youtube.com\",\"reddit.com\",\"x.com\",\"mastodon.social\",\"threads.net\"]");

        viewTypePreference = new ViewTypePreference(sharedPreferences);
        viewPreferences = new SummaryPreferences(sharedPreferences);
        ttsAudioPlayList = new Preference2<>(sharedPreferences, "tts_audio_play_list", "");
        startPageId = new Preference2<>(sharedPreferences, "start_page_id", "");
        keywordsList = new Preference2<>(sharedPreferences, "keywords_list", "");
        // The filter type is saved as an enum ordinal. Reordering FeedFilter.FilterType would
        // silently change the meaning of stored values. For example, stored 0 maps to whatever
        // constant is declared first.
        keywordsListType = new Preference2<>(sharedPreferences, "keywords_list_type", FeedFilter.FilterType.REMOVE.ordinal());
        chatGptKey = new Preference2<>(sharedPreferences, "chat_gpt_key", "");
        chatGptBaseUrl = new Preference2<>(sharedPreferences, "chat_gpt_base_url_key", "");
        // The model name has a non-empty default, while the key and the base URL default to empty
        // strings, so callers must treat "" as not configured.
        chatGptModelName = new Preference2<>(sharedPreferences, "chat_gpt_model_name_key", "gpt-4o");
        globalFilter = new Preference2<>(sharedPreferences, "global_filter_key", "");
        customDomainEnabled = new Preference2<>(sharedPreferences, "custom_domain_enabled", false);
        // The temperature is kept as text, "0.5" by default, so the caller converts it to a
        // number.
        customTemperature = new Preference2<>(sharedPreferences, "custom_temperature_key", "0.5");
    }

    public static boolean isPureArticleRead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pure_article_read_key), false);
    }

    public static boolean isConfirmMarkAllRead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_confirm_mark_all_read_key), true);
    }

    public static boolean isAutoGetFullGlobal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_auto_get_full_global_key), false);
    }

    public static boolean isShowArticleImage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_show_article_image_key), true);
    }

    public static boolean isArticleListSwipeEnabled(Context context) {
        // The result is true only when the stored choice differs from the default resource value.
        // An unset key returns that default, so a fresh install gives false.
        return !context.getString(R.string.pref_article_list_swipe_default_value).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_article_list_swipe_key), context.getString(R.string.pref_article_list_swipe_default_value)));
    }

    public static boolean isArticleListBottomBar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_article_list_show_bottom_bar_key), true);
    }

    public static boolean isArticleViewBottomBar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_article_view_show_bottom_bar_key), true);
    }

    public static boolean isArticleListSwitchToLast(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_article_list_switch_to_last_key), true);
    }


    public static boolean isFeedListBottomBar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_feed_list_show_bottom_bar_key), true);
    }

    public static boolean isShowUnreadCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_show_unread_count_key), true);
    }

    public static boolean isRefreshOnStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_refresh_on_start_key), false);
    }

    public static boolean isRefreshOnStartModeCustom(Context context) {
        // "Custom" here means any stored mode other than the default value. Because an unset key
        // yields the default, the result starts out false.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_refresh_on_start_mode_key), context.getString(R.string.pref_refresh_mode_default_value)).equals(context.getString(R.string.pref_refresh_mode_default_value));
    }

    public static boolean isControlFlipModeCustom(Context context) {
        // This is true for any stored flip mode other than the default. The Scroll and Switch
        // checks below each match one specific value.
        return !context.getString(R.string.pref_control_flip_mode_values_default).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_control_flip_mode_key), context.getString(R.string.pref_control_flip_mode_values_default)));
    }

    public static boolean isControlFlipModeScroll(Context context) {
        // An unset key reads as the default value, so this is true only if the stored string
        // equals the scroll value exactly.
        return context.getString(R.string.pref_control_flip_mode_values_scroll).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_control_flip_mode_key), context.getString(R.string.pref_control_flip_mode_values_default)));
    }

    public static boolean isControlFlipModeSwitch(Context context) {
        return context.getString(R.string.pref_control_flip_mode_values_switch).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_control_flip_mode_key), context.getString(R.string.pref_control_flip_mode_values_default)));
    }


    public static boolean isStaredListShowReadColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_stared_article_list_show_read_color_key), false);
    }

    public static boolean isTagListShowReadColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_tag_article_list_show_read_color_key), false);
    }

    public static boolean isFullScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_full_screen_key), false);
    }


    public static boolean isShowSubLogo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_show_sub_logo_key), false);
    }


    public static String getDoubleClickArticleAction(Context context) {
        // Returns the raw action string. Callers compare it against the action value resources
        // themselves.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_control_double_click_article_key), context.getString(R.string.pref_control_double_click_article_values_default));
    }

    public static boolean isNavigationSwipeClose(Context context) {
        // An unset key falls back to the switch value, so swipe-to-close is off until the close
        // value is saved.
        return context.getString(R.string.pref_navigation_horizontal_swipe_value_close).equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_navigation_horizontal_swipe_key), context.getString(R.string.pref_navigation_horizontal_swipe_value_switch)));
    }

    // 0 when the navigation direction is "vertical", otherwise 1
    public static int getNavigationDirection(Context context) {
        return !"vertical".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_navigation_direction_key), context.getString(R.string.pref_navigation_direction_default_value))) ?
                1 : 0;
    }

    public static boolean isArticleListScrollPaged(Context context) {
        // An unset key falls back to the smooth value, so paged scrolling is off by default.
        return context.getString(R.string.pref_article_list_scroll_method_value_paged).equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_article_list_scroll_method_key), context.getString(R.string.pref_article_list_scroll_method_value_smooth)));
    }

    public static boolean isMarkAllReadActionNext(Context context) {
        // An unset key falls back to the return value, so moving to the next item is off by
        // default.
        return context.getString(R.string.pref_mark_all_read_action_value_next).equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_mark_all_read_action_key), context.getString(R.string.pref_mark_all_read_action_value_return)));
    }

    public static boolean isMarkReadOnOpen(boolean markOnReadOnScroll, Context context) {
        // Opening marks as read whenever scroll marking is on. The `||` short-circuits, so the
        // stored open flag, default true, is read only when markOnReadOnScroll is false.
        return markOnReadOnScroll || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_mark_read_on_open_key), true);
    }

    public static boolean isMarkReadOnScroll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_mark_read_on_scroll_key), false);
    }

    public static boolean isShowArticleGroupBy(Context context) {
        // Grouping counts as shown whenever the stored value differs from the group-by default
        // value, in the same way as the custom-mode checks above.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_show_article_group_by_key), context.getString(R.string.pref_articles_group_by_default_value)).equals(context.getString(R.string.pref_articles_group_by_default_value));
    }

    public static ReadingGroup.ReadingOrder getArticlesReadingOrder(Context context) {
        // Only the exact string "desc" selects newest first. Any other stored value, including a
        // changed default resource, gives oldest first.
        if ("desc".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_articles_order_key), context.getString(R.string.pref_articles_order_default_value)))) {
            return ReadingGroup.ReadingOrder.NEWEST_TO_OLDEST;
        }
        return ReadingGroup.ReadingOrder.OLDEST_TO_NEWST;
    }

    public static SubscriptionGroup.ReadingOrder getSubscriptionReadingOrder(Context context, boolean isFeed) {
        // isFeed picks the feed-list key or the category-list key. Both fall back to the
        // alphabet-ascending value when unset.
        String order = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(isFeed ? R.string.pref_feed_list_order_key : R.string.pref_category_list_order_key), context.getString(R.string.pref_feed_list_order_values_alphabet_asc));

        if ("unread_asc".equals(order)) {
            return SubscriptionGroup.ReadingOrder.UNREAD_ASC;
        } else if ("unread_desc".equals(order)) {
            return SubscriptionGroup.ReadingOrder.UNREAD_DESC;
        } else if ("unread_asc_alphabet_asc".equals(order)) {
            return SubscriptionGroup.ReadingOrder.UNREAD_ASC_ALPHABET_ASC;
        } else if ("unread_desc_alphabet_asc".equals(order)) {
            return SubscriptionGroup.ReadingOrder.UNREAD_DESC_ALPHABET_ASC;
        } else if (context.getString(R.string.pref_feed_list_order_values_same_as_server).equals(order)) {
            return SubscriptionGroup.ReadingOrder.SAME_WITH_WEB;
        } else {
            // Any unrecognised string, including the alphabet-ascending default, ends up here. For
            // example, "unread_desc" returns UNREAD_DESC above, while "foo" returns ALPHABET_ASC.
            return SubscriptionGroup.ReadingOrder.ALPHABET_ASC;
        }
    }

    public static int getRefreshInterval(Context context) {
        // The interval is stored as text. Integer.parseInt throws NumberFormatException if the
        // stored or default string is not a whole number, so list values must be numeric strings.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_refresh_interval_key), context.getString(R.string.pref_refresh_interval_default_value)));
    }

    public static boolean isRefreshNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_refresh_notification_key), true);
    }

    public static String getRemoveDuplicate(Context context) {
        // Returns the raw mode string for callers to interpret.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_remove_duplicate_key), context.getString(R.string.pref_remove_duplicate_default_value));
    }

    public static boolean isRefreshOnlyOnWifi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_refresh_only_on_wifi_key), false);
    }

    public static int getRefreshArticleKeep(Context context) {
        // The count is parsed like the refresh interval, so a non-numeric stored value throws
        // NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_refresh_article_keep_key), context.getString(R.string.pref_refresh_article_keep_default_value)));
    }

    public static boolean isTtsEngineEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_tts_engine_setting_enable), false);
    }

    public static boolean isInternalVibration(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_internal_vibration_key), false);
    }

    public static boolean isMathParse(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_math_parse_key), false);
    }

    public static boolean isCrashlyticsDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.disable_firebase_crashlytics_key), false);
    }

    public static float getFontSizeScale(Context context) {
        // The key is a literal here rather than a resource. The default "1" gives a scale of 1.0f,
        // and a non-numeric stored string makes Float.parseFloat throw.
        return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_size_scale_key", "1"));
    }

    public static String getDropboxAccessToken(Context context) {
        // Returns null when nothing has been saved, so callers must check for null before using
        // the token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_access_token", null);
    }

    public static void saveDropboxAccessToken(Context context, String accessToken) {
        // commit writes synchronously before returning, unlike apply in saveString. Saving null
        // removes the key, so the getter returns null again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropbox_access_token", accessToken).commit();
    }

    public static String getDropboxCredential(Context context) {
        // Null means no credential is saved. It shares the default store with the token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_credential", null);
    }

    public static void saveDropboxCredential(Context context, String credential) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropbox_credential", credential).commit();
    }

    public static int getAutoClearCache(Context context) {
        // The fallback is the "never" value resource, which must itself parse as an integer or
        // every call without a saved value would throw.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_auto_clear_cache), context.getString(R.string.pref_auto_clear_cache_values_never)));
    }

    public static boolean isPreviewImageCard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_article_list_preview_image_card_key), false);
    }

    public static boolean isPreviewImageMagazine(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_article_list_preview_image_magazine_key), false);
    }

    public static boolean isShareContentDefault(Context context) {
        // An unset key yields the default value, so this is true until another share format is
        // chosen.
        return context.getString(R.string.pref_share_content_default_value).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_share_content_key), context.getString(R.string.pref_share_content_default_value)));
    }

    public static boolean isShareContentTitleAndUrl(Context context) {
        // This and the next check match one specific format each. At most one of the three share
        // checks is true for a given stored value.
        return context.getString(R.string.pref_share_content_title_and_url).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_share_content_key), context.getString(R.string.pref_share_content_default_value)));
    }

    public static boolean isShareContentUrlAndTitle(Context context) {
        return context.getString(R.string.pref_share_content_url_and_title).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_share_content_key), context.getString(R.string.pref_share_content_default_value)));
    }

    public static QuickShareService getQuickShareService(Context context) {
        String quickShare = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_quick_share_service_key), context.getString(R.string.pref_quick_share_service_default_value));
        // The literal "none" means the feature is off, so callers must handle a null service.
        if ("none".equals(quickShare)) return null;
        // Any other stored string must exactly match a QuickShareService constant name, or valueOf
        // throws IllegalArgumentException.
        return QuickShareService.valueOf(quickShare);
    }

    public static int getOpenCollectionsTarget(Context context) {
        // Maps the stored target to an int: "articles" gives 1 and anything else, including the
        // default, gives 0.
        return "articles".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_open_collections_key), context.getString(R.string.pref_open_collections_default_value))) ? 1 : 0;
    }

    public static boolean isTranslationServiceGoogle(Context context) {
        // The fallback is the same value being tested, so an unset key counts as true.
        return context.getString(R.string.translation_service_google_value).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.translation_service_key), context.getString(R.string.translation_service_google_value)));
    }

    public static boolean isTranslationModeGoogle(Context context) {
        // As above, an unset mode key counts as true because the default equals the compared
        // value.
        return context.getString(R.string.translation_mode_google_value).equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.translation_mode_key), context.getString(R.string.translation_mode_google_value)));
    }

    public static String getArticleViewTranslate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_article_view_show_translate_key), context.getString(R.string.pref_article_view_show_translate_values_default));
    }

    public static Set<String> getBottomBarArticleButtons(Context context) {
        // The default set is rebuilt on every call as an anonymous HashSet, but it is returned
        // only when the key is absent. A saved empty set stays empty.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.pref_article_view_custom_bottom_bar_buttons_key), new HashSet<String>() {
            {
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_read_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_star_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_next_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_full_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_share_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_ai_key));
            }
        });
    }

    public static Set<String> getBottomBarFeedButtons(Context context) {
        // Five entries make up the default feed-list buttons. As with the article buttons, the
        // default applies only while the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.pref_feed_list_custom_bottom_bar_buttons_key), new HashSet<String>() {
            {
                add(context.getString(R.string.pref_feed_list_custom_bottom_bar_sync_key));
                add(context.getString(R.string.pref_feed_list_custom_bottom_bar_mark_as_read_key));
                add(context.getString(R.string.pref_article_view_custom_bottom_bar_next_key));
                add(context.getString(R.string.pref_feed_list_custom_bottom_bar_next_key));
                add(context.getString(R.string.pref_feed_list_custom_bottom_bar_show_unread_key));
            }
        });
    }

    public static Set<String> getHomePageSections(Context context) {
        // The four home sections are shown by default until the user saves a different selection.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.pref_home_page_show_sections_key), new HashSet<String>() {
            {
                add(context.getString(R.string.custom_home_page_sections_values_smart_view));
                add(context.getString(R.string.custom_home_page_sections_values_folders));
                add(context.getString(R.string.custom_home_page_sections_values_subs));
                add(context.getString(R.string.custom_home_page_sections_values_tags));
            }
        });
    }

    public void saveString(Context context, String key, String value) {
        // This writes to the default store, not to this instance's focus_reader_sp store. apply
        // returns before the write reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public String getStringPref(Context context, String key, String default_value) {
        // Reads the default store, so it sees values from saveString and from the static helpers'
        // store, but not the instance fields.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, default_value);
    }

    public SharedPreferences getSharedPreferences() {
        // Returns the private focus_reader_sp store behind the instance fields, which differs from
        // the store used by the static helpers.
        return sharedPreferences;
    }
}
