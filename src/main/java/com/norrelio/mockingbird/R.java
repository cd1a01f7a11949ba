package com.norrelio.mockingbird;

public final class R {

    public static final class raw {
        public static final int empty = 2130968576;
        public static final int empty_aac = 2130968577;
        public static final int icudtl = 2130968578;
        public static final int launch_screen_api = 2130968579;
        public static final int wifidirect_api = 2130968580;
        public static final int xwalk = 2130968581;
        public static final int xwalk_100_percent = 2130968582;
    }

    public static final class color {
        public static final int color_picker_background_color = 2131230720;
        public static final int color_picker_border_color = 2131230721;
        public static final int dropdown_dark_divider_color = 2131230722;
        public static final int dropdown_divider_color = 2131230723;
    }

    public static final class styleable {
        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 1;
        public static final int TextViewWithLeading_leading = 0;
        public static final int[] ButtonCompat = {2130771970, 2130771971};
        public static final int[] TextViewWithLeading = {2130771972};
    }

    public static final class string {
        public static final int accessibility_date_picker_month = 2131034112;
        public static final int accessibility_date_picker_week = 2131034113;
        public static final int accessibility_date_picker_year = 2131034114;
        public static final int accessibility_datetime_picker_date = 2131034115;
        public static final int accessibility_datetime_picker_time = 2131034116;
        public static final int accessibility_time_picker_ampm = 2131034117;
        public static final int accessibility_time_picker_hour = 2131034118;
        public static final int accessibility_time_picker_milli = 2131034119;
        public static final int accessibility_time_picker_minute = 2131034120;
        public static final int accessibility_time_picker_second = 2131034121;
        public static final int actionbar_share = 2131034122;
        public static final int actionbar_textselection_title = 2131034123;
        public static final int actionbar_web_search = 2131034124;
        public static final int app_name = 2131034169;
        public static final int autofill_keyboard_accessory_content_description = 2131034125;
        public static final int autofill_popup_content_description = 2131034126;
        public static final int color_picker_button_black = 2131034127;
        public static final int color_picker_button_blue = 2131034128;
        public static final int color_picker_button_cancel = 2131034129;
        public static final int color_picker_button_cyan = 2131034130;
        public static final int color_picker_button_green = 2131034131;
        public static final int color_picker_button_magenta = 2131034132;
        public static final int color_picker_button_more = 2131034133;
        public static final int color_picker_button_red = 2131034134;
        public static final int color_picker_button_set = 2131034135;
        public static final int color_picker_button_white = 2131034136;
        public static final int color_picker_button_yellow = 2131034137;
        public static final int color_picker_dialog_title = 2131034138;
        public static final int color_picker_hue = 2131034139;
        public static final int color_picker_saturation = 2131034140;
        public static final int color_picker_value = 2131034141;
        public static final int copy_to_clipboard_failure_message = 2131034142;
        public static final int crosswalk_install_title = 2131034170;
        public static final int date_picker_dialog_clear = 2131034143;
        public static final int date_picker_dialog_other_button_label = 2131034144;
        public static final int date_picker_dialog_set = 2131034145;
        public static final int date_picker_dialog_title = 2131034146;
        public static final int date_time_picker_dialog_title = 2131034147;
        public static final int debug_app_name = 2131034171;
        public static final int decompression_progress_message = 2131034172;
        public static final int done = 2131034173;
        public static final int download_already_exists_toast = 2131034174;
        public static final int download_failed_message = 2131034175;
        public static final int download_failed_toast = 2131034176;
        public static final int download_finished_toast = 2131034177;
        public static final int download_no_permission_toast = 2131034178;
        public static final int download_progress_message = 2131034179;
        public static final int download_start_toast = 2131034180;
        public static final int error = 2131034181;
        public static final int google_play_store = 2131034182;
        public static final int http_auth_log_in = 2131034183;
        public static final int http_auth_password = 2131034184;
        public static final int http_auth_title = 2131034185;
        public static final int http_auth_user_name = 2131034186;
        public static final int js_alert_title = 2131034187;
        public static final int js_confirm_title = 2131034188;
        public static final int js_prompt_title = 2131034189;
        public static final int low_memory_error = 2131034148;
        public static final int media_player_error_button = 2131034149;
        public static final int media_player_error_text_invalid_progressive_playback = 2131034150;
        public static final int media_player_error_text_unknown = 2131034151;
        public static final int media_player_error_title = 2131034152;
        public static final int media_player_loading_video = 2131034153;
        public static final int month_picker_dialog_title = 2131034154;
        public static final int multiple_license_package_warning = 2131034190;
        public static final int opening_file_error = 2131034155;
        public static final int password_generation_popup_content_description = 2131034156;
        public static final int please_wait = 2131034191;
        public static final int profiler_error_toast = 2131034157;
        public static final int profiler_no_storage_toast = 2131034158;
        public static final int profiler_started_toast = 2131034159;
        public static final int profiler_stopped_toast = 2131034160;
        public static final int release_app_name = 2131034192;
        public static final int save = 2131034193;
        public static final int scanning_for_license_package = 2131034194;
        public static final int select_store_message = 2131034195;
        public static final int sku = 2131034196;
        public static final int ssl_alert_title = 2131034197;
        public static final int ssl_error_deny_request = 2131034198;
        public static final int startup_architecture_mismatch_message = 2131034199;
        public static final int startup_architecture_mismatch_title = 2131034200;
        public static final int startup_newer_version_message = 2131034201;
        public static final int startup_newer_version_title = 2131034202;
        public static final int startup_not_found_message = 2131034203;
        public static final int startup_not_found_title = 2131034204;
        public static final int startup_older_version_message = 2131034205;
        public static final int startup_older_version_title = 2131034206;
        public static final int startup_signature_check_error_message = 2131034207;
        public static final int startup_signature_check_error_title = 2131034208;
        public static final int stop = 2131034209;
        public static final int tap_to_start = 2131034210;
        public static final int time_picker_dialog_am = 2131034161;
        public static final int time_picker_dialog_hour_minute_separator = 2131034162;
        public static final int time_picker_dialog_minute_second_separator = 2131034163;
        public static final int time_picker_dialog_pm = 2131034164;
        public static final int time_picker_dialog_second_subsecond_separator = 2131034165;
        public static final int time_picker_dialog_title = 2131034166;
        public static final int unsupported_store_message = 2131034211;
        public static final int update_server = 2131034212;
        public static final int updating_chrome = 2131034167;
        public static final int week_picker_dialog_title = 2131034168;
        public static final int xwalk_cancel = 2131034213;
        public static final int xwalk_close = 2131034214;
        public static final int xwalk_continue = 2131034215;
        public static final int xwalk_get_crosswalk = 2131034216;
        public static final int xwalk_retry = 2131034217;
    }

    public static final class menu {
        public static final int select_action_menu = 2131427328;
    }

    public static final class dimen {
        public static final int color_button_height = 2131296256;
        public static final int color_picker_gradient_margin = 2131296257;
        public static final int config_min_scaling_span = 2131296258;
        public static final int dropdown_item_divider_height = 2131296259;
        public static final int dropdown_item_height = 2131296260;
        public static final int keyboard_accessory_chip_height = 2131296261;
        public static final int keyboard_accessory_half_padding = 2131296262;
        public static final int keyboard_accessory_height = 2131296263;
        public static final int keyboard_accessory_padding = 2131296264;
        public static final int keyboard_accessory_text_size = 2131296265;
        public static final int link_preview_overlay_radius = 2131296266;
    }

    public static final class style {
        public static final int ButtonCompat = 2131099648;
        public static final int ButtonCompatBase = 2131099649;
        public static final int ButtonCompatBorderless = 2131099650;
        public static final int ButtonCompatBorderlessOverlay = 2131099651;
        public static final int ButtonCompatOverlay = 2131099652;
        public static final int DropdownPopupWindow = 2131099653;
        public static final int SelectActionMenuShare = 2131099654;
        public static final int SelectActionMenuWebSearch = 2131099655;
        public static final int SelectPopupDialog = 2131099656;
    }

    public static final class attr {
        public static final int buttonColor = 2130771970;
        public static final int buttonRaised = 2130771971;
        public static final int leading = 2130771972;
        public static final int select_dialog_multichoice = 2130771968;
        public static final int select_dialog_singlechoice = 2130771969;
    }

    public static final class id {
        public static final int ampm = 2131361822;
        public static final int arrow_image = 2131361829;
        public static final int autofill_keyboard_accessory_item_label = 2131361794;
        public static final int autofill_keyboard_accessory_item_sublabel = 2131361795;
        public static final int color_button_swatch = 2131361832;
        public static final int color_picker_advanced = 2131361800;
        public static final int color_picker_simple = 2131361801;
        public static final int date_picker = 2131361807;
        public static final int date_time_suggestion = 2131361809;
        public static final int date_time_suggestion_label = 2131361811;
        public static final int date_time_suggestion_value = 2131361810;
        public static final int download_service_notification = 2131361792;
        public static final int dropdown_icon = 2131361815;
        public static final int dropdown_label = 2131361813;
        public static final int dropdown_label_wrapper = 2131361812;
        public static final int dropdown_popup_window = 2131361793;
        public static final int dropdown_sublabel = 2131361814;
        public static final int gradient = 2131361798;
        public static final int gradient_border = 2131361797;
        public static final int hour = 2131361816;
        public static final int icon_view = 2131361827;
        public static final int main_text = 2131361830;
        public static final int milli = 2131361821;
        public static final int minute = 2131361817;
        public static final int more_colors_button = 2131361803;
        public static final int more_colors_button_border = 2131361802;
        public static final int pickers = 2131361823;
        public static final int position_in_year = 2131361824;
        public static final int second = 2131361819;
        public static final int second_colon = 2131361818;
        public static final int second_dot = 2131361820;
        public static final int seek_bar = 2131361799;
        public static final int select_action_menu_copy = 2131361834;
        public static final int select_action_menu_cut = 2131361833;
        public static final int select_action_menu_paste = 2131361835;
        public static final int select_action_menu_select_all = 2131361837;
        public static final int select_action_menu_share = 2131361836;
        public static final int select_action_menu_text_processing_menus = 2131361838;
        public static final int select_action_menu_web_search = 2131361839;
        public static final int selected_color_view = 2131361806;
        public static final int selected_color_view_border = 2131361805;
        public static final int sub_text = 2131361831;
        public static final int text = 2131361796;
        public static final int text_wrapper = 2131361828;
        public static final int time_picker = 2131361808;
        public static final int title = 2131361804;
        public static final int top_view = 2131361826;
        public static final int year = 2131361825;
    }

    public static final class array {
        public static final int xwalk_resources_list = 2131165184;
    }

    public static final class layout {
        public static final int autofill_keyboard_accessory_icon = 2130903040;
        public static final int autofill_keyboard_accessory_item = 2130903041;
        public static final int color_picker_advanced_component = 2130903042;
        public static final int color_picker_dialog_content = 2130903043;
        public static final int color_picker_dialog_title = 2130903044;
        public static final int date_time_picker_dialog = 2130903045;
        public static final int date_time_suggestion = 2130903046;
        public static final int dropdown_item = 2130903047;
        public static final int multi_field_time_picker_dialog = 2130903048;
        public static final int two_field_date_picker = 2130903049;
        public static final int validation_message_bubble = 2130903050;
    }

    public static final class drawable {
        public static final int autofill_chip_inset = 2130837504;
        public static final int bubble = 2130837505;
        public static final int bubble_arrow_up = 2130837506;
        public static final int button_borderless_compat = 2130837507;
        public static final int button_compat = 2130837508;
        public static final int button_compat_shape = 2130837509;
        public static final int color_button_background = 2130837510;
        public static final int color_picker_advanced_select_handle = 2130837511;
        public static final int color_picker_border = 2130837512;
        public static final int dropdown_label_color = 2130837513;
        public static final int dropdown_popup_background = 2130837514;
        public static final int dropdown_popup_background_down = 2130837515;
        public static final int dropdown_popup_background_up = 2130837516;
        public static final int ic_launcher = 2130837517;
        public static final int ic_menu_share_holo_light = 2130837518;
        public static final int ic_search = 2130837519;
        public static final int ic_warning = 2130837520;
        public static final int ondemand_overlay = 2130837521;
        public static final int verify_checkmark = 2130837522;
    }
}
