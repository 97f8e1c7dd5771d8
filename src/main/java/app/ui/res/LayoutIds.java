/*
 * Holds int ids for layouts in the same two forms as the drawable ids: values set in the
 * declaration are compile-time constants copied into each class that reads them, while blank
 * finals are filled in by the static block when the class initializes.
 */
package app.ui.res;

public final class LayoutIds {
    /**
     * Blank final given 2131492864 in the static block, the lowest id here and one below the
     * inline 2131492865 of abc_action_bar_up_container.
     */
    public final static int abc_action_bar_title_item;
    public final static int abc_action_bar_up_container = 2131492865;
    public final static int abc_action_menu_item_layout;
    public final static int abc_action_menu_layout;
    public final static int abc_action_mode_bar = 2131492868;
    public final static int abc_action_mode_close_item_material;
    public final static int abc_activity_chooser_view = 2131492870;
    public final static int abc_activity_chooser_view_list_item = 2131492871;
    public final static int abc_alert_dialog_button_bar_material = 2131492872;
    public final static int abc_alert_dialog_material = 2131492873;
    public final static int abc_alert_dialog_title_material = 2131492874;
    public final static int abc_cascading_menu_item_layout;
    public final static int abc_dialog_title_material;
    public final static int abc_expanded_menu_layout;
    public final static int abc_list_menu_item_checkbox;
    public final static int abc_list_menu_item_icon;
    public final static int abc_list_menu_item_layout;
    public final static int abc_list_menu_item_radio;
    public final static int abc_popup_menu_header_item_layout;
    public final static int abc_popup_menu_item_layout;
    public final static int abc_screen_content_include = 2131492884;
    public final static int abc_screen_simple;
    public final static int abc_screen_simple_overlay_action_mode;
    public final static int abc_screen_toolbar;
    public final static int abc_search_dropdown_item_icons_2line;
    public final static int abc_search_view;
    public final static int abc_select_dialog_material = 2131492890;
    public final static int abc_tooltip;
    /**
     * custom_dialog at 2131492904 comes 13 after the static block's 2131492891 for abc_tooltip.
     * The notification ids after it jump in uneven steps: 2131492922, then 2131492930, then
     * 2131492935.
     */
    public final static int custom_dialog = 2131492904;
    public final static int notification_action = 2131492922;
    public final static int notification_action_tombstone = 2131492923;
    public final static int notification_template_custom_big = 2131492930;
    public final static int notification_template_icon_group = 2131492931;
    public final static int notification_template_part_chronometer = 2131492935;
    public final static int notification_template_part_time = 2131492936;
    public final static int select_dialog_item_material = 2131492941;
    public final static int select_dialog_multichoice_material = 2131492942;
    public final static int select_dialog_singlechoice_material = 2131492943;
    /**
     * Last field declared and the highest id: its 2131492944 is one above the 2131492943 of
     * select_dialog_singlechoice_material.
     */
    public final static int support_simple_spinner_dropdown_item;
    /**
     * No-argument constructor with an empty body; instances hold no data.
     */
    public LayoutIds() {}
    static {
        // Assigns each of the 20 blank finals exactly once when the class initializes. A field
        // added above without an initializer needs its own line here, or the class does not
        // compile.
        abc_action_bar_title_item = 2131492864;
        abc_action_menu_item_layout = 2131492866;
        abc_action_menu_layout = 2131492867;
        abc_action_mode_close_item_material = 2131492869;
        abc_cascading_menu_item_layout = 2131492875;
        abc_dialog_title_material = 2131492876;
        abc_expanded_menu_layout = 2131492877;
        abc_list_menu_item_checkbox = 2131492878;
        abc_list_menu_item_icon = 2131492879;
        abc_list_menu_item_layout = 2131492880;
        abc_list_menu_item_radio = 2131492881;
        abc_popup_menu_header_item_layout = 2131492882;
        abc_popup_menu_item_layout = 2131492883;
        abc_screen_simple = 2131492885;
        abc_screen_simple_overlay_action_mode = 2131492886;
        abc_screen_toolbar = 2131492887;
        abc_search_dropdown_item_icons_2line = 2131492888;
        abc_search_view = 2131492889;
        abc_tooltip = 2131492891;
        support_simple_spinner_dropdown_item = 2131492944;
    }
}
