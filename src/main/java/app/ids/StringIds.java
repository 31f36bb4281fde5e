/*
 * Holds named int constants in decimal, with no methods or state. In hex each value begins 0x7f0d;
 * for example, 2131558400 is 0x7f0d0000. Each value in the class is distinct. Being compile-time
 * constants, they are copied into the classes that read them, and those classes must be recompiled
 * when a value changes.
 */
package app.ids;

@SuppressWarnings("unused")
public final class StringIds {

  /**
   * Order does not follow value. abc_action_bar_home_description holds the lowest value,
   * 2131558400, yet is declared further down. The abc_ entries together cover every value from
   * 2131558400 to 2131558426 with no gaps.
   */
  public static final int abc_action_bar_up_description = 2131558401;
  public static final int abc_activitychooserview_choose_application = 2131558405;
  public static final int abc_menu_alt_shortcut_label = 2131558408;
  public static final int abc_menu_ctrl_shortcut_label = 2131558409;
  public static final int abc_search_hint = 2131558418;
  public static final int abc_searchview_description_clear = 2131558419;
  public static final int abc_searchview_description_query = 2131558420;
  public static final int abc_searchview_description_search = 2131558421;
  public static final int abc_searchview_description_voice = 2131558423;
  public static final int abc_shareactionprovider_share_with = 2131558424;
  public static final int abc_menu_shift_shortcut_label = 2131558414;
  public static final int abc_shareactionprovider_share_with_application = 2131558425;
  public static final int abc_menu_space_shortcut_label = 2131558415;
  public static final int abc_toolbar_collapse_description = 2131558426;
  /**
   * search_menu_title (2131558572) and status_bar_notification_info_overflow (2131558584) lie well
   * above the abc_ band, so values are not contiguous across the class.
   */
  public static final int search_menu_title = 2131558572;
  public static final int abc_action_bar_home_description = 2131558400;
  public static final int abc_action_menu_overflow_description = 2131558402;
  public static final int abc_action_mode_done = 2131558403;
  public static final int abc_activity_chooser_view_see_all = 2131558404;

  public static final int abc_capital_off = 2131558406;
  public static final int abc_capital_on = 2131558407;
  public static final int abc_menu_sym_shortcut_label = 2131558416;
  public static final int abc_menu_function_shortcut_label = 2131558412;
  public static final int abc_menu_meta_shortcut_label = 2131558413;
  public static final int abc_prepend_shortcut_label = 2131558417;
  public static final int abc_searchview_description_submit = 2131558422;
  public static final int abc_menu_enter_shortcut_label = 2131558411;
  public static final int abc_menu_delete_shortcut_label = 2131558410;
  public static final int status_bar_notification_info_overflow = 2131558584;
}
