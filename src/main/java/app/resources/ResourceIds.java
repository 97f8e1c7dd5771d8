/*
 * Holds integer resource identifiers as static int constants, so other code can name each resource
 * instead of writing its number. Most constants carry a hex literal and are compile-time
 * constants, which javac copies into every class that reads them. The last eleven are blank finals
 * set in a static initializer, so they are read from this class at run time, once it is
 * initialized. Every value, hex or decimal, begins with 0x7f07, and the decimal ones fill gaps in
 * the hex run. The class has no methods and no state beyond these constants.
 */
package app.resources;

/**
 * final only forbids subclassing; the implicit public constructor remains, though every member is
 * static, so no instance is needed.
 */
public final class ResourceIds {
    
    /**
     * Values rise by one in alphabetical order from 0x7f070000; abc_vector_test at 0x7f070055 ends
     * this run of 86 entries.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;
    public static final int abc_action_bar_item_background_material = 0x7f070001;
    public static final int abc_btn_borderless_material = 0x7f070002;
    public static final int abc_btn_check_material = 0x7f070003;
    public static final int abc_btn_check_material_anim = 0x7f070004;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;
    public static final int abc_btn_colored_material = 0x7f070007;
    public static final int abc_btn_default_mtrl_shape = 0x7f070008;
    public static final int abc_btn_radio_material = 0x7f070009;
    public static final int abc_btn_radio_material_anim = 0x7f07000a;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;
    public static final int abc_cab_background_internal_bg = 0x7f07000f;
    public static final int abc_cab_background_top_material = 0x7f070010;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;
    public static final int abc_control_background_material = 0x7f070012;
    public static final int abc_dialog_material_background = 0x7f070013;
    public static final int abc_edit_text_material = 0x7f070014;
    public static final int abc_ic_ab_back_material = 0x7f070015;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;
    public static final int abc_ic_clear_material = 0x7f070017;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;
    public static final int abc_ic_go_search_api_material = 0x7f070019;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;
    public static final int abc_ic_menu_overflow_material = 0x7f07001c;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;
    public static final int abc_ic_search_api_material = 0x7f070020;
    public static final int abc_ic_star_black_16dp = 0x7f070021;
    public static final int abc_ic_star_black_36dp = 0x7f070022;
    public static final int abc_ic_star_black_48dp = 0x7f070023;
    public static final int abc_ic_star_half_black_16dp = 0x7f070024;
    public static final int abc_ic_star_half_black_36dp = 0x7f070025;
    public static final int abc_ic_star_half_black_48dp = 0x7f070026;
    public static final int abc_ic_voice_search_api_material = 0x7f070027;
    public static final int abc_item_background_holo_dark = 0x7f070028;
    public static final int abc_item_background_holo_light = 0x7f070029;
    public static final int abc_list_divider_material = 0x7f07002a;
    public static final int abc_list_divider_mtrl_alpha = 0x7f07002b;
    public static final int abc_list_focused_holo = 0x7f07002c;
    public static final int abc_list_longpressed_holo = 0x7f07002d;
    public static final int abc_list_pressed_holo_dark = 0x7f07002e;
    public static final int abc_list_pressed_holo_light = 0x7f07002f;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f070030;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f070031;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f070032;
    public static final int abc_list_selector_disabled_holo_light = 0x7f070033;
    public static final int abc_list_selector_holo_dark = 0x7f070034;
    public static final int abc_list_selector_holo_light = 0x7f070035;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070036;
    public static final int abc_popup_background_mtrl_mult = 0x7f070037;
    public static final int abc_ratingbar_indicator_material = 0x7f070038;
    public static final int abc_ratingbar_material = 0x7f070039;
    public static final int abc_ratingbar_small_material = 0x7f07003a;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003b;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07003c;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07003d;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f07003e;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f07003f;
    public static final int abc_seekbar_thumb_material = 0x7f070040;
    public static final int abc_seekbar_tick_mark_material = 0x7f070041;
    public static final int abc_seekbar_track_material = 0x7f070042;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f070043;
    public static final int abc_spinner_textfield_background_material = 0x7f070044;
    public static final int abc_switch_thumb_material = 0x7f070045;
    public static final int abc_switch_track_mtrl_alpha = 0x7f070046;
    public static final int abc_tab_indicator_material = 0x7f070047;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f070048;
    public static final int abc_text_cursor_material = 0x7f070049;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f07004a;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f07004b;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f07004c;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f07004d;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f07004e;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f07004f;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f070050;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f070051;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070052;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070053;
    public static final int abc_textfield_search_material = 0x7f070054;
    public static final int abc_vector_test = 0x7f070055;
    /**
     * The run skips from 0x7f070055 to 0x7f070058: ad_marker takes 0x7f070057 from the static
     * block, and 0x7f070056 has no constant here.
     */
    public static final int arrow_next_gray = 0x7f070058;
    public static final int btn_checkbox_checked_mtrl = 0x7f070059;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07005a;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f07005b;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f07005c;
    public static final int btn_radio_off_mtrl = 0x7f07005d;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f07005e;
    public static final int btn_radio_on_mtrl = 0x7f07005f;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070060;
    /**
     * captions and captions_selected take 0x7f070061 and 0x7f070062, the two slots between
     * btn_radio_on_to_off_mtrl_animation and this entry.
     */
    public static final int cc_disabled = 0x7f070063;
    public static final int cc_selected = 0x7f070064;
    public static final int ccback = 0x7f070065;
    /**
     * circle_blue_light holds 0x7f070066 after ccback; 0x7f070067 has no constant in this class.
     */
    public static final int close = 0x7f070068;
    public static final int common_full_open_on_phone = 0x7f070069;
    public static final int common_google_signin_btn_icon_dark = 0x7f07006a;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f07006b;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f07006c;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f07006d;
    public static final int common_google_signin_btn_icon_disabled = 0x7f07006e;
    public static final int common_google_signin_btn_icon_light = 0x7f07006f;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f070070;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f070071;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f070072;
    public static final int common_google_signin_btn_text_dark = 0x7f070073;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f070074;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f070075;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070076;
    public static final int common_google_signin_btn_text_disabled = 0x7f070077;
    public static final int common_google_signin_btn_text_light = 0x7f070078;
    public static final int common_google_signin_btn_text_light_focused = 0x7f070079;
    public static final int common_google_signin_btn_text_light_normal = 0x7f07007a;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f07007b;
    public static final int done = 0x7f07007c;
    /**
     * error takes 0x7f07007d, the one slot between done and this entry.
     */
    public static final int error2 = 0x7f07007e;
    public static final int exo_controls_fastforward = 0x7f070080;
    public static final int exo_controls_fullscreen_enter = 0x7f070081;
    public static final int exo_controls_fullscreen_exit = 0x7f070082;
    public static final int exo_controls_next = 0x7f070083;
    public static final int exo_controls_pause = 0x7f070084;
    public static final int exo_controls_play = 0x7f070085;
    public static final int exo_controls_previous = 0x7f070086;
    public static final int exo_controls_repeat_all = 0x7f070087;
    public static final int exo_controls_repeat_off = 0x7f070088;
    public static final int exo_controls_repeat_one = 0x7f070089;
    public static final int exo_controls_rewind = 0x7f07008a;
    public static final int exo_controls_shuffle_off = 0x7f07008b;
    public static final int exo_controls_shuffle_on = 0x7f07008c;
    public static final int exo_controls_vr = 0x7f07008d;
    public static final int exo_edit_mode_logo = 0x7f07008e;
    /**
     * The run resumes at 0x7f0700a0 after exo_edit_mode_logo at 0x7f07008e, so 0x7f07008f through
     * 0x7f07009f have no constant here.
     */
    public static final int exo_icon_circular_play = 0x7f0700a0;
    public static final int exo_icon_fastforward = 0x7f0700a1;
    public static final int exo_icon_fullscreen_enter = 0x7f0700a2;
    public static final int exo_icon_fullscreen_exit = 0x7f0700a3;
    public static final int exo_icon_next = 0x7f0700a4;
    public static final int exo_icon_pause = 0x7f0700a5;
    public static final int exo_icon_play = 0x7f0700a6;
    public static final int exo_icon_previous = 0x7f0700a7;
    public static final int exo_icon_repeat_all = 0x7f0700a8;
    public static final int exo_icon_repeat_off = 0x7f0700a9;
    public static final int exo_icon_repeat_one = 0x7f0700aa;
    public static final int exo_icon_rewind = 0x7f0700ab;
    public static final int exo_icon_shuffle_off = 0x7f0700ac;
    public static final int exo_icon_shuffle_on = 0x7f0700ad;
    public static final int exo_icon_stop = 0x7f0700ae;
    public static final int exo_icon_vr = 0x7f0700af;
    public static final int exo_notification_fastforward = 0x7f0700b0;
    public static final int exo_notification_next = 0x7f0700b1;
    public static final int exo_notification_pause = 0x7f0700b2;
    public static final int exo_notification_play = 0x7f0700b3;
    public static final int exo_notification_previous = 0x7f0700b4;
    public static final int exo_notification_rewind = 0x7f0700b5;
    public static final int exo_notification_small_icon = 0x7f0700b6;
    public static final int exo_notification_stop = 0x7f0700b7;
    /**
     * Directly follows fullscreen_none, whose static-block value is 0x7f0700d3.
     */
    public static final int googleg_disabled_color_18 = 0x7f0700d4;
    public static final int googleg_standard_color_18 = 0x7f0700d5;
    public static final int ic_info_24px = 0x7f0700d7;
    /**
     * Starts a contiguous run from 0x7f07010c up to notify_panel_notification_icon_bg at
     * 0x7f070117.
     */
    public static final int notification_action_background = 0x7f07010c;
    public static final int notification_bg = 0x7f07010d;
    public static final int notification_bg_low = 0x7f07010e;
    public static final int notification_bg_low_normal = 0x7f07010f;
    public static final int notification_bg_low_pressed = 0x7f070110;
    public static final int notification_bg_normal = 0x7f070111;
    public static final int notification_bg_normal_pressed = 0x7f070112;
    public static final int notification_icon_background = 0x7f070113;
    public static final int notification_template_icon_bg = 0x7f070114;
    public static final int notification_template_icon_low_bg = 0x7f070115;
    public static final int notification_tile_bg = 0x7f070116;
    public static final int notify_panel_notification_icon_bg = 0x7f070117;
    /**
     * pause and play take 0x7f07011a and 0x7f07011b in the gap before this entry.
     */
    public static final int search = 0x7f07011f;
    public static final int search_selected = 0x7f070120;
    /**
     * settings and settings_selected fill the two slots between this entry and
     * shadow_minicontroller.
     */
    public static final int seekbar_thumb = 0x7f070122;
    public static final int shadow_minicontroller = 0x7f070125;
    public static final int tooltip_frame_dark = 0x7f070134;
    public static final int tooltip_frame_light = 0x7f070135;
    /**
     * These have no initializer, so they are not constant variables; Java requires the static
     * block to assign each exactly once. Not being compile-time constants, they cannot serve as
     * switch case labels, and each read goes through this class, initializing it first.
     */
    public static final int ad_marker;
    public static final int captions;
    public static final int captions_selected;
    public static final int circle_blue_light;
    public static final int error;
    public static final int fullscreen;
    public static final int fullscreen_none;
    public static final int pause;
    public static final int play;
    public static final int settings;
    public static final int settings_selected;

    static {
        // 2131165271 is 0x7f070057 in hex: 0x7f070000 equals 2131165184, and adding 87 (0x57)
        // gives this value.
        ad_marker = 2131165271;
        // 2131165184 plus 97 gives 2131165281, which is 0x7f070061; captions_selected is one
        // higher, at 0x7f070062.
        captions = 2131165281;
        captions_selected = 2131165282;
        // 2131165286 is 0x7f070066, one above ccback's 0x7f070065.
        circle_blue_light = 2131165286;
        // 2131165309 is 0x7f07007d, since 2131165184 plus 125 (0x7d) gives this value.
        error = 2131165309;
        // 2131165394 and 2131165395 are 0x7f0700d2 and 0x7f0700d3, just below
        // googleg_disabled_color_18.
        fullscreen = 2131165394;
        fullscreen_none = 2131165395;
        // 2131165466 is 0x7f07011a (2131165184 plus 282), and play's value one higher is
        // 0x7f07011b.
        pause = 2131165466;
        play = 2131165467;
        // 2131165475 is 0x7f070123 (2131165184 plus 291); settings_selected follows at 0x7f070124,
        // one below shadow_minicontroller.
        settings = 2131165475;
        settings_selected = 2131165476;
    }
}
