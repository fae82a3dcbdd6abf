package com.zalrotec.freeze;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int background_dark = 2131034142;
        public static int error = 2131034203;
        public static int error_dark = 2131034206;
        public static int on_background = 2131034867;
        public static int on_background_dark = 2131034868;
        public static int on_background_variant = 2131034869;
        public static int on_background_variant_dark = 2131034870;
        public static int on_primary = 2131034871;
        public static int on_primary_dark = 2131034872;
        public static int on_secondary = 2131034873;
        public static int on_secondary_dark = 2131034874;
        public static int on_surface = 2131034875;
        public static int on_surface_dark = 2131034876;
        public static int primary = 2131034877;
        public static int primary_dark = 2131034878;
        public static int primary_variant = 2131034887;
        public static int primary_variant_dark = 2131034888;
        public static int secondary = 2131034891;
        public static int secondary_dark = 2131034892;
        public static int surface = 2131034897;
        public static int surface_dark = 2131034898;
        public static int vpn_power_conn = 2131034907;
        public static int vpn_power_fill_dark = 2131034908;
        public static int vpn_power_fill_mid = 2131034909;
        public static int vpn_power_off = 2131034910;
        public static int vpn_power_on = 2131034911;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_antiblock = 2131165305;
        public static int bg_login = 2131165306;
        public static int bg_round_icon = 2131165307;
        public static int bg_settings = 2131165308;
        public static int counter_background = 2131165317;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_vpn_tile = 2131165427;
        public static int item_divider = 2131165344;
        public static int widget_bg_off = 2131165420;
        public static int widget_bg_on = 2131165421;
        public static int widget_bg_pending = 2131165422;
        public static int widget_btn_off = 2131165423;
        public static int widget_btn_on = 2131165424;
        public static int widget_dot_off = 2131165425;
        public static int widget_dot_on = 2131165426;

        private drawable() {
        }
    }

    public static final class font {
        public static int orbitron = 2131230720;
        public static int orbitron_bold = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int actCheck = 2131296304;
        public static int actIcon = 2131296305;
        public static int actLabel = 2131296306;
        public static int actPkg = 2131296307;
        public static int appsCountText = 2131296334;
        public static int bannerAccessibility = 2131296342;
        public static int bannerAccessibilityText = 2131296343;
        public static int bannerBattery = 2131296344;
        public static int bannerBatteryText = 2131296345;
        public static int btnAddSelected = 2131296353;
        public static int btnAntiblock = 2131296354;
        public static int btnBackupRestore = 2131296355;
        public static int btnExplorer = 2131296356;
        public static int btnExportAll = 2131296357;
        public static int btnFilter = 2131296358;
        public static int btnFilterType = 2131296359;
        public static int btnFixAccessibility = 2131296360;
        public static int btnFixBattery = 2131296361;
        public static int btnInfo = 2131296362;
        public static int btnKillAll = 2131296363;
        public static int btnKillSelected = 2131296364;
        public static int btnLaunchSelected = 2131296365;
        public static int btnPcLan = 2131296366;
        public static int btnPcOpen = 2131296367;
        public static int btnPcP2p = 2131296368;
        public static int btnRecordActions = 2131296369;
        public static int btnRefresh = 2131296370;
        public static int btnRemoteDesktop = 2131296371;
        public static int btnSearch = 2131296372;
        public static int btnStream = 2131296373;
        public static int btnTasker = 2131296374;
        public static int btnTrafficLight = 2131296375;
        public static int btnUpdateApp = 2131296376;
        public static int btnUpdateFromLink = 2131296377;
        public static int btnWhitelist = 2131296378;
        public static int buildIndicator = 2131296379;
        public static int checkWhitelist = 2131296389;
        public static int favIcon = 2131296455;
        public static int favLabel = 2131296456;
        public static int favStatus = 2131296457;
        public static int favoritesLabel = 2131296458;
        public static int favoritesRecycler = 2131296459;
        public static int hintOwnership = 2131296488;
        public static int icon = 2131296492;
        public static int inputPkg = 2131296500;
        public static int itemRoot = 2131296505;
        public static int label = 2131296509;
        public static int launchCount = 2131296511;
        public static int overlay = 2131296612;
        public static int packageName = 2131296613;
        public static int pcButtons = 2131296623;
        public static int pcSection = 2131296624;
        public static int pcStatus = 2131296625;
        public static int previewView = 2131296634;
        public static int quickLaunchLabel = 2131296637;
        public static int quickLaunchRecycler = 2131296638;
        public static int recycler = 2131296642;
        public static int recyclerActs = 2131296643;
        public static int recyclerView = 2131296644;
        public static int scriptsLabel = 2131296658;
        public static int scriptsRecycler = 2131296659;
        public static int searchContainer = 2131296665;
        public static int searchEdit = 2131296666;
        public static int statusText = 2131296708;
        public static int txtCount = 2131296762;
        public static int widget_bg = 2131296775;
        public static int widget_icon = 2131296776;
        public static int widget_root = 2131296777;
        public static int zoomBar = 2131296783;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_explorer = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_tasker = 2131492894;
        public static int activity_traffic_light = 2131492895;
        public static int item_activity = 2131492914;
        public static int item_app = 2131492915;
        public static int item_favorite = 2131492916;
        public static int widget_antiblock = 2131492978;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_copy_version = 2131755035;
        public static int about_title = 2131755036;
        public static int access_desc = 2131755037;
        public static int action_cancel = 2131755038;
        public static int action_next = 2131755043;
        public static int action_run = 2131755045;
        public static int action_save = 2131755047;
        public static int allow = 2131755049;
        public static int antiblock_fgs_subtype = 2131755051;
        public static int antiblock_widget_description = 2131755052;
        public static int app_name = 2131755053;
        public static int btn_freeze_all = 2131755061;
        public static int btn_unfreeze_all = 2131755062;
        public static int cancel = 2131755070;
        public static int config_create_script_from_text = 2131755075;
        public static int config_edit_script_text = 2131755076;
        public static int config_intents_picker = 2131755077;
        public static int config_language = 2131755078;
        public static int config_load = 2131755079;
        public static int config_overlay_toggle_off = 2131755080;
        public static int config_overlay_toggle_on = 2131755081;
        public static int config_save = 2131755082;
        public static int config_title = 2131755083;
        public static int config_update_apk = 2131755084;
        public static int dialog_add_to_section = 2131755085;
        public static int dialog_apps_count_collapse = 2131755086;
        public static int dialog_apps_count_expand = 2131755087;
        public static int dialog_favorites_collapse = 2131755097;
        public static int dialog_favorites_expand = 2131755098;
        public static int dialog_manage = 2131755100;
        public static int dialog_quick_launch_collapse = 2131755101;
        public static int dialog_quick_launch_expand = 2131755102;
        public static int dialog_scripts_collapse = 2131755103;
        public static int dialog_scripts_expand = 2131755104;
        public static int dialog_section_favorites = 2131755105;
        public static int dialog_section_quick_launch = 2131755106;
        public static int error_download_link = 2131755108;
        public static int explorer_activity_placeholder = 2131755111;
        public static int explorer_add_to_intents = 2131755112;
        public static int explorer_added_count = 2131755113;
        public static int explorer_added_to_script = 2131755114;
        public static int explorer_advanced_launch = 2131755115;
        public static int explorer_auto_stop_prev = 2131755116;
        public static int explorer_basic_launch = 2131755117;
        public static int explorer_count_activities = 2131755118;
        public static int explorer_count_activities_selected = 2131755119;
        public static int explorer_count_packages = 2131755120;
        public static int explorer_create_shortcut = 2131755121;
        public static int explorer_create_shortcut_failed = 2131755122;
        public static int explorer_delay_between_launches_hint = 2131755123;
        public static int explorer_dialog_save_where = 2131755124;
        public static int explorer_enter_name = 2131755125;
        public static int explorer_error_create_shortcut = 2131755126;
        public static int explorer_error_launch = 2131755127;
        public static int explorer_finish_setup = 2131755128;
        public static int explorer_hint_timeout_ms = 2131755129;
        public static int explorer_launch_settings = 2131755130;
        public static int explorer_launch_type_title = 2131755131;
        public static int explorer_menu_config_timeouts = 2131755132;
        public static int explorer_menu_create_shortcut = 2131755133;
        public static int explorer_menu_launch = 2131755134;
        public static int explorer_menu_launch_with_timeout = 2131755135;
        public static int explorer_nothing_selected = 2131755136;
        public static int explorer_nothing_to_launch = 2131755137;
        public static int explorer_save_as_script = 2131755138;
        public static int explorer_save_as_script_quick = 2131755139;
        public static int explorer_script_default_name = 2131755140;
        public static int explorer_script_name_hint = 2131755141;
        public static int explorer_script_save_title = 2131755142;
        public static int explorer_script_saved = 2131755143;
        public static int explorer_select_activities = 2131755144;
        public static int explorer_share_title = 2131755145;
        public static int explorer_shortcut_added = 2131755146;
        public static int explorer_shortcut_not_supported = 2131755147;
        public static int explorer_title_timeout_for = 2131755148;
        public static int explorer_toast_config_timeouts = 2131755149;
        public static int explorer_toast_launch_in_ms = 2131755150;
        public static int explorer_toast_launch_progress = 2131755151;
        public static int explorer_toast_launched_count = 2131755152;
        public static int explorer_toast_launching = 2131755153;
        public static int favorites_label = 2131755157;
        public static int filter_all = 2131755158;
        public static int filter_all_apps = 2131755159;
        public static int filter_system = 2131755160;
        public static int filter_system_apps = 2131755161;
        public static int filter_user = 2131755162;
        public static int filter_user_apps = 2131755163;
        public static int lang_auto = 2131755168;
        public static int lang_dialog_title = 2131755169;
        public static int lang_en = 2131755170;
        public static int lang_ru = 2131755171;
        public static int msg_accessibility_needed = 2131755210;
        public static int msg_disclaimer = 2131755211;
        public static int msg_overlay_needed = 2131755212;
        public static int msg_overlay_required_for_scripts = 2131755213;
        public static int msg_usage_stats_needed = 2131755214;
        public static int ok = 2131755277;
        public static int open_settings = 2131755278;
        public static int owner_required = 2131755279;
        public static int quick_launch_label = 2131755285;
        public static int scripts_label = 2131755286;
        public static int search_hint = 2131755287;
        public static int status_about_app = 2131755294;
        public static int status_launch = 2131755296;
        public static int tasker_active_count = 2131755297;
        public static int tasker_all_in_whitelist = 2131755298;
        public static int tasker_closing_n = 2131755299;
        public static int tasker_done = 2131755300;
        public static int tasker_empty_list = 2131755301;
        public static int tasker_error_with_app = 2131755302;
        public static int tasker_filter_system = 2131755303;
        public static int tasker_filter_user = 2131755304;
        public static int tasker_pick_apps_prompt = 2131755305;
        public static int tasker_search_hint = 2131755307;
        public static int tasker_status_executing_close = 2131755308;
        public static int tasker_status_refreshing = 2131755309;
        public static int tasker_whitelist_title = 2131755311;
        public static int tasker_whitelisted_count = 2131755312;
        public static int title_accessibility_needed = 2131755313;
        public static int title_disclaimer = 2131755314;
        public static int title_overlay_needed = 2131755315;
        public static int title_permission_required = 2131755316;
        public static int title_usage_stats_needed = 2131755317;
        public static int toast_added_to_favorites = 2131755318;
        public static int toast_added_to_quick_launch = 2131755319;
        public static int toast_apps_count_shown = 2131755320;
        public static int toast_deleted = 2131755321;
        public static int toast_download_error = 2131755322;
        public static int toast_download_progress_kb = 2131755323;
        public static int toast_download_progress_percent = 2131755324;
        public static int toast_downloading_apk = 2131755325;
        public static int toast_drag_mode_disabled = 2131755326;
        public static int toast_drag_mode_enabled = 2131755327;
        public static int toast_install_error = 2131755328;
        public static int toast_launch_failed = 2131755329;
        public static int toast_mini_overlay_disabled = 2131755330;
        public static int toast_mini_overlay_enabled = 2131755331;
        public static int toast_open_failed = 2131755332;
        public static int toast_opening_app_settings = 2131755333;
        public static int trusted_wifi_build_marker = 2131755334;
        public static int trusted_wifi_help = 2131755335;
        public static int trusted_wifi_hint_off = 2131755336;
        public static int trusted_wifi_hint_on = 2131755337;
        public static int vpn_header_title = 2131755338;
        public static int vpn_resurrect_build_marker = 2131755339;
        public static int vpn_resurrect_help = 2131755340;
        public static int vpn_resurrect_hint_off = 2131755341;
        public static int vpn_resurrect_hint_on = 2131755342;

        private string() {
        }
    }

    public static final class style {
        public static int Secure_Placeholder = 2131820885;
        public static int TextAppearance_Secure = 2131821065;
        public static int TextAppearance_Secure_Bold = 2131821066;
        public static int Theme_FreezeWhitelister = 2131821098;
        public static int Theme_SecureAppsPicker = 2131821176;
        public static int Widget_Secure_Button = 2131821674;
        public static int Widget_Secure_MaterialButton = 2131821675;
        public static int Widget_Secure_TextView = 2131821676;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_config = 2131951616;
        public static int antiblock_widget_info = 2131951617;
        public static int backup_rules = 2131951618;
        public static int data_extraction_rules = 2131951619;
        public static int device_admin_receiver = 2131951620;
        public static int file_paths = 2131951621;
        public static int network_security_config = 2131951622;

        private xml() {
        }
    }
}
