/*
 * Holds int ids for drawables as public static final fields, one per name, which callers read by
 * field name. The fields come in two forms. Some carry their value in the declaration, which makes
 * them constant variables that the Java compiler copies into every class that reads them. The rest
 * are blank finals that get their values in the static block when the class is first initialized.
 * Read in declaration order, the ids rise in runs of consecutive numbers whichever form holds each
 * one, so the two lists interleave.
 */
package app.ui.res;

/**
 * The class has no instance fields, so it serves only as a namespace that groups the ids under one
 * name.
 */
public final class DrawableIds {
    /**
     * Blank final with no initializer here; it gets 2131165184 in the static block, one below the
     * next field's 2131165185. Reading it forces class initialization, and it cannot appear as a
     * switch case label or an annotation value.
     */
    public final static int abc_ab_share_pack_mtrl_alpha;
    /**
     * Initialized in place, so it is a compile-time constant. A class that reads it holds its own
     * copy of 2131165185, and a new number written here reaches that class only after it is
     * recompiled too.
     */
    public final static int abc_action_bar_item_background_material = 2131165185;
    public final static int abc_btn_borderless_material;
    public final static int abc_btn_check_material;
    public final static int abc_btn_check_material_anim;
    /**
     * The two check animation frame ids, 2131165189 and 2131165190, fill the slots between the
     * static block's 2131165188 for abc_btn_check_material_anim and its 2131165191 for
     * abc_btn_colored_material.
     */
    public final static int abc_btn_check_to_on_mtrl_000 = 2131165189;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131165190;
    public final static int abc_btn_colored_material;
    public final static int abc_btn_default_mtrl_shape;
    public final static int abc_btn_radio_material;
    public final static int abc_btn_radio_material_anim;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131165195;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131165196;
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
    public final static int abc_cab_background_internal_bg;
    public final static int abc_cab_background_top_material;
    public final static int abc_cab_background_top_mtrl_alpha;
    public final static int abc_control_background_material = 2131165202;
    public final static int abc_dialog_material_background;
    public final static int abc_edit_text_material;
    public final static int abc_ic_ab_back_material;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131165206;
    public final static int abc_ic_clear_material = 2131165207;
    public final static int abc_ic_commit_search_api_mtrl_alpha;
    public final static int abc_ic_go_search_api_material = 2131165209;
    public final static int abc_ic_menu_copy_mtrl_am_alpha;
    public final static int abc_ic_menu_cut_mtrl_alpha;
    public final static int abc_ic_menu_overflow_material = 2131165212;
    public final static int abc_ic_menu_paste_mtrl_am_alpha;
    public final static int abc_ic_menu_selectall_mtrl_alpha;
    public final static int abc_ic_menu_share_mtrl_alpha;
    public final static int abc_ic_search_api_material = 2131165216;
    public final static int abc_ic_star_black_16dp = 2131165217;
    public final static int abc_ic_star_black_36dp = 2131165218;
    public final static int abc_ic_star_black_48dp = 2131165219;
    public final static int abc_ic_star_half_black_16dp = 2131165220;
    public final static int abc_ic_star_half_black_36dp = 2131165221;
    public final static int abc_ic_star_half_black_48dp = 2131165222;
    public final static int abc_ic_voice_search_api_material = 2131165223;
    public final static int abc_item_background_holo_dark = 2131165224;
    public final static int abc_item_background_holo_light = 2131165225;
    public final static int abc_list_divider_material = 2131165226;
    public final static int abc_list_divider_mtrl_alpha;
    public final static int abc_list_focused_holo = 2131165228;
    public final static int abc_list_longpressed_holo = 2131165229;
    public final static int abc_list_pressed_holo_dark = 2131165230;
    public final static int abc_list_pressed_holo_light = 2131165231;
    public final static int abc_list_selector_background_transition_holo_dark = 2131165232;
    public final static int abc_list_selector_background_transition_holo_light = 2131165233;
    public final static int abc_list_selector_disabled_holo_dark = 2131165234;
    public final static int abc_list_selector_disabled_holo_light = 2131165235;
    public final static int abc_list_selector_holo_dark = 2131165236;
    public final static int abc_list_selector_holo_light = 2131165237;
    public final static int abc_menu_hardkey_panel_mtrl_mult;
    public final static int abc_popup_background_mtrl_mult;
    public final static int abc_ratingbar_indicator_material;
    public final static int abc_ratingbar_material;
    public final static int abc_ratingbar_small_material;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131165243;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131165246;
    public final static int abc_scrubber_track_mtrl_alpha = 2131165247;
    public final static int abc_seekbar_thumb_material;
    public final static int abc_seekbar_tick_mark_material;
    public final static int abc_seekbar_track_material;
    public final static int abc_spinner_mtrl_am_alpha;
    public final static int abc_spinner_textfield_background_material;
    public final static int abc_switch_thumb_material;
    public final static int abc_switch_track_mtrl_alpha;
    public final static int abc_tab_indicator_material;
    public final static int abc_tab_indicator_mtrl_alpha = 2131165256;
    public final static int abc_text_cursor_material;
    public final static int abc_text_select_handle_left_mtrl_dark;
    public final static int abc_text_select_handle_left_mtrl_light;
    public final static int abc_text_select_handle_middle_mtrl_dark;
    public final static int abc_text_select_handle_middle_mtrl_light;
    public final static int abc_text_select_handle_right_mtrl_dark;
    public final static int abc_text_select_handle_right_mtrl_light;
    public final static int abc_textfield_activated_mtrl_alpha;
    public final static int abc_textfield_default_mtrl_alpha;
    public final static int abc_textfield_search_activated_mtrl_alpha;
    public final static int abc_textfield_search_default_mtrl_alpha;
    public final static int abc_textfield_search_material;
    /**
     * abc_vector_test at 2131165269 closes the first run, and the next field,
     * btn_checkbox_checked_mtrl, starts at 2131165273, a gap of four. The ids here are therefore
     * not one dense range, and arithmetic across a gap, such as adding one to 2131165269, does not
     * land on any field declared in this class.
     */
    public final static int abc_vector_test = 2131165269;
    public final static int btn_checkbox_checked_mtrl = 2131165273;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165274;
    public final static int btn_checkbox_unchecked_mtrl = 2131165275;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165276;
    public final static int btn_radio_off_mtrl = 2131165277;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131165278;
    public final static int btn_radio_on_mtrl = 2131165279;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131165280;
    /**
     * The notification ids start at 2131165452, 172 above the 2131165280 of
     * btn_radio_on_to_off_mtrl_animation, and then rise by one at a time through 2131165463.
     */
    public final static int notification_action_background = 2131165452;
    public final static int notification_bg = 2131165453;
    public final static int notification_bg_low = 2131165454;
    public final static int notification_bg_low_normal = 2131165455;
    public final static int notification_bg_low_pressed = 2131165456;
    public final static int notification_bg_normal = 2131165457;
    public final static int notification_bg_normal_pressed = 2131165458;
    public final static int notification_icon_background = 2131165459;
    public final static int notification_template_icon_bg = 2131165460;
    public final static int notification_template_icon_low_bg = 2131165461;
    public final static int notification_tile_bg = 2131165462;
    public final static int notify_panel_notification_icon_bg = 2131165463;
    /**
     * The two tooltip frames take 2131165492 and 2131165493, the highest ids in the class, after a
     * gap of 29 from 2131165463.
     */
    public final static int tooltip_frame_dark = 2131165492;
    public final static int tooltip_frame_light = 2131165493;
    /**
     * Public no-argument constructor with an empty body; an instance carries no data because every
     * field is static.
     */
    public DrawableIds() {}
    static {
        // Runs once, when the class is initialized, and must assign each blank final field above
        // exactly once; the compiler rejects the class if one is left unassigned or assigned
        // twice. Each value fills a slot between the inline constants. For example, 2131165186 to
        // 2131165188 sit between 2131165185 and 2131165189.
        abc_ab_share_pack_mtrl_alpha = 2131165184;
        abc_btn_borderless_material = 2131165186;
        abc_btn_check_material = 2131165187;
        abc_btn_check_material_anim = 2131165188;
        abc_btn_colored_material = 2131165191;
        abc_btn_default_mtrl_shape = 2131165192;
        abc_btn_radio_material = 2131165193;
        abc_btn_radio_material_anim = 2131165194;
        abc_cab_background_internal_bg = 2131165199;
        abc_cab_background_top_material = 2131165200;
        abc_cab_background_top_mtrl_alpha = 2131165201;
        abc_dialog_material_background = 2131165203;
        abc_edit_text_material = 2131165204;
        abc_ic_ab_back_material = 2131165205;
        abc_ic_commit_search_api_mtrl_alpha = 2131165208;
        abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
        abc_ic_menu_cut_mtrl_alpha = 2131165211;
        abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
        abc_ic_menu_selectall_mtrl_alpha = 2131165214;
        abc_ic_menu_share_mtrl_alpha = 2131165215;
        // abc_list_divider_mtrl_alpha gets 2131165227, which sits between the inline 2131165226 of
        // abc_list_divider_material and the inline 2131165228 of abc_list_focused_holo.
        abc_list_divider_mtrl_alpha = 2131165227;
        abc_menu_hardkey_panel_mtrl_mult = 2131165238;
        abc_popup_background_mtrl_mult = 2131165239;
        abc_ratingbar_indicator_material = 2131165240;
        abc_ratingbar_material = 2131165241;
        abc_ratingbar_small_material = 2131165242;
        abc_seekbar_thumb_material = 2131165248;
        abc_seekbar_tick_mark_material = 2131165249;
        abc_seekbar_track_material = 2131165250;
        abc_spinner_mtrl_am_alpha = 2131165251;
        abc_spinner_textfield_background_material = 2131165252;
        abc_switch_thumb_material = 2131165253;
        abc_switch_track_mtrl_alpha = 2131165254;
        abc_tab_indicator_material = 2131165255;
        // From here to the end of the block, the values rise without a break from 2131165257 to
        // 2131165268. This matches the unbroken run of twelve blank fields declared from
        // abc_text_cursor_material to abc_textfield_search_material.
        abc_text_cursor_material = 2131165257;
        abc_text_select_handle_left_mtrl_dark = 2131165258;
        abc_text_select_handle_left_mtrl_light = 2131165259;
        abc_text_select_handle_middle_mtrl_dark = 2131165260;
        abc_text_select_handle_middle_mtrl_light = 2131165261;
        abc_text_select_handle_right_mtrl_dark = 2131165262;
        abc_text_select_handle_right_mtrl_light = 2131165263;
        abc_textfield_activated_mtrl_alpha = 2131165264;
        abc_textfield_default_mtrl_alpha = 2131165265;
        abc_textfield_search_activated_mtrl_alpha = 2131165266;
        abc_textfield_search_default_mtrl_alpha = 2131165267;
        // Last assignment in the block. The next id in the sequence, 2131165269 for
        // abc_vector_test, is set in its declaration instead.
        abc_textfield_search_material = 2131165268;
    }
}
