package allen.town.focus_common;

public final class R {
    private R(){}

    public static final class anim {

        public static final int anim_activity_stay = 2130771980;
        public static final int retro_fragment_close_enter = 2130772014;
        public static final int retro_fragment_close_exit = 2130772015;
        public static final int retro_fragment_fast_out_extra_slow_in = 2130772016;
        public static final int retro_fragment_open_enter = 2130772017;
        public static final int retro_fragment_open_exit = 2130772018;

        private anim(){}
    }

    public static final class array {
        public static final int pref_appbar_mode_titles = 2130903054;
        public static final int pref_appbar_mode_values = 2130903055;
        public static final int pref_language_codes = 2130903079;
        public static final int pref_language_names = 2130903080;
        public static final int pref_tab_text_mode_titles = 2130903105;
        public static final int pref_tab_text_mode_values = 2130903106;

        private array(){}
    }

    public static final class attr {
        public static final int lineHeightHint = 2130969314;
        public static final int lineHeightMultiplierHint = 2130969315;
        public static final int maxLinesByHeight = 2130969394;

        private attr(){}
    }

    public static final class bool {
        public static final int md3_available = 2131034119;
        public static final int md3_enabled = 2131034120;
        public static final int wallpaper_accent_visible = 2131034122;

        private bool(){}
    }

    public static final class color {
        public static final int alpha54black = 2131099676;
        public static final int alpha87white = 2131099677;
        public static final int bottomSheetColor = 2131099730;
        public static final int elevationOverlay = 2131099830;
        public static final int premium_pro_free = 2131100416;
        public static final int widget_circle_button_color = 2131100462;
        public static final int widget_md3_bg_color = 2131100463;
        public static final int widget_md3_button_bg_color = 2131100464;
        public static final int window_color = 2131100465;

        private color(){}
    }

    public static final class dimen {
        public static final int about_card_radius = 2131165265;
        public static final int adaptive_icon_padding = 2131165267;
        public static final int adaptive_icon_size = 2131165268;
        public static final int app_widget_big_min_height = 2131165280;
        public static final int app_widget_big_min_width = 2131165281;
        public static final int app_widget_card_buttons_width = 2131165282;
        public static final int app_widget_card_image_size = 2131165283;
        public static final int app_widget_card_min_width = 2131165284;
        public static final int app_widget_card_radius = 2131165285;
        public static final int app_widget_circle_max_height = 2131165286;
        public static final int app_widget_circle_max_width = 2131165287;
        public static final int app_widget_circle_min_height = 2131165288;
        public static final int app_widget_circle_min_width = 2131165289;
        public static final int app_widget_classic_height = 2131165290;
        public static final int app_widget_classic_image_size = 2131165291;
        public static final int app_widget_classic_min_height = 2131165292;
        public static final int app_widget_classic_min_width = 2131165293;
        public static final int app_widget_md3_height = 2131165294;
        public static final int app_widget_md3_image_size = 2131165295;
        public static final int app_widget_small_button_height = 2131165296;
        public static final int app_widget_small_image_size = 2131165297;
        public static final int app_widget_small_min_height = 2131165298;
        public static final int app_widget_small_min_width = 2131165299;
        public static final int bottom_nav_height = 2131165313;
        public static final int button_padding_vertical = 2131165319;
        public static final int card_corner_radius = 2131165320;
        public static final int cast_mini_player_height = 2131165324;
        public static final int icon_notification_dimen = 2131165476;
        public static final int indicator_radius = 2131165477;
        public static final int item_song_height = 2131165478;
        public static final int list_item_image_icon_padding = 2131165484;
        public static final int list_pref_guideline_begin = 2131165485;
        public static final int lyrics_dialog_radius = 2131165486;
        public static final int lyrics_text_size = 2131165487;
        public static final int m3_card_corner_radius = 2131165545;
        public static final int m3_card_large_radius = 2131165552;
        public static final int m3_card_medium_radius = 2131165553;
        public static final int m3_dialog_corner_size = 2131165579;
        public static final int mini_cast_player_height_expanded = 2131165746;
        public static final int mini_player_height = 2131165747;
        public static final int mini_player_height_expanded = 2131165748;
        public static final int normal_lyrics_padding = 2131165944;
        public static final int notification_big_image_size = 2131165948;
        public static final int now_playing_top_margin = 2131165961;
        public static final int padding_4 = 2131165963;
        public static final int padding_album_cover = 2131165964;
        public static final int pref_title_padding = 2131165965;
        public static final int progress_container_height = 2131165971;
        public static final int seekbar_padding = 2131165973;
        public static final int settings_main_screen_button_icon_padding = 2131165974;
        public static final int settings_main_screen_button_icon_rounded_corners_radius = 2131165975;
        public static final int slider_thumb_radius = 2131165976;
        public static final int slider_track_height = 2131165977;
        public static final int status_bar_padding = 2131165978;
        public static final int tab_height = 2131165979;
        public static final int tablayout_margin_h = 2131165980;
        public static final int toolbar_elevation = 2131165982;
        public static final int toolbar_height = 2131165983;
        public static final int toolbar_margin_horizontal = 2131165984;

        private dimen(){}
    }

    public static final class drawable {
        public static final int alpha16white = 2131230834;
        public static final int alpha54black = 2131230835;
        public static final int alpha60gray = 2131230836;
        public static final int alpha70black = 2131230837;
        public static final int alpha87black = 2131230838;
        public static final int bg_premium_item_pro = 2131230886;
        public static final int black = 2131230891;
        public static final int cat_tabs_pill_indicator = 2131230904;
        public static final int color_progress_seek = 2131230907;
        public static final int discover_bg_vblock_bg = 2131230934;
        public static final int dropbox = 2131230935;
        public static final int google_drive = 2131231056;
        public static final int ic_action_privacy = 2131231101;
        public static final int ic_action_rate = 2131231103;
        public static final int ic_action_twitter = 2131231121;
        public static final int ic_app_shortcut_background = 2131231127;
        public static final int ic_arrow_back = 2131231128;
        public static final int ic_bug = 2131231134;
        public static final int ic_cancel = 2131231141;
        public static final int ic_chat = 2131231142;
        public static final int ic_check_circle = 2131231143;
        public static final int ic_diamond_stone = 2131231148;
        public static final int ic_drag_vertical = 2131231150;
        public static final int ic_drive = 2131231151;
        public static final int ic_homepage = 2131231156;
        public static final int ic_info = 2131231159;
        public static final int ic_keyboard_arrow_down_black = 2131231160;
        public static final int ic_keyboard_backspace_black = 2131231161;
        public static final int ic_language = 2131231163;
        public static final int ic_more_apps = 2131231168;
        public static final int ic_more_vert = 2131231169;
        public static final int ic_podcast_background = 2131231176;
        public static final int ic_podcast_background_round = 2131231177;
        public static final int ic_questionmark = 2131231179;
        public static final int ic_round_change_history_24 = 2131231181;
        public static final int ic_round_font_download_24 = 2131231183;
        public static final int ic_round_privacy_tip_24 = 2131231184;
        public static final int ic_round_translate_24 = 2131231185;
        public static final int ic_telegram_white = 2131231190;
        public static final int ic_upgrade = 2131231191;
        public static final int mask_round = 2131231213;
        public static final int mask_rounded_square = 2131231214;
        public static final int mask_square = 2131231215;
        public static final int notification_template_icon_bg = 2131231273;
        public static final int notification_template_icon_low_bg = 2131231274;
        public static final int onedrive = 2131231278;
        public static final int place_holder_card1 = 2131231280;
        public static final int place_holder_card2 = 2131231281;
        public static final int place_holder_card3 = 2131231282;
        public static final int place_holder_card4 = 2131231283;
        public static final int place_holder_card5 = 2131231284;
        public static final int place_holder_card6 = 2131231285;
        public static final int popup_background = 2131231288;
        public static final int rect_selector = 2131231292;
        public static final int round_attach_money_24 = 2131231293;
        public static final int round_menu_24 = 2131231295;
        public static final int round_selector = 2131231296;
        public static final int round_selector_mask = 2131231297;
        public static final int rounded_drawable = 2131231299;
        public static final int shadow_pro = 2131231302;
        public static final int slider_thumb = 2131231303;
        public static final int switch_square = 2131231305;
        public static final int switch_thumb = 2131231306;
        public static final int switch_thumb_material = 2131231307;
        public static final int switch_track = 2131231308;
        public static final int theme_orange = 2131231310;
        public static final int trans_round = 2131231314;
        public static final int transparent = 2131231315;
        public static final int white = 2131231323;

        private drawable(){}
    }

    public static final class id {
        public static final int SquareMaskView = 2131361804;
        public static final int appNameText = 2131361995;
        public static final int bSeekView = 2131362008;
        public static final int checkbox = 2131362084;
        public static final int chip = 2131362086;
        public static final int circle = 2131362092;
        public static final int collapsingToolbarLayout = 2131362101;
        public static final int colorLayout = 2131362105;
        public static final int container = 2131362118;
        public static final int day_trial_free_tv = 2131362145;
        public static final int day_trial_tv = 2131362146;
        public static final int drag_view = 2131362183;
        public static final int gSeekView = 2131362309;
        public static final int guideline = 2131362359;
        public static final int guideline_front_margin = 2131362360;
        public static final int iconView = 2131362375;
        public static final int login = 2131362436;
        public static final int nameView = 2131362540;
        public static final int one_month_layout = 2131362590;
        public static final int one_month_price = 2131362591;
        public static final int one_year_introductory_price = 2131362592;
        public static final int one_year_layout = 2131362593;
        public static final int one_year_tip_tv = 2131362594;
        public static final int password = 2131362608;
        public static final int pbText = 2131362612;
        public static final int price = 2131362625;
        public static final int progress_bar = 2131362635;
        public static final int rSeekView = 2131362644;
        public static final int recycler_view = 2131362650;
        public static final int roundMaskView = 2131362679;
        public static final int roundedSquareMaskView = 2131362681;
        public static final int seekbar = 2131362709;
        public static final int seekbar_value = 2131362710;
        public static final int server = 2131362715;
        public static final int shapeLayout = 2131362721;
        public static final int status_bar = 2131362772;
        public static final int three_month_layout = 2131362833;
        public static final int three_month_price = 2131362834;
        public static final int title = 2131362840;
        public static final int toolbar = 2131362845;
        public static final int toolbar_container = 2131362846;
        public static final int user = 2131362914;

        private id(){}
    }

    public static final class integer {
        public static final int overScrollMode = 2131427394;

        private integer(){}
    }

    public static final class layout {
        public static final int ate_preference_color = 2131558448;
        public static final int ate_preference_switch_support = 2131558449;
        public static final int collapsing_appbar_layout = 2131558459;
        public static final int dialog_custom_launcher_icon_maker = 2131558478;
        public static final int item_premium_pro = 2131558540;
        public static final int list_item_color_view = 2131558552;
        public static final int list_item_view = 2131558570;
        public static final int list_item_view_no_card = 2131558571;
        public static final int list_item_view_no_title = 2131558572;
        public static final int list_item_view_no_title_main = 2131558573;
        public static final int list_item_view_seekbar = 2131558574;
        public static final int list_item_view_switch = 2131558575;
        public static final int list_item_view_switch_no_title = 2131558576;
        public static final int preference_category_title = 2131558685;
        public static final int preference_dialog_library_categories = 2131558688;
        public static final int preference_dialog_library_categories_listitem = 2131558689;
        public static final int progress_bar_layout = 2131558703;
        public static final int simple_appbar_layout = 2131558715;
        public static final int simple_fixed_appbar_layout = 2131558716;
        public static final int single_assist_chip = 2131558717;
        public static final int single_tag_chip = 2131558718;
        public static final int status_bar = 2131558720;
        public static final int webdav_setting_dialog = 2131558731;

        private layout(){}
    }

    public static final class string {
        public static final int about_pref = 2131951644;
        public static final int add_action = 2131951666;
        public static final int ali_pay_time_tip = 2131951674;
        public static final int ali_pay_tip = 2131951675;
        public static final int alipay_purchase = 2131951676;
        public static final int already_backup_dropbox = 2131951679;
        public static final int already_backup_google_drive = 2131951680;
        public static final int already_backup_one_drive = 2131951682;
        public static final int already_backup_webdav = 2131951683;
        public static final int already_connect = 2131951684;
        public static final int annually = 2131951689;
        public static final int asc = 2131951696;
        public static final int auto = 2131951702;
        public static final int backup = 2131951710;
        public static final int backup_category = 2131951711;
        public static final int backup_failed = 2131951712;
        public static final int backup_not_found = 2131951713;
        public static final int billing_des = 2131951718;
        public static final int billing_policy = 2131951719;
        public static final int billing_terms_service = 2131951720;
        public static final int bug_report_title = 2131951723;
        public static final int buy_now = 2131951724;
        public static final int cache_dialog = 2131951725;
        public static final int cache_dialog_summary = 2131951726;
        public static final int cancel_any_time = 2131951737;
        public static final int change_log = 2131951740;
        public static final int check_upgrade = 2131951745;
        public static final int clear_memory = 2131951752;
        public static final int colors = 2131951758;
        public static final int communication = 2131951781;
        public static final int compact = 2131951783;
        public static final int compact_fixed = 2131951784;
        public static final int connect = 2131951791;
        public static final int copied_to_clipboard = 2131951792;
        public static final int current_cache_size = 2131951796;
        public static final int day_trial = 2131951816;
        public static final int delete_cache = 2131951820;
        public static final int desc = 2131951824;
        public static final int disable_firebase_crashlytics_summary = 2131951826;
        public static final int disable_firebase_crashlytics_title = 2131951827;
        public static final int documentation_support = 2131951828;
        public static final int donate = 2131951829;
        public static final int donate_summary = 2131951830;
        public static final int done = 2131951831;
        public static final int dropbox = 2131951832;
        public static final int email_app_not_found = 2131951836;
        public static final int error_empty = 2131951838;
        public static final int expanded = 2131951893;
        public static final int expired_time = 2131951894;
        public static final int free = 2131951936;
        public static final int google_drive = 2131952069;
        public static final int google_service_not_install = 2131952070;
        public static final int grid_size_1 = 2131952078;
        public static final int grid_size_2 = 2131952079;
        public static final int grid_size_3 = 2131952080;
        public static final int grid_size_4 = 2131952081;
        public static final int grid_size_5 = 2131952082;
        public static final int grid_size_6 = 2131952083;
        public static final int grid_size_7 = 2131952084;
        public static final int grid_size_8 = 2131952085;
        public static final int help_me_translate_tip = 2131952086;
        public static final int i_agree = 2131952090;
        public static final int input_ordid = 2131952099;
        public static final int labeled = 2131952106;
        public static final int library_categories = 2131952109;
        public static final int loading_instance = 2131952110;
        public static final int made_by = 2131952128;
        public static final int memory_manage = 2131952168;
        public static final int month = 2131952173;
        public static final int months = 2131952174;
        public static final int next = 2131952229;
        public static final int not_a_mastodon_instance = 2131952233;
        public static final int not_cache = 2131952234;
        public static final int not_today = 2131952237;
        public static final int one_drive = 2131952252;
        public static final int opensource = 2131952256;
        public static final int others = 2131952257;
        public static final int others_app_of_us = 2131952258;
        public static final int payment_iap_sucess = 2131952264;
        public static final int payment_price_3month = 2131952265;
        public static final int payment_price_6month = 2131952266;
        public static final int payment_price_month = 2131952267;
        public static final int payment_price_week = 2131952268;
        public static final int payment_price_year = 2131952269;
        public static final int pref_custom_launcher_summary = 2131952336;
        public static final int pref_custom_launcher_title = 2131952337;
        public static final int pref_header_general = 2131952369;
        public static final int pref_language_name = 2131952381;
        public static final int pref_language_names_default = 2131952382;
        public static final int pref_language_names_simple_chinese = 2131952383;
        public static final int pref_language_names_tradition_chinese = 2131952384;
        public static final int pref_title_appbar_mode = 2131952483;
        public static final int pref_title_tab_text_mode = 2131952484;
        public static final int preference_search_hint = 2131952493;
        public static final int preference_search_no_results = 2131952494;
        public static final int premium = 2131952495;
        public static final int premium_pro_tip = 2131952496;
        public static final int privacy_policy = 2131952501;
        public static final int pro_tip_custom_icon = 2131952503;
        public static final int pro_tip_fonts = 2131952504;
        public static final int pro_tip_lazy_mode = 2131952505;
        public static final int pro_tip_remove_ads = 2131952506;
        public static final int pro_tip_switch_account = 2131952507;
        public static final int purchase = 2131952509;
        public static final int query_alipay_order_failed = 2131952533;
        public static final int query_alipay_order_no = 2131952534;
        public static final int rate_me = 2131952535;
        public static final int recommend = 2131952547;
        public static final int remove_ads_generous = 2131952550;
        public static final int remove_ads_modest = 2131952551;
        public static final int remove_ads_suggested = 2131952552;
        public static final int remove_ads_summary = 2131952553;
        public static final int remove_ads_tip = 2131952554;
        public static final int reset_action = 2131952564;
        public static final int restore = 2131952565;
        public static final int restore_failed = 2131952566;
        public static final int restore_purchase = 2131952567;
        public static final int restore_success = 2131952568;
        public static final int restore_tip = 2131952569;
        public static final int rewarded_ad_not_ready = 2131952570;
        public static final int rewarded_ad_one_hour_tip = 2131952571;
        public static final int rewarded_ad_tip = 2131952572;
        public static final int rewarded_locked = 2131952573;
        public static final int rewarded_title = 2131952574;
        public static final int search_history = 2131952586;
        public static final int searchpreference_clear_history = 2131952588;
        public static final int select = 2131952589;
        public static final int selected = 2131952590;
        public static final int send_file = 2131952591;
        public static final int server_rules_disagree = 2131952592;
        public static final int share = 2131952594;
        public static final int share_to_friends = 2131952597;
        public static final int share_to_friends_tip = 2131952598;
        public static final int subscribe_monthly = 2131952615;
        public static final int subscribe_quaterly = 2131952616;
        public static final int subscribe_weekly = 2131952622;
        public static final int subscribe_yearly = 2131952623;
        public static final int thanks_purchase = 2131952640;
        public static final int then_price = 2131952644;
        public static final int then_price_year = 2131952645;
        public static final int title = 2131952647;
        public static final int today = 2131952651;
        public static final int trim_success = 2131952680;
        public static final int trimming = 2131952681;
        public static final int try_it_free = 2131952682;
        public static final int twitter_follow_me = 2131952686;
        public static final int unlabeled = 2131952687;
        public static final int version = 2131952700;
        public static final int yesterday = 2131952703;
        public static final int you_have_to_select_at_least_one_category = 2131952705;

        private string(){}
    }

    public static final class style {
        public static final int AppTextAppearance_MaterialAlertDialog_Body = 2132017160;
        public static final int AppTextAppearance_MaterialAlertDialog_Button = 2132017161;
        public static final int AppTextAppearance_MaterialAlertDialog_Title = 2132017162;
        public static final int BottomCardCorners = 2132017482;
        public static final int BottomSheetDialogStyle = 2132017483;
        public static final int BottomSheetItemTextAppearance = 2132017484;
        public static final int BottomSheetStyle = 2132017485;
        public static final int CarTheme = 2132017486;
        public static final int CenteredCheckBoxTheme = 2132017490;
        public static final int CheckBoxStyle = 2132017491;
        public static final int CircleFABOverlay = 2132017492;
        public static final int ClassicThemeOverLay = 2132017494;
        public static final int CustomMiniPlayCardCorners = 2132017499;
        public static final int Fab = 2132017537;
        public static final int FabParent = 2132017538;
        public static final int HomeActionButton = 2132017556;
        public static final int MaterialAlertDialogTheme = 2132017595;
        public static final int MaterialButtonTheme = 2132017596;
        public static final int MaterialCardViewStroke = 2132017597;
        public static final int MaterialPopupMenuStyle = 2132017598;
        public static final int MusicProgressSlider = 2132017599;
        public static final int MusicProgressSliderParent = 2132017600;
        public static final int OverFlowButton = 2132017601;
        public static final int SearchChipStyle = 2132017664;
        public static final int ShapeAppearance_bottom_corners = 2132017709;
        public static final int ShapeAppearance_custom_corners = 2132017710;
        public static final int SplashTheme = 2132017712;
        public static final int SubTitleTextAppearance = 2132017713;
        public static final int TextStyleRegular = 2132017836;
        public static final int TextStyleW3 = 2132017837;
        public static final int TextStyleW8 = 2132017838;
        public static final int TextViewBody1 = 2132017839;
        public static final int TextViewBody2 = 2132017840;
        public static final int TextViewButton = 2132017841;
        public static final int TextViewCaption = 2132017842;
        public static final int TextViewHeadline2 = 2132017843;
        public static final int TextViewHeadline3 = 2132017844;
        public static final int TextViewHeadline4 = 2132017845;
        public static final int TextViewHeadline4_Compress = 2132017846;
        public static final int TextViewHeadline5 = 2132017847;
        public static final int TextViewHeadline6 = 2132017848;
        public static final int TextViewNormal = 2132017849;
        public static final int TextViewNormalCompress = 2132017850;
        public static final int TextViewOverline = 2132017851;
        public static final int TextViewStyleIm = 2132017852;
        public static final int TextViewSubtitle1 = 2132017853;
        public static final int TextViewSubtitle2 = 2132017854;
        public static final int Theme_AppWidget = 2132017877;
        public static final int Theme_FocusPodcast_Base = 2132017884;
        public static final int Theme_FocusPodcast_Base_Adaptive = 2132017885;
        public static final int Theme_FocusPodcast_Base_Black = 2132017886;
        public static final int Theme_FocusPodcast_Base_Light = 2132017887;
        public static final int Theme_FocusPodcast_Dialog = 2132017888;
        public static final int Theme_FocusPodcast_FollowSystem = 2132017889;
        public static final int Theme_FocusPodcast_MD3 = 2132017890;
        public static final int Theme_FocusPodcast_Notification = 2132017891;
        public static final int Theme_FocusPodcast_Notification_Title = 2132017892;
        public static final int Toolbar = 2132018066;
        public static final int ToolbarTextAppearanceNormal = 2132018067;
        public static final int TopCornerCardView = 2132018068;
        public static final int Widget_ActionButton_Overflow = 2132018069;
        public static final int Widget_Retro_Slider = 2132018425;
        public static final int WindowAnimationTransition = 2132018427;
        public static final int aboutSettingsContainer = 2132018428;
        public static final int aboutSettingsIcon = 2132018429;
        public static final int aboutSettingsText = 2132018430;
        public static final int circleImageView = 2132018431;
        public static final int mcab_overflow_style = 2132018492;
        public static final int mcab_theme = 2132018493;
        public static final int rectImageView = 2132018497;

        private style(){}
    }

    public static final class styleable {
        public static final int BaselineGridTextView_android_fontFamily;
        public static final int BaselineGridTextView_android_textAppearance;
        public static final int BaselineGridTextView_lineHeightHint;
        public static final int BaselineGridTextView_lineHeightMultiplierHint;
        public static final int BaselineGridTextView_maxLinesByHeight;
        public static final int[] BaselineGridTextView;
        static {
            BaselineGridTextView_android_fontFamily = 1;
            BaselineGridTextView_android_textAppearance = 0;
            BaselineGridTextView_lineHeightHint = 2;
            BaselineGridTextView_lineHeightMultiplierHint = 3;
            BaselineGridTextView_maxLinesByHeight = 4;
            BaselineGridTextView = new int[]{16842804, 16843692, 2130969314, 2130969315, 2130969394};
        }

        private styleable(){}
    }

}
