/*
 * Provides the integer IDs by which the Android resource system finds each drawable packaged with
 * the app, with one public static final int per drawable name. A caller passes a field such as
 * ic_logo to a platform method that takes a drawable resource ID, and the platform returns the
 * matching image, shape or selector for the current device configuration. The class has no
 * methods, no mutable state and no required call order, because every value is a compile-time
 * constant. Every value shares the high half 0x7f08. Each value is one above the value of the name
 * before it, in the sorting order of the names.
 */
package com.i2e1.taltenia;

/**
 * Serves only as a namespace. It is final, holds no instance state, and every member is set from a
 * literal, so reading a field runs no code. A value names a drawable only within the resource
 * table built together with this class. Because the numbering follows name order, a value kept
 * outside the running build, such as one saved to preferences or sent to a server, may point at a
 * different name once drawables are added or removed.
 */
public final class R$drawable {
  /**
   * Private and empty, so no code outside the class can create an instance. An instance would hold
   * nothing, so callers read the fields through the class name.
   */
  private R$drawable() {}

  /**
   * First and lowest ID. As an Android resource ID, 0x7f08000d splits into three parts: the top
   * byte 0x7f marks the application package, the next byte 0x08 is the resource type shared by
   * every field here, and the low 16 bits 0x000d give entry 13 within that type. In decimal it is
   * 2131230733, which is the form that appears when the int is printed or logged without hex
   * formatting.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08000d;

  /**
   * One above the previous field: 0x7f08000e is entry 14. Each field is a constant expression, so
   * javac copies its literal into every class that reads it. A class compiled against one set of
   * these values keeps those literals until that class is itself recompiled.
   */
  public static final int abc_action_bar_item_background_material = 0x7f08000e;

  public static final int abc_btn_borderless_material = 0x7f08000f;

  public static final int abc_btn_check_material = 0x7f080010;

  public static final int abc_btn_check_material_anim = 0x7f080011;

  /**
   * The trailing digits belong to the name and are not an index the code can compute with.
   * abc_btn_check_to_on_mtrl_000 is entry 0x12 (18) and abc_btn_check_to_on_mtrl_015 is entry 0x13
   * (19). The suffixes differ by 15 and the IDs by 1, because the IDs count names in order and do
   * not encode the digits.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080012;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080013;

  public static final int abc_btn_colored_material = 0x7f080014;

  public static final int abc_btn_default_mtrl_shape = 0x7f080015;

  public static final int abc_btn_radio_material = 0x7f080016;

  public static final int abc_btn_radio_material_anim = 0x7f080017;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080018;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080019;

  /**
   * The same holds for 00001 and 00012, which sit at 0x1a and 0x1b. Adding a frame number to a
   * base gives the wrong field, so each frame can be reached only through its own constant.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08001a;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08001b;

  public static final int abc_cab_background_internal_bg = 0x7f08001c;

  public static final int abc_cab_background_top_material = 0x7f08001d;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f08001e;

  public static final int abc_control_background_material = 0x7f08001f;

  public static final int abc_dialog_material_background = 0x7f080020;

  public static final int abc_edit_text_material = 0x7f080021;

  public static final int abc_ic_ab_back_material = 0x7f080022;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080023;

  public static final int abc_ic_clear_material = 0x7f080024;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080025;

  public static final int abc_ic_go_search_api_material = 0x7f080026;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080027;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080028;

  public static final int abc_ic_menu_overflow_material = 0x7f080029;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08002a;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08002b;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08002c;

  public static final int abc_ic_search_api_material = 0x7f08002d;

  public static final int abc_ic_star_black_16dp = 0x7f08002e;

  public static final int abc_ic_star_black_36dp = 0x7f08002f;

  public static final int abc_ic_star_black_48dp = 0x7f080030;

  public static final int abc_ic_star_half_black_16dp = 0x7f080031;

  public static final int abc_ic_star_half_black_36dp = 0x7f080032;

  public static final int abc_ic_star_half_black_48dp = 0x7f080033;

  public static final int abc_ic_voice_search_api_material = 0x7f080034;

  public static final int abc_item_background_holo_dark = 0x7f080035;

  public static final int abc_item_background_holo_light = 0x7f080036;

  public static final int abc_list_divider_material = 0x7f080037;

  public static final int abc_list_divider_mtrl_alpha = 0x7f080038;

  public static final int abc_list_focused_holo = 0x7f080039;

  public static final int abc_list_longpressed_holo = 0x7f08003a;

  public static final int abc_list_pressed_holo_dark = 0x7f08003b;

  public static final int abc_list_pressed_holo_light = 0x7f08003c;

  /**
   * The dark and light variants of a name sort next to each other: ..._transition_holo_dark is
   * 0x7f08003d and ..._transition_holo_light is 0x7f08003e. Adding 1 to the dark ID gives the
   * light one only while no other name sorts between them. A branch that names both fields does
   * not depend on that gap.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08003d;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f08003e;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f08003f;

  public static final int abc_list_selector_disabled_holo_light = 0x7f080040;

  public static final int abc_list_selector_holo_dark = 0x7f080041;

  public static final int abc_list_selector_holo_light = 0x7f080042;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080043;

  public static final int abc_popup_background_mtrl_mult = 0x7f080044;

  public static final int abc_ratingbar_indicator_material = 0x7f080045;

  public static final int abc_ratingbar_material = 0x7f080046;

  public static final int abc_ratingbar_small_material = 0x7f080047;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080048;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080049;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08004a;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08004b;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08004c;

  /**
   * Each of these fields is a constant expression, so it can serve as a case label in a switch on
   * a drawable ID in code compiled with this class. Two IDs compare equal with == exactly when
   * they name the same entry.
   */
  public static final int abc_seekbar_thumb_material = 0x7f08004d;

  public static final int abc_seekbar_tick_mark_material = 0x7f08004e;

  public static final int abc_seekbar_track_material = 0x7f08004f;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f080050;

  public static final int abc_spinner_textfield_background_material = 0x7f080051;

  public static final int abc_switch_thumb_material = 0x7f080052;

  public static final int abc_switch_track_mtrl_alpha = 0x7f080053;

  public static final int abc_tab_indicator_material = 0x7f080054;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080055;

  public static final int abc_text_cursor_material = 0x7f080056;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080057;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f080058;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080059;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f08005a;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f08005b;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f08005c;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f08005d;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f08005e;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005f;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080060;

  public static final int abc_textfield_search_material = 0x7f080061;

  /**
   * Last field with the abc_ prefix, at entry 0x62 (98). Prefixes are only part of the names. The
   * numbering does not separate one group from the next, so ac follows directly at 0x63.
   */
  public static final int abc_vector_test = 0x7f080062;

  /**
   * A base name and its _selected variant are adjacent when no other name sorts between them. Here
   * ac is 0x7f080063 and ac_selected is 0x7f080064. Adjacency depends on the set of names present
   * and is not a rule of the class.
   */
  public static final int ac = 0x7f080063;

  public static final int ac_selected = 0x7f080064;

  public static final int amu_bubble_mask = 0x7f080065;

  public static final int amu_bubble_shadow = 0x7f080066;

  public static final int arrow_108714 = 0x7f080067;

  public static final int asset_7_8 = 0x7f080068;

  public static final int auto_ricksahw = 0x7f080069;

  public static final int avd_hide_password = 0x7f08006a;

  public static final int avd_show_password = 0x7f08006b;

  /**
   * background_tab (0x6c) and the tab_background names (0x42c to 0x42e) are more than 900 entries
   * apart, because sorting compares from the first character. Names built from the same words in a
   * different order land in unrelated parts of the range.
   */
  public static final int background_tab = 0x7f08006c;

  /**
   * The three onboarding banners take the consecutive entries 0x6d, 0x6e and 0x6f, which are
   * 2131230829 to 2131230831 in decimal. Mapping page index 0, 1, 2 onto them through an int array
   * of the three fields keeps the page order separate from the sort order. Computing 0x7f08006d
   * plus the index gives the same result only while the names keep their current order.
   */
  public static final int banner_onboarding_1 = 0x7f08006d;

  public static final int banner_onboarding_2 = 0x7f08006e;

  public static final int banner_onboarding_3 = 0x7f08006f;

  public static final int banner_whatsapp_autoreply = 0x7f080070;

  public static final int baseline_call_failed_outgoing_24_px = 0x7f080071;

  public static final int baseline_call_outgoing_24_px = 0x7f080072;

  public static final int baseline_keyboard_arrow_down_24_px = 0x7f080073;

  public static final int baseline_keyboard_arrow_up_24_px = 0x7f080074;

  public static final int baseline_search_24_px_1 = 0x7f080075;

  /**
   * Start of the bg_ names, at entry 0x76 (118). None of the values in this class is 0, and all
   * share the top byte 0x7f, so each is a positive int. A caller can therefore use 0 as its own
   * "no drawable chosen" marker without clashing with any field here.
   */
  public static final int bg_accent_circle = 0x7f080076;

  public static final int bg_accent_semitransparent_circle = 0x7f080077;

  public static final int bg_black_circle = 0x7f080078;

  public static final int bg_black_rectangular_outline = 0x7f080079;

  public static final int bg_black_stroke_16dp = 0x7f08007a;

  public static final int bg_blue_gradient_reverse = 0x7f08007b;

  public static final int bg_blue_outline = 0x7f08007c;

  public static final int bg_blue_outline_10dp = 0x7f08007d;

  public static final int bg_blue_outline_2dp = 0x7f08007e;

  public static final int bg_blue_round_edge_outline = 0x7f08007f;

  public static final int bg_blue_rounded = 0x7f080080;

  public static final int bg_border_gold = 0x7f080081;

  /**
   * These four fields show how state and side interleave. disabled_left is 0x82, disabled_right
   * 0x83, enabled_left 0x84 and enabled_right 0x85. The disabled and enabled forms of the same
   * side differ by 2, because both disabled names sort before either enabled name. Switching state
   * on one side means choosing between two named fields.
   */
  public static final int bg_button_disabled_left = 0x7f080082;

  public static final int bg_button_disabled_right = 0x7f080083;

  public static final int bg_button_enabled_left = 0x7f080084;

  public static final int bg_button_enabled_right = 0x7f080085;

  public static final int bg_buttons_primary = 0x7f080086;

  public static final int bg_cardview_off_white = 0x7f080087;

  public static final int bg_catalog_foreground = 0x7f080088;

  public static final int bg_chat = 0x7f080089;

  /**
   * bg_chat_rectangle (0x8a) is followed by bg_chat_rectangle_right (0x8b). A longer name that
   * begins with a shorter one always sorts directly after it, unless another such extension sorts
   * earlier.
   */
  public static final int bg_chat_rectangle = 0x7f08008a;

  public static final int bg_chat_rectangle_right = 0x7f08008b;

  public static final int bg_chathead_icon = 0x7f08008c;

  public static final int bg_checkbox_selector = 0x7f08008d;

  public static final int bg_choose_language = 0x7f08008e;

  public static final int bg_color_primary_right = 0x7f08008f;

  public static final int bg_common_color = 0x7f080090;

  public static final int bg_dark = 0x7f080091;

  public static final int bg_dark_grey_circle = 0x7f080092;

  public static final int bg_darkblue_top_corner = 0x7f080093;

  public static final int bg_drop_shadow_circle = 0x7f080094;

  public static final int bg_edit_text = 0x7f080095;

  public static final int bg_edittext_max_sms = 0x7f080096;

  public static final int bg_edittext_underline = 0x7f080097;

  public static final int bg_error_circle = 0x7f080098;

  public static final int bg_error_stroke = 0x7f080099;

  public static final int bg_fab = 0x7f08009a;

  public static final int bg_festival = 0x7f08009b;

  public static final int bg_google_gradient = 0x7f08009c;

  public static final int bg_google_gradient_inner = 0x7f08009d;

  public static final int bg_google_share = 0x7f08009e;

  public static final int bg_gradient_camera_icon = 0x7f08009f;

  public static final int bg_green_chat = 0x7f0800a0;

  public static final int bg_green_circle = 0x7f0800a1;

  public static final int bg_grey_border_blue = 0x7f0800a2;

  public static final int bg_grey_circle = 0x7f0800a3;

  /**
   * Both stroke variants extend bg_grey_circle (0xa3) and follow it at 0xa4 and 0xa5, with
   * _with_primary_stroke before _with_secondary_stroke because 'p' sorts before 's'.
   */
  public static final int bg_grey_circle_with_primary_stroke = 0x7f0800a4;

  public static final int bg_grey_circle_with_secondary_stroke = 0x7f0800a5;

  public static final int bg_grey_round = 0x7f0800a6;

  public static final int bg_inactive_page_circle = 0x7f0800a7;

  public static final int bg_light_blue_circle = 0x7f0800a8;

  public static final int bg_location_foreground = 0x7f0800a9;

  public static final int bg_more_calls = 0x7f0800aa;

  public static final int bg_neon_blue = 0x7f0800ab;

  public static final int bg_offer_template_3 = 0x7f0800ac;

  public static final int bg_old_paper_texture = 0x7f0800ad;

  public static final int bg_orange_circle = 0x7f0800ae;

  public static final int bg_pale_grey = 0x7f0800af;

  public static final int bg_pattern = 0x7f0800b0;

  public static final int bg_payment_foreground = 0x7f0800b1;

  public static final int bg_phone_number = 0x7f0800b2;

  public static final int bg_placeholder = 0x7f0800b3;

  public static final int bg_poster_outline = 0x7f0800b4;

  public static final int bg_primary_blue_circle = 0x7f0800b5;

  /**
   * bg_primary_blue_semitransparent (0xb6) comes before bg_primary_blue_semitransparent_circle
   * (0xb7), while bg_primary_blue_circle (0xb5) precedes both. The ID order reflects
   * character-by-character comparison of the full names, not a grouping by shape.
   */
  public static final int bg_primary_blue_semitransparent = 0x7f0800b6;

  public static final int bg_primary_blue_semitransparent_circle = 0x7f0800b7;

  public static final int bg_primary_circle = 0x7f0800b8;

  public static final int bg_primary_corner = 0x7f0800b9;

  public static final int bg_primary_cornered_border = 0x7f0800ba;

  public static final int bg_primary_dialog = 0x7f0800bb;

  public static final int bg_primary_share_stroke = 0x7f0800bc;

  public static final int bg_primary_share_stroke_corner = 0x7f0800bd;

  /**
   * bg_primary_stroke and eleven longer names starting with it fill entries 0xbe to 0xc9. Their
   * suffixes interleave alphabetically: _4dp is at 0xbf and _8dp at 0xc1, with _4dp_with_common_bg
   * between them at 0xc0. Stroke width therefore cannot be turned into an ID by arithmetic, and
   * each width is reached through its own field.
   */
  public static final int bg_primary_stroke = 0x7f0800be;

  public static final int bg_primary_stroke_4dp = 0x7f0800bf;

  public static final int bg_primary_stroke_4dp_with_common_bg = 0x7f0800c0;

  public static final int bg_primary_stroke_8dp = 0x7f0800c1;

  public static final int bg_primary_stroke_black_background = 0x7f0800c2;

  public static final int bg_primary_stroke_left = 0x7f0800c3;

  public static final int bg_primary_stroke_purple_background = 0x7f0800c4;

  public static final int bg_primary_stroke_right = 0x7f0800c5;

  public static final int bg_primary_stroke_round = 0x7f0800c6;

  public static final int bg_primary_stroke_round_white = 0x7f0800c7;

  public static final int bg_primary_stroke_white_background = 0x7f0800c8;

  public static final int bg_primary_stroke_with_corner = 0x7f0800c9;

  /**
   * bg_primary_top_corner (0xca) and bg_primary_top_corner_32 (0xcb) are adjacent because the
   * digit suffix sorts right after the shorter name. A different radius added later under the same
   * stem would shift every entry that follows it.
   */
  public static final int bg_primary_top_corner = 0x7f0800ca;

  public static final int bg_primary_top_corner_32 = 0x7f0800cb;

  public static final int bg_primary_with_border_circle_white = 0x7f0800cc;

  public static final int bg_purpule_stroke = 0x7f0800cd;

  public static final int bg_red_circle = 0x7f0800ce;

  public static final int bg_red_outline = 0x7f0800cf;

  /**
   * The bg_round_box_ names run from 0xd0 to 0xda, eleven entries ordered by colour word first and
   * then by the rest of the suffix. The orange box (0xd9) sits after all the blue and brown ones.
   */
  public static final int bg_round_box_accent = 0x7f0800d0;

  public static final int bg_round_box_accent_2_corner = 0x7f0800d1;

  public static final int bg_round_box_blue = 0x7f0800d2;

  public static final int bg_round_box_blue_2 = 0x7f0800d3;

  public static final int bg_round_box_blue_4dp = 0x7f0800d4;

  public static final int bg_round_box_blue_large_radius = 0x7f0800d5;

  public static final int bg_round_box_blue_large_width = 0x7f0800d6;

  public static final int bg_round_box_brown_large_radius = 0x7f0800d7;

  public static final int bg_round_box_green_dotted = 0x7f0800d8;

  public static final int bg_round_box_orange_4dp = 0x7f0800d9;

  public static final int bg_round_box_white_stroke = 0x7f0800da;

  public static final int bg_salmon = 0x7f0800db;

  public static final int bg_sample_call = 0x7f0800dc;

  public static final int bg_secondary_circle = 0x7f0800dd;

  public static final int bg_secondary_circle_border = 0x7f0800de;

  public static final int bg_secondary_cornered_border = 0x7f0800df;

  public static final int bg_secondary_stroke = 0x7f0800e0;

  public static final int bg_secondary_stroke_4dp = 0x7f0800e1;

  public static final int bg_secondary_stroke_circle = 0x7f0800e2;

  public static final int bg_secondary_stroke_line = 0x7f0800e3;

  public static final int bg_secondary_stroke_line_5dp = 0x7f0800e4;

  public static final int bg_secondary_stroke_line_5dp_circle = 0x7f0800e5;

  public static final int bg_semi_translucent_white_circle = 0x7f0800e6;

  public static final int bg_semi_transparent_black_circle = 0x7f0800e7;

  public static final int bg_semi_transparent_black_corner = 0x7f0800e8;

  public static final int bg_semi_transparent_top_corner = 0x7f0800e9;

  /**
   * bg_sends_dialog_down is 0xea and bg_sends_dialog_up is 0xeb. The order comes from "down"
   * sorting before "up", not from any direction value.
   */
  public static final int bg_sends_dialog_down = 0x7f0800ea;

  public static final int bg_sends_dialog_up = 0x7f0800eb;

  /**
   * Digit suffixes sort before letter suffixes. bg_shadow_gradient (0xec) is followed by _2, _3
   * and _4 at 0xed to 0xef, and then by _camera, _corner, _folder and _light at 0xf0 to 0xf3.
   * Because the comparison is by characters, a name ending in _10 would sort between the
   * unsuffixed name and _2.
   */
  public static final int bg_shadow_gradient = 0x7f0800ec;

  public static final int bg_shadow_gradient_2 = 0x7f0800ed;

  public static final int bg_shadow_gradient_3 = 0x7f0800ee;

  public static final int bg_shadow_gradient_4 = 0x7f0800ef;

  public static final int bg_shadow_gradient_camera = 0x7f0800f0;

  public static final int bg_shadow_gradient_corner = 0x7f0800f1;

  public static final int bg_shadow_gradient_folder = 0x7f0800f2;

  public static final int bg_shadow_gradient_light = 0x7f0800f3;

  public static final int bg_share_image_content = 0x7f0800f4;

  public static final int bg_spacing_bottom_corner = 0x7f0800f5;

  public static final int bg_spacing_top_corner = 0x7f0800f6;

  public static final int bg_text_disabled = 0x7f0800f7;

  public static final int bg_text_offer_pattern = 0x7f0800f8;

  public static final int bg_transparent_circle = 0x7f0800f9;

  public static final int bg_transparent_gradient = 0x7f0800fa;

  public static final int bg_try_again = 0x7f0800fb;

  public static final int bg_white_border_blue = 0x7f0800fc;

  public static final int bg_white_border_blue_rounded = 0x7f0800fd;

  /**
   * bg_white_circle begins the bg_white_ names at 0xfe. The names continue past the 0xff boundary
   * into 0x100 and 0x101 without any break, since the entry index is a 16-bit field and not a
   * single byte.
   */
  public static final int bg_white_circle = 0x7f0800fe;

  public static final int bg_white_corner = 0x7f0800ff;

  public static final int bg_white_corner_2 = 0x7f080100;

  public static final int bg_white_corner_5 = 0x7f080101;

  public static final int bg_white_gradient = 0x7f080102;

  public static final int bg_white_outline = 0x7f080103;

  public static final int bg_white_top_corner = 0x7f080104;

  public static final int bg_white_top_corner_with_primary_stroke = 0x7f080105;

  public static final int bg_white_with_border_circle = 0x7f080106;

  public static final int bg_white_with_border_circle_accent = 0x7f080107;

  public static final int bg_white_with_border_circle_primary = 0x7f080108;

  public static final int bg_white_with_primary_stroke = 0x7f080109;

  public static final int bg_white_with_primary_stroke_4 = 0x7f08010a;

  public static final int blue_cursor = 0x7f08010b;

  public static final int boardconfirmdialog = 0x7f08010c;

  /**
   * The two static checkbox states alternate with the animated transitions between them:
   * checked_mtrl is 0x10d, checked_to_unchecked_mtrl_animation 0x10e, unchecked_mtrl 0x10f and
   * unchecked_to_checked_mtrl_animation 0x110. Each state is followed by the transition that
   * leaves it, purely because of name order.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f08010d;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08010e;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f08010f;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080110;

  /**
   * The radio fields follow the same pattern: off 0x111, off_to_on 0x112, on 0x113, on_to_off
   * 0x114. Code that pairs a state with its outgoing transition can rely on that pairing only
   * through the field names.
   */
  public static final int btn_radio_off_mtrl = 0x7f080111;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080112;

  public static final int btn_radio_on_mtrl = 0x7f080113;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080114;

  public static final int bubble = 0x7f080115;

  public static final int cameraview_focus_marker_fill = 0x7f080116;

  public static final int cameraview_focus_marker_outline = 0x7f080117;

  public static final int card_combo_send_options = 0x7f080118;

  public static final int chathead = 0x7f080119;

  public static final int circle = 0x7f08011a;

  public static final int circle_pbr = 0x7f08011b;

  public static final int circular_button = 0x7f08011c;

  public static final int circular_progress_bar = 0x7f08011d;

  public static final int circular_shadow_bg = 0x7f08011e;

  public static final int clap_banner_text = 0x7f08011f;

  public static final int clap_emoticon = 0x7f080120;

  public static final int com_facebook_auth_dialog_background = 0x7f080121;

  public static final int com_facebook_auth_dialog_cancel_background = 0x7f080122;

  public static final int com_facebook_auth_dialog_header_background = 0x7f080123;

  public static final int com_facebook_button_background = 0x7f080124;

  public static final int com_facebook_button_icon = 0x7f080125;

  public static final int com_facebook_button_like_background = 0x7f080126;

  public static final int com_facebook_button_like_icon_selected = 0x7f080127;

  public static final int com_facebook_button_send_background = 0x7f080128;

  public static final int com_facebook_button_send_icon_blue = 0x7f080129;

  public static final int com_facebook_button_send_icon_white = 0x7f08012a;

  public static final int com_facebook_close = 0x7f08012b;

  public static final int com_facebook_favicon_blue = 0x7f08012c;

  public static final int com_facebook_send_button_icon = 0x7f08012d;

  public static final int common_full_open_on_phone = 0x7f08012e;

  public static final int common_google_signin_btn_icon_dark = 0x7f08012f;

  public static final int common_google_signin_btn_icon_dark_focused = 0x7f080130;

  public static final int common_google_signin_btn_icon_dark_normal = 0x7f080131;

  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080132;

  public static final int common_google_signin_btn_icon_disabled = 0x7f080133;

  public static final int common_google_signin_btn_icon_light = 0x7f080134;

  public static final int common_google_signin_btn_icon_light_focused = 0x7f080135;

  public static final int common_google_signin_btn_icon_light_normal = 0x7f080136;

  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080137;

  public static final int common_google_signin_btn_text_dark = 0x7f080138;

  public static final int common_google_signin_btn_text_dark_focused = 0x7f080139;

  public static final int common_google_signin_btn_text_dark_normal = 0x7f08013a;

  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08013b;

  public static final int common_google_signin_btn_text_disabled = 0x7f08013c;

  public static final int common_google_signin_btn_text_light = 0x7f08013d;

  public static final int common_google_signin_btn_text_light_focused = 0x7f08013e;

  public static final int common_google_signin_btn_text_light_normal = 0x7f08013f;

  public static final int common_google_signin_btn_text_light_normal_background = 0x7f080140;

  public static final int contact_person_pic = 0x7f080141;

  public static final int cover_pic_bg = 0x7f080142;

  public static final int covid19 = 0x7f080143;

  /**
   * Flip, rotate-left and rotate-right take consecutive entries 0x144, 0x145 and 0x146. The two
   * rotation fields are not symmetric around any base value, so a direction flag has to choose
   * between two named constants.
   */
  public static final int crop_image_menu_flip = 0x7f080144;

  public static final int crop_image_menu_rotate_left = 0x7f080145;

  public static final int crop_image_menu_rotate_right = 0x7f080146;

  /**
   * The ct_ names run from ct_audio at 0x147 to ct_volume_on at 0x151. ct_selected_dot (0x14d) and
   * ct_unselected_dot (0x14e) are neighbours, so a page indicator that swaps between them swaps
   * between IDs that differ by one.
   */
  public static final int ct_audio = 0x7f080147;

  public static final int ct_close = 0x7f080148;

  public static final int ct_ic_arrow_back_white_24dp = 0x7f080149;

  public static final int ct_ic_fullscreen_expand = 0x7f08014a;

  public static final int ct_image = 0x7f08014b;

  public static final int ct_read_circle = 0x7f08014c;

  public static final int ct_selected_dot = 0x7f08014d;

  public static final int ct_unselected_dot = 0x7f08014e;

  public static final int ct_video_1 = 0x7f08014f;

  /**
   * ct_volume_off (0x150) comes before ct_volume_on (0x151) because "off" sorts before "on". The
   * same off/on order appears for other toggle pairs in this class.
   */
  public static final int ct_volume_off = 0x7f080150;

  public static final int ct_volume_on = 0x7f080151;

  public static final int cursor_drawable = 0x7f080152;

  public static final int customer_banner_text = 0x7f080153;

  public static final int design_bottom_navigation_item_background = 0x7f080154;

  public static final int design_fab_background = 0x7f080155;

  public static final int design_ic_visibility = 0x7f080156;

  public static final int design_ic_visibility_off = 0x7f080157;

  public static final int design_password_eye = 0x7f080158;

  public static final int design_snackbar_background = 0x7f080159;

  /**
   * The dialog_bg family fills 0x15a to 0x15e. The plain name comes first, then _grey, then three
   * _white variants, with _white before _white_10dp before _white_with_boarder.
   */
  public static final int dialog_bg = 0x7f08015a;

  public static final int dialog_bg_grey = 0x7f08015b;

  public static final int dialog_bg_white = 0x7f08015c;

  public static final int dialog_bg_white_10dp = 0x7f08015d;

  public static final int dialog_bg_white_with_boarder = 0x7f08015e;

  public static final int down_hand_image = 0x7f08015f;

  public static final int download_icon = 0x7f080160;

  public static final int drawable_progressbar = 0x7f080161;

  public static final int dropshadow = 0x7f080162;

  public static final int edit_84754 = 0x7f080163;

  public static final int email = 0x7f080164;

  public static final int email_selected = 0x7f080165;

  public static final int empty_text_select_handle = 0x7f080166;

  public static final int error_page_bg = 0x7f080167;

  /**
   * The exo_ names form three families that share action words. exo_controls_ fills 0x168 to
   * 0x174, exo_icon_ fills 0x176 to 0x17d, and exo_notification_ fills 0x17e to 0x185. The same
   * action has a different ID in each family: exo_controls_play is 0x16d, exo_icon_play 0x179 and
   * exo_notification_play 0x181. Mapping a playback action to an icon means naming the field for
   * the family in use.
   */
  public static final int exo_controls_fastforward = 0x7f080168;

  public static final int exo_controls_fullscreen_enter = 0x7f080169;

  public static final int exo_controls_fullscreen_exit = 0x7f08016a;

  public static final int exo_controls_next = 0x7f08016b;

  public static final int exo_controls_pause = 0x7f08016c;

  public static final int exo_controls_play = 0x7f08016d;

  public static final int exo_controls_previous = 0x7f08016e;

  public static final int exo_controls_repeat_all = 0x7f08016f;

  public static final int exo_controls_repeat_off = 0x7f080170;

  public static final int exo_controls_repeat_one = 0x7f080171;

  public static final int exo_controls_rewind = 0x7f080172;

  public static final int exo_controls_shuffle_off = 0x7f080173;

  public static final int exo_controls_shuffle_on = 0x7f080174;

  /**
   * exo_edit_mode_logo (0x175) sorts between the controls and icon families, so the exo_ names are
   * not one unbroken run of action icons.
   */
  public static final int exo_edit_mode_logo = 0x7f080175;

  public static final int exo_icon_fastforward = 0x7f080176;

  public static final int exo_icon_next = 0x7f080177;

  public static final int exo_icon_pause = 0x7f080178;

  public static final int exo_icon_play = 0x7f080179;

  public static final int exo_icon_previous = 0x7f08017a;

  public static final int exo_icon_rewind = 0x7f08017b;

  public static final int exo_icon_stop = 0x7f08017c;

  public static final int exo_icon_vr = 0x7f08017d;

  public static final int exo_notification_fastforward = 0x7f08017e;

  public static final int exo_notification_next = 0x7f08017f;

  public static final int exo_notification_pause = 0x7f080180;

  public static final int exo_notification_play = 0x7f080181;

  public static final int exo_notification_previous = 0x7f080182;

  public static final int exo_notification_rewind = 0x7f080183;

  public static final int exo_notification_small_icon = 0x7f080184;

  public static final int exo_notification_stop = 0x7f080185;

  public static final int eye = 0x7f080186;

  public static final int facebook = 0x7f080187;

  public static final int facebook_selected = 0x7f080188;

  public static final int faq_112070 = 0x7f080189;

  public static final int googleg_disabled_color_18 = 0x7f08018a;

  public static final int googleg_standard_color_18 = 0x7f08018b;

  public static final int gradient_bg = 0x7f08018c;

  /**
   * The group_ names that follow are ordered as strings, not as numbers. group_108534 (0x18d)
   * comes before group_11096 (0x18e), even though 108534 is the larger number, because the third
   * characters compare '0' before '1'.
   */
  public static final int group_108534 = 0x7f08018d;

  public static final int group_11096 = 0x7f08018e;

  public static final int group_111988 = 0x7f08018f;

  public static final int group_111989 = 0x7f080190;

  public static final int group_112657 = 0x7f080191;

  public static final int group_12129 = 0x7f080192;

  public static final int group_13381 = 0x7f080193;

  public static final int group_19899 = 0x7f080194;

  public static final int group_19901 = 0x7f080195;

  public static final int group_30901 = 0x7f080196;

  public static final int group_30903 = 0x7f080197;

  public static final int group_30904 = 0x7f080198;

  public static final int group_30905 = 0x7f080199;

  public static final int group_30908 = 0x7f08019a;

  public static final int group_30912 = 0x7f08019b;

  public static final int group_30914 = 0x7f08019c;

  public static final int group_30917 = 0x7f08019d;

  public static final int group_30919 = 0x7f08019e;

  public static final int group_30922 = 0x7f08019f;

  public static final int group_30925 = 0x7f0801a0;

  public static final int group_30926 = 0x7f0801a1;

  public static final int group_30927 = 0x7f0801a2;

  public static final int group_30928 = 0x7f0801a3;

  public static final int group_30936 = 0x7f0801a4;

  public static final int group_30938 = 0x7f0801a5;

  public static final int group_30939 = 0x7f0801a6;

  public static final int group_30968 = 0x7f0801a7;

  public static final int group_31013 = 0x7f0801a8;

  public static final int group_31018 = 0x7f0801a9;

  public static final int group_31019 = 0x7f0801aa;

  public static final int group_31021 = 0x7f0801ab;

  public static final int group_31022 = 0x7f0801ac;

  public static final int group_31102 = 0x7f0801ad;

  public static final int group_31164 = 0x7f0801ae;

  public static final int group_36950 = 0x7f0801af;

  public static final int group_57129 = 0x7f0801b0;

  public static final int group_63741 = 0x7f0801b1;

  public static final int group_70229 = 0x7f0801b2;

  public static final int group_84788 = 0x7f0801b3;

  public static final int group_85076 = 0x7f0801b4;

  public static final int group_85083 = 0x7f0801b5;

  public static final int group_86819 = 0x7f0801b6;

  public static final int group_86829 = 0x7f0801b7;

  public static final int group_86873 = 0x7f0801b8;

  public static final int group_90436 = 0x7f0801b9;

  public static final int group_90438 = 0x7f0801ba;

  public static final int group_91998 = 0x7f0801bb;

  public static final int group_92003 = 0x7f0801bc;

  public static final int group_92006 = 0x7f0801bd;

  /**
   * Here the string order is visible against the number order. group_92006 is 0x1bd and group_9428
   * is 0x1be, because the second characters compare '2' before '4'. group_98761 follows at 0x1bf.
   */
  public static final int group_9428 = 0x7f0801be;

  public static final int group_98761 = 0x7f0801bf;

  public static final int group_98762 = 0x7f0801c0;

  /**
   * Every group_selected_N field is exactly 43 above group_N for the same N. For example,
   * group_30901 is 0x196 and group_selected_30901 is 0x1c1, and 0x1c1 minus 0x196 is 43. The gap
   * is 23 plain names with a selected twin plus 20 plain names without one. Any new group_ name
   * that sorts between them changes that offset, so the pairs are reached through their own
   * fields.
   */
  public static final int group_selected_30901 = 0x7f0801c1;

  public static final int group_selected_30903 = 0x7f0801c2;

  public static final int group_selected_30904 = 0x7f0801c3;

  public static final int group_selected_30905 = 0x7f0801c4;

  public static final int group_selected_30908 = 0x7f0801c5;

  public static final int group_selected_30912 = 0x7f0801c6;

  public static final int group_selected_30914 = 0x7f0801c7;

  public static final int group_selected_30917 = 0x7f0801c8;

  public static final int group_selected_30919 = 0x7f0801c9;

  public static final int group_selected_30922 = 0x7f0801ca;

  public static final int group_selected_30925 = 0x7f0801cb;

  public static final int group_selected_30926 = 0x7f0801cc;

  public static final int group_selected_30927 = 0x7f0801cd;

  public static final int group_selected_30928 = 0x7f0801ce;

  public static final int group_selected_30936 = 0x7f0801cf;

  public static final int group_selected_30938 = 0x7f0801d0;

  public static final int group_selected_30939 = 0x7f0801d1;

  public static final int group_selected_30968 = 0x7f0801d2;

  public static final int group_selected_31013 = 0x7f0801d3;

  public static final int group_selected_31018 = 0x7f0801d4;

  public static final int group_selected_31019 = 0x7f0801d5;

  public static final int group_selected_31021 = 0x7f0801d6;

  public static final int group_selected_31022 = 0x7f0801d7;

  public static final int handle = 0x7f0801d8;

  public static final int help = 0x7f0801d9;

  /**
   * Start of the ic_ names at 0x1da (474). They run to ic_white_share_large at 0x38d (909), 436
   * consecutive entries in all, the largest prefix group here.
   */
  public static final int ic_account_circle_24_px = 0x7f0801da;

  public static final int ic_account_grey600_24dp = 0x7f0801db;

  public static final int ic_add_accent = 0x7f0801dc;

  public static final int ic_add_business_24_px = 0x7f0801dd;

  public static final int ic_add_new = 0x7f0801de;

  public static final int ic_add_primary = 0x7f0801df;

  public static final int ic_add_primary_fill = 0x7f0801e0;

  /**
   * ic_add_profile_photos_banner (0x1e1) is followed by six suffixed variants at 0x1e2 to 0x1e7 in
   * alphabetical order of suffix. Any lookup from a category string to one of these banners needs
   * an explicit table of fields.
   */
  public static final int ic_add_profile_photos_banner = 0x7f0801e1;

  public static final int ic_add_profile_photos_banner_fnb = 0x7f0801e2;

  public static final int ic_add_profile_photos_banner_heathcare = 0x7f0801e3;

  public static final int ic_add_profile_photos_banner_hotel = 0x7f0801e4;

  public static final int ic_add_profile_photos_banner_individual = 0x7f0801e5;

  public static final int ic_add_profile_photos_banner_others = 0x7f0801e6;

  public static final int ic_add_profile_photos_banner_retail = 0x7f0801e7;

  public static final int ic_add_white = 0x7f0801e8;

  public static final int ic_add_white_fill = 0x7f0801e9;

  public static final int ic_admin_rights_primary = 0x7f0801ea;

  public static final int ic_all_contacts = 0x7f0801eb;

  public static final int ic_alphabetic_az = 0x7f0801ec;

  public static final int ic_amazon_disabled = 0x7f0801ed;

  public static final int ic_amazon_selected = 0x7f0801ee;

  public static final int ic_anant_corner = 0x7f0801ef;

  public static final int ic_anant_illustration = 0x7f0801f0;

  public static final int ic_anant_illustration_grey = 0x7f0801f1;

  public static final int ic_android = 0x7f0801f2;

  public static final int ic_ar_banner_1 = 0x7f0801f3;

  public static final int ic_ar_banner_2 = 0x7f0801f4;

  public static final int ic_arc_arrow_1 = 0x7f0801f5;

  public static final int ic_arc_arrow_2 = 0x7f0801f6;

  public static final int ic_arc_arrow_3 = 0x7f0801f7;

  public static final int ic_arc_arrow_white = 0x7f0801f8;

  public static final int ic_arrow_curve = 0x7f0801f9;

  public static final int ic_arrow_grey = 0x7f0801fa;

  public static final int ic_arrow_up_green = 0x7f0801fb;

  public static final int ic_audio_pause = 0x7f0801fc;

  public static final int ic_audio_play = 0x7f0801fd;

  public static final int ic_auto_reply_help_illustration = 0x7f0801fe;

  public static final int ic_back_grey = 0x7f0801ff;

  public static final int ic_back_white = 0x7f080200;

  public static final int ic_balloon_greetings = 0x7f080201;

  /**
   * The ic_banner_ names fill 0x202 to 0x213, eighteen entries. The four congratulations banners
   * sit at 0x204 to 0x207, with the unsuffixed name first and then _2, _3, _4.
   */
  public static final int ic_banner_anniversary = 0x7f080202;

  public static final int ic_banner_birthday = 0x7f080203;

  public static final int ic_banner_congratulations = 0x7f080204;

  public static final int ic_banner_congratulations_2 = 0x7f080205;

  public static final int ic_banner_congratulations_3 = 0x7f080206;

  public static final int ic_banner_congratulations_4 = 0x7f080207;

  public static final int ic_banner_famous_for = 0x7f080208;

  public static final int ic_banner_greetings = 0x7f080209;

  public static final int ic_banner_offerings = 0x7f08020a;

  public static final int ic_banner_outlet = 0x7f08020b;

  public static final int ic_banner_owner_name = 0x7f08020c;

  public static final int ic_banner_product_services = 0x7f08020d;

  public static final int ic_banner_scooter_sharing = 0x7f08020e;

  public static final int ic_banner_scooter_sharing_location = 0x7f08020f;

  public static final int ic_banner_share_location = 0x7f080210;

  public static final int ic_banner_start_sharing_1 = 0x7f080211;

  public static final int ic_banner_sub_category = 0x7f080212;

  public static final int ic_banner_thank_you = 0x7f080213;

  public static final int ic_bar_chart_24px = 0x7f080214;

  public static final int ic_bar_report = 0x7f080215;

  public static final int ic_best_seller = 0x7f080216;

  public static final int ic_bg_stack = 0x7f080217;

  public static final int ic_bg_stack_2 = 0x7f080218;

  public static final int ic_bill_primary = 0x7f080219;

  public static final int ic_blue_check = 0x7f08021a;

  public static final int ic_blue_check_board = 0x7f08021b;

  public static final int ic_blue_stroke_check = 0x7f08021c;

  public static final int ic_booked = 0x7f08021d;

  public static final int ic_brochure_primary = 0x7f08021e;

  public static final int ic_brochure_white = 0x7f08021f;

  public static final int ic_bulb = 0x7f080220;

  public static final int ic_business_short = 0x7f080221;

  /**
   * The ic_call_ family spans 0x222 to 0x22f, fourteen entries. Size tags in the names such as
   * _14_px and _24px take part in the sorting like any other characters, so icons of one size are
   * not grouped together.
   */
  public static final int ic_call_accept_24px = 0x7f080222;

  public static final int ic_call_black = 0x7f080223;

  public static final int ic_call_declined_14_px = 0x7f080224;

  public static final int ic_call_end_24px = 0x7f080225;

  public static final int ic_call_grey = 0x7f080226;

  public static final int ic_call_missed_14_px = 0x7f080227;

  public static final int ic_call_notifications_count = 0x7f080228;

  public static final int ic_call_primary = 0x7f080229;

  public static final int ic_call_primary_fill = 0x7f08022a;

  public static final int ic_call_primary_hollow = 0x7f08022b;

  public static final int ic_call_received_14_px = 0x7f08022c;

  public static final int ic_call_user_avatar = 0x7f08022d;

  public static final int ic_call_white = 0x7f08022e;

  public static final int ic_call_white_outline = 0x7f08022f;

  public static final int ic_calling_banner = 0x7f080230;

  public static final int ic_camera_alt_24_px = 0x7f080231;

  public static final int ic_camera_round = 0x7f080232;

  public static final int ic_cancel_dark = 0x7f080233;

  public static final int ic_card_home = 0x7f080234;

  public static final int ic_card_location = 0x7f080235;

  public static final int ic_card_offer = 0x7f080236;

  public static final int ic_card_payment = 0x7f080237;

  public static final int ic_card_product = 0x7f080238;

  public static final int ic_card_yellow = 0x7f080239;

  public static final int ic_cards_colored = 0x7f08023a;

  public static final int ic_cards_dark = 0x7f08023b;

  public static final int ic_catalogue = 0x7f08023c;

  public static final int ic_catalogue_tile = 0x7f08023d;

  public static final int ic_category_banner = 0x7f08023e;

  /**
   * The ic_chat_ names take eight consecutive entries from 0x23f to 0x246, ordered only by the
   * word after ic_chat_.
   */
  public static final int ic_chat_catalaog = 0x7f08023f;

  public static final int ic_chat_claps = 0x7f080240;

  public static final int ic_chat_linq_added = 0x7f080241;

  public static final int ic_chat_location = 0x7f080242;

  public static final int ic_chat_order_product = 0x7f080243;

  public static final int ic_chat_payment = 0x7f080244;

  public static final int ic_chat_product_enquiry = 0x7f080245;

  public static final int ic_chat_review = 0x7f080246;

  public static final int ic_check_black_24dp = 0x7f080247;

  public static final int ic_check_box = 0x7f080248;

  public static final int ic_check_gredient = 0x7f080249;

  public static final int ic_check_round_accent = 0x7f08024a;

  public static final int ic_check_white = 0x7f08024b;

  public static final int ic_check_white_24dp = 0x7f08024c;

  public static final int ic_check_zig_zag = 0x7f08024d;

  public static final int ic_clear_search = 0x7f08024e;

  public static final int ic_clock_16_green = 0x7f08024f;

  /**
   * Eight ic_close_ variants run from 0x250 to 0x257. _grey, _grey_2 and _grey_light come first,
   * and _white and _white_2 come last.
   */
  public static final int ic_close_grey = 0x7f080250;

  public static final int ic_close_grey_2 = 0x7f080251;

  public static final int ic_close_grey_light = 0x7f080252;

  public static final int ic_close_primary = 0x7f080253;

  public static final int ic_close_primary_text = 0x7f080254;

  public static final int ic_close_red_cross = 0x7f080255;

  public static final int ic_close_white = 0x7f080256;

  public static final int ic_close_white_2 = 0x7f080257;

  public static final int ic_clouds = 0x7f080258;

  public static final int ic_clouds_new = 0x7f080259;

  public static final int ic_contact_phone_24_px = 0x7f08025a;

  public static final int ic_contacts = 0x7f08025b;

  public static final int ic_cover_pic_grey = 0x7f08025c;

  public static final int ic_crop_rotate = 0x7f08025d;

  public static final int ic_current_location = 0x7f08025e;

  public static final int ic_current_location_1 = 0x7f08025f;

  public static final int ic_current_location_yellow = 0x7f080260;

  public static final int ic_customer = 0x7f080261;

  public static final int ic_default_thumb = 0x7f080262;

  public static final int ic_delete_24px = 0x7f080263;

  public static final int ic_delete_forever = 0x7f080264;

  public static final int ic_delete_grey = 0x7f080265;

  public static final int ic_delete_outline = 0x7f080266;

  public static final int ic_dialpad_24px_white = 0x7f080267;

  public static final int ic_do_big = 0x7f080268;

  public static final int ic_done_green_check = 0x7f080269;

  public static final int ic_down_arrow_fill = 0x7f08026a;

  public static final int ic_download_grey = 0x7f08026b;

  public static final int ic_download_primary = 0x7f08026c;

  public static final int ic_dream_big = 0x7f08026d;

  public static final int ic_edit_black = 0x7f08026e;

  public static final int ic_edit_primary = 0x7f08026f;

  public static final int ic_edit_primary_24_grey = 0x7f080270;

  public static final int ic_edit_primary_24_primary = 0x7f080271;

  public static final int ic_edit_primary_24_white = 0x7f080272;

  public static final int ic_email_grey = 0x7f080273;

  public static final int ic_enable_smart_reply = 0x7f080274;

  public static final int ic_excel = 0x7f080275;

  public static final int ic_expand_less_black_24dp = 0x7f080276;

  public static final int ic_failure_face = 0x7f080277;

  public static final int ic_favorite = 0x7f080278;

  public static final int ic_female = 0x7f080279;

  public static final int ic_file_copy = 0x7f08027a;

  public static final int ic_file_copy_primary = 0x7f08027b;

  public static final int ic_file_upload_black_24dp = 0x7f08027c;

  public static final int ic_filter_alt_24_px = 0x7f08027d;

  public static final int ic_filter_high_low = 0x7f08027e;

  public static final int ic_filter_outline = 0x7f08027f;

  /**
   * The flash fields interleave plain and _black_24dp forms: auto_black_24dp 0x280, off 0x281,
   * off_black_24dp 0x282, on 0x283, on_black_24dp 0x284. A flash-mode cycle through auto, off and
   * on cannot step through the IDs by a fixed amount. Each mode is reached through the field of
   * the wanted style.
   */
  public static final int ic_flash_auto_black_24dp = 0x7f080280;

  public static final int ic_flash_off = 0x7f080281;

  public static final int ic_flash_off_black_24dp = 0x7f080282;

  public static final int ic_flash_on = 0x7f080283;

  public static final int ic_flash_on_black_24dp = 0x7f080284;

  public static final int ic_flip_camera = 0x7f080285;

  public static final int ic_flipkart_disabled = 0x7f080286;

  public static final int ic_flipkart_selected = 0x7f080287;

  public static final int ic_fnb_illustration = 0x7f080288;

  public static final int ic_fnb_illustration_grey = 0x7f080289;

  public static final int ic_footsteps_one_filled = 0x7f08028a;

  public static final int ic_footsteps_one_filled_75px = 0x7f08028b;

  public static final int ic_footsteps_zero_filled = 0x7f08028c;

  public static final int ic_free_icon = 0x7f08028d;

  public static final int ic_g_pay = 0x7f08028e;

  public static final int ic_gallery_collection = 0x7f08028f;

  public static final int ic_gallery_primary = 0x7f080290;

  public static final int ic_get_now_en = 0x7f080291;

  public static final int ic_get_now_hi = 0x7f080292;

  public static final int ic_get_order_online = 0x7f080293;

  public static final int ic_go_arrow_white = 0x7f080294;

  public static final int ic_go_button = 0x7f080295;

  public static final int ic_gold_coin = 0x7f080296;

  public static final int ic_google_logo = 0x7f080297;

  public static final int ic_green_circle = 0x7f080298;

  public static final int ic_grey_flag = 0x7f080299;

  /**
   * ic_group_114630, ic_group_127715, ic_group_35805, ic_group_36584 and ic_group_63744 take 0x29a
   * to 0x29e in string order. That is why 114630 comes before 35805.
   */
  public static final int ic_group_114630 = 0x7f08029a;

  public static final int ic_group_127715 = 0x7f08029b;

  public static final int ic_group_35805 = 0x7f08029c;

  public static final int ic_group_36584 = 0x7f08029d;

  public static final int ic_group_63744 = 0x7f08029e;

  /**
   * Most ic_group_ action icons have their _selected twin at ID plus one: bookmark 0x29f/0x2a0,
   * clap 0x2a1/0x2a2 and enquiry 0x2a3/0x2a4. ic_group_greeting (0x2a5) is followed directly by
   * ic_group_notification_reminder (0x2a6), so adding one to a base ID works only for the names
   * that actually have a twin.
   */
  public static final int ic_group_bookmark = 0x7f08029f;

  public static final int ic_group_bookmark_selected = 0x7f0802a0;

  public static final int ic_group_clap = 0x7f0802a1;

  public static final int ic_group_clap_selected = 0x7f0802a2;

  public static final int ic_group_enquiry = 0x7f0802a3;

  public static final int ic_group_enquiry_selected = 0x7f0802a4;

  public static final int ic_group_greeting = 0x7f0802a5;

  public static final int ic_group_notification_reminder = 0x7f0802a6;

  public static final int ic_group_notification_reminder_selected = 0x7f0802a7;

  public static final int ic_group_order = 0x7f0802a8;

  public static final int ic_group_order_selected = 0x7f0802a9;

  public static final int ic_group_poster = 0x7f0802aa;

  public static final int ic_group_qr = 0x7f0802ab;

  public static final int ic_group_review = 0x7f0802ac;

  public static final int ic_group_review_selected = 0x7f0802ad;

  public static final int ic_group_tips = 0x7f0802ae;

  public static final int ic_group_video = 0x7f0802af;

  public static final int ic_groups_24px_white = 0x7f0802b0;

  public static final int ic_happy_to_help = 0x7f0802b1;

  public static final int ic_healthcare_illustration = 0x7f0802b2;

  public static final int ic_healthcare_illustration_grey = 0x7f0802b3;

  public static final int ic_help_outline_24_px = 0x7f0802b4;

  public static final int ic_help_text = 0x7f0802b5;

  public static final int ic_help_video = 0x7f0802b6;

  public static final int ic_home_tile = 0x7f0802b7;

  public static final int ic_hotel_illustration = 0x7f0802b8;

  public static final int ic_hotel_illustration_grey = 0x7f0802b9;

  public static final int ic_image_sample = 0x7f0802ba;

  public static final int ic_individual_illustration = 0x7f0802bb;

  public static final int ic_individual_illustration_grey = 0x7f0802bc;

  public static final int ic_info_accent = 0x7f0802bd;

  public static final int ic_interested_in = 0x7f0802be;

  public static final int ic_line = 0x7f0802bf;

  public static final int ic_line_auto_reply = 0x7f0802c0;

  public static final int ic_linq_logo_text = 0x7f0802c1;

  public static final int ic_linq_photos = 0x7f0802c2;

  public static final int ic_linq_text = 0x7f0802c3;

  public static final int ic_location = 0x7f0802c4;

  public static final int ic_location_active = 0x7f0802c5;

  public static final int ic_location_details_banner = 0x7f0802c6;

  public static final int ic_location_stackview = 0x7f0802c7;

  public static final int ic_location_tile = 0x7f0802c8;

  public static final int ic_location_white_outline = 0x7f0802c9;

  public static final int ic_login_success = 0x7f0802ca;

  public static final int ic_login_success_animating = 0x7f0802cb;

  public static final int ic_logo = 0x7f0802cc;

  public static final int ic_logo_text_white = 0x7f0802cd;

  public static final int ic_logo_white_24 = 0x7f0802ce;

  public static final int ic_mail_outline = 0x7f0802cf;

  public static final int ic_mail_outline_24_px = 0x7f0802d0;

  public static final int ic_mail_outline_grey = 0x7f0802d1;

  public static final int ic_male = 0x7f0802d2;

  public static final int ic_map_saket = 0x7f0802d3;

  public static final int ic_mask_group_3302 = 0x7f0802d4;

  /**
   * ic_menu (0x2d5) and ic_menu_primary (0x2dc) are seven entries apart. The _primary twins of
   * community, magic_box and notification sit one above their bases (0x2d6/0x2d7, 0x2d8/0x2d9,
   * 0x2da/0x2db), and those three pairs sort between the plain menu name and its own primary form.
   */
  public static final int ic_menu = 0x7f0802d5;

  public static final int ic_menu_community = 0x7f0802d6;

  public static final int ic_menu_community_primary = 0x7f0802d7;

  public static final int ic_menu_magic_box = 0x7f0802d8;

  public static final int ic_menu_magic_box_primary = 0x7f0802d9;

  public static final int ic_menu_notification = 0x7f0802da;

  public static final int ic_menu_notification_primary = 0x7f0802db;

  public static final int ic_menu_primary = 0x7f0802dc;

  public static final int ic_menu_white = 0x7f0802dd;

  public static final int ic_message_app_blue = 0x7f0802de;

  public static final int ic_message_app_blue_outline = 0x7f0802df;

  public static final int ic_missed_call = 0x7f0802e0;

  public static final int ic_more_colored = 0x7f0802e1;

  public static final int ic_more_horiz_24_px = 0x7f0802e2;

  public static final int ic_more_horiz_24_white = 0x7f0802e3;

  public static final int ic_move_list_item = 0x7f0802e4;

  public static final int ic_mtrl_checked_circle = 0x7f0802e5;

  public static final int ic_mtrl_chip_checked_black = 0x7f0802e6;

  public static final int ic_mtrl_chip_checked_circle = 0x7f0802e7;

  public static final int ic_mtrl_chip_close_circle = 0x7f0802e8;

  public static final int ic_must_try = 0x7f0802e9;

  public static final int ic_myntra_disabled = 0x7f0802ea;

  public static final int ic_myntra_selected = 0x7f0802eb;

  public static final int ic_namaste = 0x7f0802ec;

  public static final int ic_new_arrival_tag = 0x7f0802ed;

  public static final int ic_new_chat = 0x7f0802ee;

  public static final int ic_new_color = 0x7f0802ef;

  public static final int ic_new_tag = 0x7f0802f0;

  public static final int ic_no_1_badge = 0x7f0802f1;

  public static final int ic_note_24_px = 0x7f0802f2;

  public static final int ic_notifications_active_primary = 0x7f0802f3;

  public static final int ic_notifications_white_24dp = 0x7f0802f4;

  /**
   * The ic_offer_template_ names are 1 at 0x2f5, 2 at 0x2f6, 3 at 0x2f7, 3_shadow at 0x2f8 and 4
   * at 0x2f9. Template number n equals 0x7f0802f4 plus n for n from 1 to 3 but not for 4, because
   * the shadow variant sorts in between. Templates 4 to 6 also appear under offer_template_
   * without the ic_ prefix, at 0x3ed to 0x3ef.
   */
  public static final int ic_offer_template_1 = 0x7f0802f5;

  public static final int ic_offer_template_2 = 0x7f0802f6;

  public static final int ic_offer_template_3 = 0x7f0802f7;

  public static final int ic_offer_template_3_shadow = 0x7f0802f8;

  public static final int ic_offer_template_4 = 0x7f0802f9;

  public static final int ic_offers_dark = 0x7f0802fa;

  public static final int ic_offers_primary = 0x7f0802fb;

  public static final int ic_oil_lamp = 0x7f0802fc;

  public static final int ic_onboarding_step_1 = 0x7f0802fd;

  public static final int ic_orange_flag = 0x7f0802fe;

  public static final int ic_orange_flag_large = 0x7f0802ff;

  public static final int ic_other_illustration = 0x7f080300;

  public static final int ic_other_illustration_grey = 0x7f080301;

  public static final int ic_other_place = 0x7f080302;

  public static final int ic_others_banner = 0x7f080303;

  public static final int ic_otp_banner = 0x7f080304;

  /**
   * The ic_outline_ names fill 0x305 to 0x319. The three refresh variants at 0x310, 0x311 and
   * 0x312 differ only in where the colour word sits in the name, so they do not sort together by
   * colour.
   */
  public static final int ic_outline_add_photo_alternate_24_px = 0x7f080305;

  public static final int ic_outline_arrow_drop_down_24_px = 0x7f080306;

  public static final int ic_outline_business = 0x7f080307;

  public static final int ic_outline_cancel_24_px = 0x7f080308;

  public static final int ic_outline_cancel_white_24_px = 0x7f080309;

  public static final int ic_outline_feedback_24_px = 0x7f08030a;

  public static final int ic_outline_info_24_px = 0x7f08030b;

  public static final int ic_outline_keyboard_arrow_down_24_px = 0x7f08030c;

  public static final int ic_outline_keyboard_arrow_right_24_px = 0x7f08030d;

  public static final int ic_outline_keyboard_arrow_up_24_px = 0x7f08030e;

  public static final int ic_outline_people_outline = 0x7f08030f;

  public static final int ic_outline_refresh_24_primary = 0x7f080310;

  public static final int ic_outline_refresh_24_white_px = 0x7f080311;

  public static final int ic_outline_refresh_primary_24_px = 0x7f080312;

  public static final int ic_outline_send_24_px = 0x7f080313;

  public static final int ic_outline_share_24_px = 0x7f080314;

  public static final int ic_outline_star_border_24_px = 0x7f080315;

  public static final int ic_outline_textsms_24_px = 0x7f080316;

  public static final int ic_outline_wb_incandescent = 0x7f080317;

  public static final int ic_outline_wb_incandescent_1 = 0x7f080318;

  public static final int ic_outline_wb_incandescent_24_px = 0x7f080319;

  public static final int ic_payment = 0x7f08031a;

  public static final int ic_payment_tile = 0x7f08031b;

  public static final int ic_paytm_colored = 0x7f08031c;

  public static final int ic_paytm_dark = 0x7f08031d;

  public static final int ic_paytm_logo = 0x7f08031e;

  public static final int ic_pdf = 0x7f08031f;

  public static final int ic_percentage = 0x7f080320;

  public static final int ic_performance_report_primary = 0x7f080321;

  public static final int ic_person_black_24dp = 0x7f080322;

  public static final int ic_person_outline_black_48dp = 0x7f080323;

  public static final int ic_phone_black_24dp = 0x7f080324;

  public static final int ic_phone_booth_banner = 0x7f080325;

  public static final int ic_phone_gallery = 0x7f080326;

  public static final int ic_phone_number_banner = 0x7f080327;

  public static final int ic_photo_camera = 0x7f080328;

  public static final int ic_photo_camera_icon = 0x7f080329;

  /**
   * The scratch card fields are spread across the range: pink at 0x32a, purple at 0x334, red at
   * 0x33c, the plain ic_scratch_card at 0x34b and its _disabled form at 0x34c. Only the plain and
   * disabled pair is adjacent.
   */
  public static final int ic_pink_scratch_card = 0x7f08032a;

  public static final int ic_placeholder = 0x7f08032b;

  public static final int ic_play_white = 0x7f08032c;

  public static final int ic_premium_star = 0x7f08032d;

  public static final int ic_primary_chat_outline = 0x7f08032e;

  public static final int ic_primary_right_arrow_short = 0x7f08032f;

  public static final int ic_products_stackview = 0x7f080330;

  public static final int ic_profile_grey = 0x7f080331;

  public static final int ic_profile_primary = 0x7f080332;

  public static final int ic_profile_stackview = 0x7f080333;

  public static final int ic_purple_scratch_card = 0x7f080334;

  public static final int ic_qr_code_primary = 0x7f080335;

  public static final int ic_qr_short = 0x7f080336;

  public static final int ic_question_mark = 0x7f080337;

  public static final int ic_recent_calls_primary = 0x7f080338;

  public static final int ic_recent_calls_white = 0x7f080339;

  public static final int ic_recently_sent = 0x7f08033a;

  public static final int ic_red_block = 0x7f08033b;

  public static final int ic_red_scratch_card = 0x7f08033c;

  public static final int ic_refer_friend_white = 0x7f08033d;

  public static final int ic_reply_24_px_2 = 0x7f08033e;

  public static final int ic_reports_short = 0x7f08033f;

  public static final int ic_reserved_2020 = 0x7f080340;

  public static final int ic_retail_illustration = 0x7f080341;

  public static final int ic_retail_illustration_grey = 0x7f080342;

  public static final int ic_reviews = 0x7f080343;

  public static final int ic_road = 0x7f080344;

  public static final int ic_round_check = 0x7f080345;

  public static final int ic_round_plus = 0x7f080346;

  public static final int ic_rupee_accent = 0x7f080347;

  public static final int ic_rupee_stackview = 0x7f080348;

  public static final int ic_sample_cover_pics = 0x7f080349;

  public static final int ic_sample_pics = 0x7f08034a;

  public static final int ic_scratch_card = 0x7f08034b;

  public static final int ic_scratch_card_disabled = 0x7f08034c;

  public static final int ic_search_24_px = 0x7f08034d;

  public static final int ic_search_black = 0x7f08034e;

  public static final int ic_search_grey = 0x7f08034f;

  public static final int ic_search_white = 0x7f080350;

  public static final int ic_select_existing = 0x7f080351;

  public static final int ic_send_shortcut = 0x7f080352;

  public static final int ic_sentiment_very_dissatisfied_24_px = 0x7f080353;

  public static final int ic_setting_gear_icon = 0x7f080354;

  public static final int ic_settings_grey = 0x7f080355;

  /**
   * The ic_share_ names take ten consecutive entries, 0x356 to 0x35f. The five ic_share_new_
   * variants at 0x358 to 0x35c sit between ic_share_large and ic_share_primary.
   */
  public static final int ic_share_circular = 0x7f080356;

  public static final int ic_share_large = 0x7f080357;

  public static final int ic_share_new_grey = 0x7f080358;

  public static final int ic_share_new_primary = 0x7f080359;

  public static final int ic_share_new_primary_ouline = 0x7f08035a;

  public static final int ic_share_new_white = 0x7f08035b;

  public static final int ic_share_new_white_filled = 0x7f08035c;

  public static final int ic_share_primary = 0x7f08035d;

  public static final int ic_share_short = 0x7f08035e;

  public static final int ic_share_short_black = 0x7f08035f;

  public static final int ic_shortcut_content = 0x7f080360;

  public static final int ic_smart_reply = 0x7f080361;

  public static final int ic_sort_primary = 0x7f080362;

  public static final int ic_splash_icon = 0x7f080363;

  public static final int ic_ssl_secure = 0x7f080364;

  public static final int ic_subscription_plan = 0x7f080365;

  public static final int ic_subscription_plan_white = 0x7f080366;

  public static final int ic_swapper_small = 0x7f080367;

  public static final int ic_thumbs_up = 0x7f080368;

  /**
   * The toggle button pair follows the off-before-on order: ic_toggle_off_btn is 0x369 and
   * ic_toggle_on_btn is 0x36a.
   */
  public static final int ic_toggle_off_btn = 0x7f080369;

  public static final int ic_toggle_on_btn = 0x7f08036a;

  public static final int ic_unfold_more_black_24dp = 0x7f08036b;

  public static final int ic_unknown_customer = 0x7f08036c;

  public static final int ic_unlock = 0x7f08036d;

  public static final int ic_upi_colored = 0x7f08036e;

  public static final int ic_upi_dark = 0x7f08036f;

  public static final int ic_upi_logo = 0x7f080370;

  public static final int ic_url_offer = 0x7f080371;

  public static final int ic_user = 0x7f080372;

  public static final int ic_user_3 = 0x7f080373;

  public static final int ic_user_accent = 0x7f080374;

  public static final int ic_user_customer = 0x7f080375;

  public static final int ic_user_interested = 0x7f080376;

  public static final int ic_user_primary = 0x7f080377;

  public static final int ic_verified = 0x7f080378;

  public static final int ic_videocam_black_24dp = 0x7f080379;

  public static final int ic_view_fill_primary = 0x7f08037a;

  public static final int ic_view_module_24_px = 0x7f08037b;

  public static final int ic_view_primary = 0x7f08037c;

  public static final int ic_view_primary_24_px = 0x7f08037d;

  public static final int ic_view_sample = 0x7f08037e;

  public static final int ic_warning = 0x7f08037f;

  public static final int ic_wel_done = 0x7f080380;

  public static final int ic_welcome_banner = 0x7f080381;

  public static final int ic_whats_app_disabled = 0x7f080382;

  public static final int ic_whats_app_green = 0x7f080383;

  public static final int ic_whats_app_selected = 0x7f080384;

  public static final int ic_whatsapp_white_outline = 0x7f080385;

  public static final int ic_white_check_2 = 0x7f080386;

  public static final int ic_white_clear = 0x7f080387;

  public static final int ic_white_cubes = 0x7f080388;

  public static final int ic_white_left_arrow = 0x7f080389;

  public static final int ic_white_logo_with_shadow = 0x7f08038a;

  public static final int ic_white_right_arrow = 0x7f08038b;

  public static final int ic_white_right_arrow_short = 0x7f08038c;

  public static final int ic_white_share_large = 0x7f08038d;

  /**
   * Ten icon_ names have an _active twin, and in each of the ten pairs the twin is exactly one
   * above its base as the names stand: basic_info 0x38e/0x38f, catalogue 0x391/0x392, facilities,
   * gallery, know_about_us, offers, order_via, other_links, payments, and social_media
   * 0x3a7/0x3a8. The other icon_ names, such as icon_brochure at 0x390, sit between these pairs.
   * Stepping by one from any icon_ ID may therefore land on an unrelated icon.
   */
  public static final int icon_basic_info = 0x7f08038e;

  public static final int icon_basic_info_active = 0x7f08038f;

  public static final int icon_brochure = 0x7f080390;

  public static final int icon_catalogue = 0x7f080391;

  public static final int icon_catalogue_active = 0x7f080392;

  public static final int icon_change_language = 0x7f080393;

  public static final int icon_counter = 0x7f080394;

  public static final int icon_delete_linq = 0x7f080395;

  public static final int icon_facilities = 0x7f080396;

  public static final int icon_facilities_active = 0x7f080397;

  public static final int icon_gallery = 0x7f080398;

  public static final int icon_gallery_active = 0x7f080399;

  public static final int icon_know_about_us = 0x7f08039a;

  public static final int icon_know_about_us_active = 0x7f08039b;

  public static final int icon_logout = 0x7f08039c;

  public static final int icon_offers = 0x7f08039d;

  public static final int icon_offers_active = 0x7f08039e;

  public static final int icon_order_via = 0x7f08039f;

  public static final int icon_order_via_active = 0x7f0803a0;

  public static final int icon_other_links = 0x7f0803a1;

  public static final int icon_other_links_active = 0x7f0803a2;

  public static final int icon_payments = 0x7f0803a3;

  public static final int icon_payments_active = 0x7f0803a4;

  public static final int icon_picture = 0x7f0803a5;

  public static final int icon_privacy_policy = 0x7f0803a6;

  public static final int icon_social_media = 0x7f0803a7;

  public static final int icon_social_media_active = 0x7f0803a8;

  /**
   * image_free_hand_circle (0x3a9) and its _2 variant (0x3aa) follow the same rule as the other
   * digit suffixes: the unsuffixed name first, then the numbered one.
   */
  public static final int image_free_hand_circle = 0x7f0803a9;

  public static final int image_free_hand_circle_2 = 0x7f0803aa;

  public static final int index_pointing_bottom = 0x7f0803ab;

  public static final int instagram = 0x7f0803ac;

  public static final int instagram_selected = 0x7f0803ad;

  public static final int iv_diva = 0x7f0803ae;

  public static final int linkedin = 0x7f0803af;

  public static final int linkedin_selected = 0x7f0803b0;

  public static final int linq_biz_logo = 0x7f0803b1;

  public static final int linq_logo = 0x7f0803b2;

  public static final int linq_page = 0x7f0803b3;

  public static final int location_mascot_smiling = 0x7f0803b4;

  public static final int lock = 0x7f0803b5;

  public static final int logo_biz = 0x7f0803b6;

  public static final int logo_make_in_india = 0x7f0803b7;

  public static final int logo_text = 0x7f0803b8;

  public static final int logo_text_white = 0x7f0803b9;

  public static final int logo_welcome = 0x7f0803ba;

  public static final int logo_welcome_black = 0x7f0803bb;

  public static final int mascot_expression = 0x7f0803bc;

  public static final int mascot_smiling_2 = 0x7f0803bd;

  public static final int mascot_smiling_left_tilted_head = 0x7f0803be;

  public static final int mascot_smiling_left_tilted_head_primary = 0x7f0803bf;

  /**
   * mask_group_849651 (0x3c6) sorts between mask_group_84965 (0x3c5) and mask_group_84982 (0x3c7).
   * It begins with all of 84965 and is only longer, so it follows that name directly even though
   * as a number it is about ten times larger.
   */
  public static final int mask_group_3160 = 0x7f0803c0;

  public static final int mask_group_84738 = 0x7f0803c1;

  public static final int mask_group_84739 = 0x7f0803c2;

  public static final int mask_group_84746 = 0x7f0803c3;

  public static final int mask_group_84747 = 0x7f0803c4;

  public static final int mask_group_84965 = 0x7f0803c5;

  public static final int mask_group_849651 = 0x7f0803c6;

  public static final int mask_group_84982 = 0x7f0803c7;

  public static final int mask_group_84993 = 0x7f0803c8;

  /**
   * The material_ic_ names run from 0x3c9 to 0x3cf. Left and right arrows sit at 0x3cc and 0x3cd,
   * and menu down and up at 0x3ce and 0x3cf, each pair in alphabetical order of the direction
   * word.
   */
  public static final int material_ic_calendar_black_24dp = 0x7f0803c9;

  public static final int material_ic_clear_black_24dp = 0x7f0803ca;

  public static final int material_ic_edit_black_24dp = 0x7f0803cb;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0803cc;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0803cd;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0803ce;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0803cf;

  /**
   * menu_ic_board (0x3d0) and menu_ic_more (0x3d3) each have a _primary form at ID plus one
   * (0x3d1, 0x3d4). The white catalogue icon at 0x3d2 sits between the two pairs.
   */
  public static final int menu_ic_board = 0x7f0803d0;

  public static final int menu_ic_board_primary = 0x7f0803d1;

  public static final int menu_ic_catalogue_white = 0x7f0803d2;

  public static final int menu_ic_more = 0x7f0803d3;

  public static final int menu_ic_more_primary = 0x7f0803d4;

  public static final int menu_ic_scan_white = 0x7f0803d5;

  public static final int menu_ic_settings_white = 0x7f0803d6;

  public static final int mtrl_dialog_background = 0x7f0803d7;

  public static final int mtrl_dropdown_arrow = 0x7f0803d8;

  public static final int mtrl_ic_arrow_drop_down = 0x7f0803d9;

  public static final int mtrl_ic_arrow_drop_up = 0x7f0803da;

  public static final int mtrl_ic_cancel = 0x7f0803db;

  public static final int mtrl_ic_error = 0x7f0803dc;

  public static final int mtrl_popupmenu_background = 0x7f0803dd;

  public static final int mtrl_popupmenu_background_dark = 0x7f0803de;

  public static final int mtrl_tabs_default_indicator = 0x7f0803df;

  public static final int navigation_empty_icon = 0x7f0803e0;

  /**
   * The notification_ background names take 0x3e1 to 0x3eb. The pressed forms of the low and
   * normal variants follow their plain names at 0x3e5 and 0x3e7, interleaved with the other
   * variants.
   */
  public static final int notification_action_background = 0x7f0803e1;

  public static final int notification_bg = 0x7f0803e2;

  public static final int notification_bg_low = 0x7f0803e3;

  public static final int notification_bg_low_normal = 0x7f0803e4;

  public static final int notification_bg_low_pressed = 0x7f0803e5;

  public static final int notification_bg_normal = 0x7f0803e6;

  public static final int notification_bg_normal_pressed = 0x7f0803e7;

  public static final int notification_icon_background = 0x7f0803e8;

  public static final int notification_template_icon_bg = 0x7f0803e9;

  public static final int notification_template_icon_low_bg = 0x7f0803ea;

  public static final int notification_tile_bg = 0x7f0803eb;

  public static final int notify_panel_notification_icon_bg = 0x7f0803ec;

  public static final int offer_template_4 = 0x7f0803ed;

  public static final int offer_template_5 = 0x7f0803ee;

  public static final int offer_template_6 = 0x7f0803ef;

  public static final int offer_text_box_underline = 0x7f0803f0;

  public static final int offer_text_box_underline_dark = 0x7f0803f1;

  public static final int offer_text_box_underline_selector = 0x7f0803f2;

  public static final int old_paper_texture = 0x7f0803f3;

  /**
   * Six onboarding underline fields run from 0x3f4 to 0x3f9. The plain, _2, _dark and _dark_2
   * forms come before the two _selector forms.
   */
  public static final int onboarding_text_box_underline = 0x7f0803f4;

  public static final int onboarding_text_box_underline_2 = 0x7f0803f5;

  public static final int onboarding_text_box_underline_dark = 0x7f0803f6;

  public static final int onboarding_text_box_underline_dark_2 = 0x7f0803f7;

  public static final int onboarding_text_box_underline_selector = 0x7f0803f8;

  public static final int onboarding_text_box_underline_selector_2 = 0x7f0803f9;

  public static final int one_inch_sticker_mockup = 0x7f0803fa;

  /**
   * The outline_ names mostly pair a plain form with a _color form at ID plus one: beenhere
   * 0x3fb/0x3fc, feedback 0x3fd/0x3fe, group_work 0x3ff/0x400, layers 0x401/0x402 and widgets
   * 0x404/0x405. outline_settings_24_px at 0x403 stands alone between layers and widgets.
   */
  public static final int outline_beenhere_24_px = 0x7f0803fb;

  public static final int outline_beenhere_color_24_px = 0x7f0803fc;

  public static final int outline_feedback_24_px = 0x7f0803fd;

  public static final int outline_feedback_color_24_px = 0x7f0803fe;

  public static final int outline_group_work_24_px = 0x7f0803ff;

  public static final int outline_group_work_color_24_px = 0x7f080400;

  public static final int outline_layers_24_px = 0x7f080401;

  public static final int outline_layers_color_24_px = 0x7f080402;

  public static final int outline_settings_24_px = 0x7f080403;

  public static final int outline_widgets_24_px = 0x7f080404;

  public static final int outline_widgets_color_24_px = 0x7f080405;

  public static final int path_60193 = 0x7f080406;

  public static final int phone_pe_y = 0x7f080407;

  public static final int practo = 0x7f080408;

  public static final int practo_selected = 0x7f080409;

  public static final int red_circle = 0x7f08040a;

  public static final int review_banner_text = 0x7f08040b;

  public static final int ring = 0x7f08040c;

  public static final int round_black_frame = 0x7f08040d;

  public static final int round_black_frame_2 = 0x7f08040e;

  public static final int rounded_corners = 0x7f08040f;

  /**
   * The rzp_ prefix group takes nine consecutive entries, 0x410 to 0x418, from rzp_border to
   * rzp_white_border_black_bg.
   */
  public static final int rzp_border = 0x7f080410;

  public static final int rzp_border_bottom = 0x7f080411;

  public static final int rzp_green_button = 0x7f080412;

  public static final int rzp_loader_circle = 0x7f080413;

  public static final int rzp_logo = 0x7f080414;

  public static final int rzp_name_logo = 0x7f080415;

  public static final int rzp_poweredby = 0x7f080416;

  public static final int rzp_secured_by_bg = 0x7f080417;

  public static final int rzp_white_border_black_bg = 0x7f080418;

  public static final int sad_mascot = 0x7f080419;

  public static final int sample_discount_coupon = 0x7f08041a;

  public static final int sample_product_banner = 0x7f08041b;

  public static final int scan_green_glow = 0x7f08041c;

  public static final int scooter = 0x7f08041d;

  public static final int scooter_2 = 0x7f08041e;

  public static final int screenshot_autostart_pemission_xiaomi = 0x7f08041f;

  public static final int screenshot_autostart_permission_oppo = 0x7f080420;

  public static final int screenshot_autostart_screen = 0x7f080421;

  public static final int screenshot_honor_app_launch = 0x7f080422;

  public static final int selector_bordered_bg = 0x7f080423;

  public static final int selector_text = 0x7f080424;

  public static final int sends_count = 0x7f080425;

  public static final int smie_face = 0x7f080426;

  public static final int sticker_mockup = 0x7f080427;

  public static final int surprised_mascot = 0x7f080428;

  public static final int swiggy = 0x7f080429;

  public static final int swiggy_selected = 0x7f08042a;

  public static final int symb_rupee_shadow = 0x7f08042b;

  /**
   * tab_background (0x42c), tab_background_selected (0x42d) and tab_background_unselected (0x42e)
   * are consecutive. The selected form sorts first because 's' comes before 'u'.
   */
  public static final int tab_background = 0x7f08042c;

  public static final int tab_background_selected = 0x7f08042d;

  public static final int tab_background_unselected = 0x7f08042e;

  public static final int tapped_green_owner = 0x7f08042f;

  public static final int tend_card = 0x7f080430;

  public static final int test_custom_background = 0x7f080431;

  /**
   * The text_box_underline_ family has nine entries from 0x432 to 0x43a. There are two selector
   * forms: _selector at 0x437 and _white_selector at 0x43a, the second sorted with the other
   * _white names.
   */
  public static final int text_box_underline = 0x7f080432;

  public static final int text_box_underline_activated = 0x7f080433;

  public static final int text_box_underline_blue = 0x7f080434;

  public static final int text_box_underline_dark = 0x7f080435;

  public static final int text_box_underline_light = 0x7f080436;

  public static final int text_box_underline_selector = 0x7f080437;

  public static final int text_box_underline_selector_grey = 0x7f080438;

  public static final int text_box_underline_white = 0x7f080439;

  public static final int text_box_underline_white_selector = 0x7f08043a;

  /**
   * The tick_ names are 1_24 at 0x43b, 2_24 at 0x43c, 2_blue_28 at 0x43d and 2_grey_28 at 0x43e.
   * The size in the name does not group them; the character order does.
   */
  public static final int tick_1_24 = 0x7f08043b;

  public static final int tick_2_24 = 0x7f08043c;

  public static final int tick_2_blue_28 = 0x7f08043d;

  public static final int tick_2_grey_28 = 0x7f08043e;

  /**
   * tooltip_frame_dark (0x43f) and tooltip_frame_light (0x440) follow the dark-before-light order
   * seen elsewhere, so a theme check chooses between two adjacent but separately named fields.
   */
  public static final int tooltip_frame_dark = 0x7f08043f;

  public static final int tooltip_frame_light = 0x7f080440;

  public static final int trigger = 0x7f080441;

  public static final int twitter = 0x7f080442;

  public static final int twitter_selected = 0x7f080443;

  public static final int union_171 = 0x7f080444;

  public static final int union_2 = 0x7f080445;

  public static final int visiting_card_mockup_2 = 0x7f080446;

  /**
   * website (0x447) and website_selected (0x448) are a base and _selected pair at ID plus one,
   * like several other link icons near the end of the range.
   */
  public static final int website = 0x7f080447;

  public static final int website_selected = 0x7f080448;

  public static final int whats_app_icn = 0x7f080449;

  public static final int whatsapp = 0x7f08044a;

  public static final int whatsapp_b2b_selected = 0x7f08044b;

  /**
   * wi_fi is 0x44c and wifi_selected is 0x44d. The selected name is not the base name plus a
   * suffix, so code that picks between the two has to name both fields explicitly.
   */
  public static final int wi_fi = 0x7f08044c;

  public static final int wifi_selected = 0x7f08044d;

  public static final int youtube = 0x7f08044e;

  public static final int youtube_selected = 0x7f08044f;

  public static final int zomato_selected = 0x7f080450;

  /**
   * Highest ID: 0x7f080451 is entry 0x451 (1105), or 2131231825 in decimal. With the first field
   * at entry 13 and each field one above the previous, the class holds 1093 constants.
   */
  public static final int zomato_svg = 0x7f080451;
}
