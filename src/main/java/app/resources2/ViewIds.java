/*
 * Declares a flat table of named int constants, each a fixed identifier that other code refers to
 * by name, such as ViewIds.otpButton. The class has no methods or state, only public static final
 * int fields. Every value is therefore a compile-time constant that the compiler copies into each
 * class that uses it, and it can also serve as a switch case label. Changing a value takes effect
 * in a user only after that user is recompiled. The numbers are fixed data and none is computed
 * from another at run time.
 */
package app.resources2;

/**
 * Marked final so it cannot be subclassed. Since every member is static, callers reach the
 * constants through the class name and never need an instance. The order in which the fields are
 * declared has no effect on their values or on lookup.
 */
public final class ViewIds {
    /**
     * Listed first, out of the name order the rest of the table mostly follows, yet its value
     * still sits between its alphabetical neighbours: forever is 0x7f0a01d6, this is 0x7f0a01d9
     * and ghost_view is 0x7f0a01e5. Moving the line changes nothing at run time.
     */
    public static final int frame_container = 0x7f0a01d9;
    /**
     * The four otp entries hold consecutive values 0x7f0a02f0 through 0x7f0a02f3, and outline
     * further down continues at 0x7f0a02f4. Even so, each one should be read by its name and never
     * computed by adding an offset to otpButton.
     */
    public static final int otpButton = 0x7f0a02f0;
    public static final int otpChargeMessage = 0x7f0a02f1;
    public static final int otpEv = 0x7f0a02f2;
    public static final int otpTil = 0x7f0a02f3;
    /**
     * The name keeps its uppercase start and its spelling exactly as declared, so every reference
     * must match it. Its value 0x7f0a0018 is the lowest in the table, and every other entry is at
     * 0x7f0a0030 or above.
     */
    public static final int OTPButtomSheet = 0x7f0a0018;
    public static final int accessibility_action_clickable_span = 0x7f0a0030;
    /**
     * The 32 custom action entries run from _0 to _31 and take the values 0x7f0a0031 to 0x7f0a0050
     * in the string order of their names, so _10 follows _1. As a result the id is not the base
     * plus the index: _2 is 0x7f0a003d, not 0x7f0a0033, which belongs to _10. Code that picks one
     * of these by number has to map each index to its field explicitly.
     */
    public static final int accessibility_custom_action_0 = 0x7f0a0031;
    public static final int accessibility_custom_action_1 = 0x7f0a0032;
    public static final int accessibility_custom_action_10 = 0x7f0a0033;
    public static final int accessibility_custom_action_11 = 0x7f0a0034;
    public static final int accessibility_custom_action_12 = 0x7f0a0035;
    public static final int accessibility_custom_action_13 = 0x7f0a0036;
    public static final int accessibility_custom_action_14 = 0x7f0a0037;
    public static final int accessibility_custom_action_15 = 0x7f0a0038;
    public static final int accessibility_custom_action_16 = 0x7f0a0039;
    public static final int accessibility_custom_action_17 = 0x7f0a003a;
    public static final int accessibility_custom_action_18 = 0x7f0a003b;
    public static final int accessibility_custom_action_19 = 0x7f0a003c;
    public static final int accessibility_custom_action_2 = 0x7f0a003d;
    public static final int accessibility_custom_action_20 = 0x7f0a003e;
    public static final int accessibility_custom_action_21 = 0x7f0a003f;
    public static final int accessibility_custom_action_22 = 0x7f0a0040;
    public static final int accessibility_custom_action_23 = 0x7f0a0041;
    public static final int accessibility_custom_action_24 = 0x7f0a0042;
    public static final int accessibility_custom_action_25 = 0x7f0a0043;
    public static final int accessibility_custom_action_26 = 0x7f0a0044;
    public static final int accessibility_custom_action_27 = 0x7f0a0045;
    public static final int accessibility_custom_action_28 = 0x7f0a0046;
    public static final int accessibility_custom_action_29 = 0x7f0a0047;
    public static final int accessibility_custom_action_3 = 0x7f0a0048;
    public static final int accessibility_custom_action_30 = 0x7f0a0049;
    public static final int accessibility_custom_action_31 = 0x7f0a004a;
    public static final int accessibility_custom_action_4 = 0x7f0a004b;
    public static final int accessibility_custom_action_5 = 0x7f0a004c;
    public static final int accessibility_custom_action_6 = 0x7f0a004d;
    public static final int accessibility_custom_action_7 = 0x7f0a004e;
    public static final int accessibility_custom_action_8 = 0x7f0a004f;
    public static final int accessibility_custom_action_9 = 0x7f0a0050;
    /**
     * The action_ values have gaps: action_bar_title is 0x7f0a005c and action_container jumps to
     * 0x7f0a005f. Neighbouring names do not always get neighbouring numbers.
     */
    public static final int action_bar = 0x7f0a0056;
    public static final int action_bar_activity_content = 0x7f0a0057;
    public static final int action_bar_container = 0x7f0a0058;
    public static final int action_bar_root = 0x7f0a0059;
    public static final int action_bar_spinner = 0x7f0a005a;
    public static final int action_bar_subtitle = 0x7f0a005b;
    public static final int action_bar_title = 0x7f0a005c;
    public static final int action_container = 0x7f0a005f;
    public static final int action_context_bar = 0x7f0a0060;
    public static final int action_divider = 0x7f0a0062;
    public static final int action_image = 0x7f0a0067;
    public static final int action_menu_divider = 0x7f0a0069;
    public static final int action_menu_presenter = 0x7f0a006a;
    public static final int action_mode_bar = 0x7f0a006b;
    public static final int action_mode_bar_stub = 0x7f0a006c;
    public static final int action_mode_close_button = 0x7f0a006d;
    public static final int action_text = 0x7f0a0075;
    public static final int actions = 0x7f0a0076;
    public static final int activity_chooser_view_content = 0x7f0a0077;
    public static final int add = 0x7f0a007a;
    public static final int alertTitle = 0x7f0a0087;
    public static final int async = 0x7f0a00a6;
    public static final int auto = 0x7f0a00ac;
    public static final int blocking = 0x7f0a00c3;
    public static final int bottom = 0x7f0a00c6;
    public static final int buttonPanel = 0x7f0a00e3;
    public static final int center = 0x7f0a00fb;
    public static final int checkbox = 0x7f0a0106;
    public static final int checked = 0x7f0a0107;
    public static final int chronometer = 0x7f0a010f;
    public static final int container = 0x7f0a0133;
    public static final int content = 0x7f0a0137;
    public static final int contentPanel = 0x7f0a0138;
    public static final int coordinator = 0x7f0a013a;
    public static final int custom = 0x7f0a014a;
    public static final int customPanel = 0x7f0a014b;
    public static final int decor_content_parent = 0x7f0a0155;
    public static final int default_activity_button = 0x7f0a0157;
    public static final int design_bottom_sheet = 0x7f0a015e;
    public static final int design_menu_item_action_area = 0x7f0a015f;
    public static final int design_menu_item_action_area_stub = 0x7f0a0160;
    public static final int design_menu_item_text = 0x7f0a0161;
    public static final int design_navigation_view = 0x7f0a0162;
    public static final int dialog_button = 0x7f0a0166;
    /**
     * The rave_ block is placed between dialog_button and edit_query, but its values, 0x7f0a0358
     * to 0x7f0a038e, lie far outside that range. Each Et field and its matching Til field are
     * adjacent, such as rave_billAddressEt at 0x7f0a0358 and rave_billAddressTil at 0x7f0a0359.
     */
    public static final int rave_billAddressEt = 0x7f0a0358;
    public static final int rave_billAddressTil = 0x7f0a0359;
    public static final int rave_billCityEt = 0x7f0a035a;
    public static final int rave_billCityTil = 0x7f0a035b;
    public static final int rave_billStateEt = 0x7f0a035c;
    public static final int rave_billStateTil = 0x7f0a035d;
    public static final int rave_countryEt = 0x7f0a0367;
    public static final int rave_countryTil = 0x7f0a0368;
    public static final int rave_internetBankingBottomSheet = 0x7f0a0371;
    public static final int rave_pinButton = 0x7f0a037c;
    public static final int rave_pinEv = 0x7f0a037d;
    public static final int rave_pinTil = 0x7f0a037e;
    public static final int rave_progressContainer = 0x7f0a037f;
    public static final int rave_webview = 0x7f0a038b;
    public static final int rave_zipButton = 0x7f0a038c;
    public static final int rave_zipEt = 0x7f0a038d;
    public static final int rave_zipTil = 0x7f0a038e;
    public static final int edit_query = 0x7f0a0189;
    public static final int end = 0x7f0a018f;
    public static final int expand_activities_button = 0x7f0a01b0;
    public static final int expanded_menu = 0x7f0a01b2;
    public static final int fill = 0x7f0a01bd;
    public static final int filled = 0x7f0a01c0;
    public static final int fixed = 0x7f0a01c9;
    public static final int forever = 0x7f0a01d6;
    public static final int ghost_view = 0x7f0a01e5;
    public static final int gone = 0x7f0a01eb;
    public static final int group_divider = 0x7f0a01ef;
    public static final int home = 0x7f0a01f8;
    public static final int icon = 0x7f0a01fd;
    public static final int icon_group = 0x7f0a01fe;
    public static final int image = 0x7f0a0203;
    public static final int info = 0x7f0a0215;
    public static final int invisible = 0x7f0a021c;
    public static final int italic = 0x7f0a021e;
    public static final int item_touch_helper_previous_elevation = 0x7f0a0221;
    public static final int labeled = 0x7f0a0229;
    public static final int largeLabel = 0x7f0a022b;
    public static final int left = 0x7f0a0230;
    /**
     * line1 and line3 hold consecutive values 0x7f0a0235 and 0x7f0a0236 with no line2 between
     * them, so the digit in a name gives no way to derive its value.
     */
    public static final int line1 = 0x7f0a0235;
    public static final int line3 = 0x7f0a0236;
    public static final int listMode = 0x7f0a0244;
    public static final int list_item = 0x7f0a0245;
    public static final int masked = 0x7f0a0258;
    public static final int message = 0x7f0a025d;
    public static final int mini = 0x7f0a0263;
    public static final int mtrl_child_content_container = 0x7f0a02ab;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a02ac;
    public static final int multiply = 0x7f0a02b7;
    public static final int navigation_header_container = 0x7f0a02c3;
    public static final int none = 0x7f0a02dd;
    public static final int normal = 0x7f0a02de;
    public static final int notification_background = 0x7f0a02e0;
    public static final int notification_main_column = 0x7f0a02e1;
    public static final int notification_main_column_container = 0x7f0a02e2;
    public static final int off = 0x7f0a02e8;
    public static final int on = 0x7f0a02eb;
    public static final int outline = 0x7f0a02f4;
    public static final int packed = 0x7f0a02f8;
    public static final int parallax = 0x7f0a02fc;
    public static final int parent = 0x7f0a02fd;
    public static final int parentPanel = 0x7f0a02fe;
    public static final int parent_matrix = 0x7f0a0301;
    public static final int percent = 0x7f0a0313;
    public static final int pin = 0x7f0a031e;
    public static final int progress_circular = 0x7f0a0345;
    public static final int progress_horizontal = 0x7f0a0346;
    public static final int radio = 0x7f0a034b;
    /**
     * right, right_icon and right_side are consecutive, 0x7f0a03a1 to 0x7f0a03a3. They sit well
     * above radio at 0x7f0a034b because the rave_ values fall between the two numerically.
     */
    public static final int right = 0x7f0a03a1;
    public static final int right_icon = 0x7f0a03a2;
    public static final int right_side = 0x7f0a03a3;
    public static final int save_non_transition_alpha = 0x7f0a03af;
    public static final int screen = 0x7f0a03b6;
    public static final int scrollIndicatorDown = 0x7f0a03b8;
    public static final int scrollIndicatorUp = 0x7f0a03b9;
    public static final int scrollView = 0x7f0a03ba;
    public static final int scrollable = 0x7f0a03bb;
    /**
     * The search_ run spans 0x7f0a03bc to 0x7f0a03c6 but skips 0x7f0a03c1 between
     * search_edit_frame and search_go_btn. This is another case where a value cannot be inferred
     * from its position in the list.
     */
    public static final int search_badge = 0x7f0a03bc;
    public static final int search_bar = 0x7f0a03bd;
    public static final int search_button = 0x7f0a03be;
    public static final int search_close_btn = 0x7f0a03bf;
    public static final int search_edit_frame = 0x7f0a03c0;
    public static final int search_go_btn = 0x7f0a03c2;
    public static final int search_mag_icon = 0x7f0a03c3;
    public static final int search_plate = 0x7f0a03c4;
    public static final int search_src_text = 0x7f0a03c5;
    public static final int search_voice_btn = 0x7f0a03c6;
    public static final int select_dialog_listview = 0x7f0a03cb;
    public static final int selected = 0x7f0a03cc;
    public static final int shortcut = 0x7f0a03d8;
    public static final int smallLabel = 0x7f0a03f0;
    public static final int snackbar_action = 0x7f0a03f2;
    public static final int snackbar_text = 0x7f0a03f3;
    public static final int spacer = 0x7f0a0401;
    public static final int split_action_bar = 0x7f0a0409;
    public static final int spread = 0x7f0a040a;
    public static final int spread_inside = 0x7f0a040b;
    public static final int src_atop = 0x7f0a040d;
    public static final int src_in = 0x7f0a040e;
    public static final int src_over = 0x7f0a040f;
    public static final int start = 0x7f0a0412;
    public static final int stretch = 0x7f0a0423;
    public static final int submenuarrow = 0x7f0a0424;
    public static final int submit_area = 0x7f0a0425;
    public static final int tabMode = 0x7f0a042d;
    /**
     * The tag_ entries likewise skip one value, 0x7f0a0433, between tag_accessibility_pane_title
     * and tag_screen_reader_focusable.
     */
    public static final int tag_accessibility_actions = 0x7f0a042f;
    public static final int tag_accessibility_clickable_spans = 0x7f0a0430;
    public static final int tag_accessibility_heading = 0x7f0a0431;
    public static final int tag_accessibility_pane_title = 0x7f0a0432;
    public static final int tag_screen_reader_focusable = 0x7f0a0434;
    public static final int tag_transition_group = 0x7f0a0435;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0436;
    public static final int tag_unhandled_key_listeners = 0x7f0a0437;
    /**
     * text and text2 are consecutive at 0x7f0a043e and 0x7f0a043f, while textSpacerNoButtons jumps
     * to 0x7f0a0441.
     */
    public static final int text = 0x7f0a043e;
    public static final int text2 = 0x7f0a043f;
    public static final int textSpacerNoButtons = 0x7f0a0441;
    public static final int textSpacerNoTitle = 0x7f0a0442;
    public static final int textinput_counter = 0x7f0a0454;
    public static final int textinput_error = 0x7f0a0455;
    public static final int textinput_helper_text = 0x7f0a0456;
    public static final int time = 0x7f0a0462;
    public static final int title = 0x7f0a0465;
    public static final int titleDividerNoCustom = 0x7f0a0466;
    public static final int title_template = 0x7f0a0469;
    public static final int top = 0x7f0a0471;
    public static final int topPanel = 0x7f0a0472;
    public static final int touch_outside = 0x7f0a0478;
    /**
     * The five transition_ fields are contiguous, 0x7f0a047c through 0x7f0a0480.
     */
    public static final int transition_current_scene = 0x7f0a047c;
    public static final int transition_layout_save = 0x7f0a047d;
    public static final int transition_position = 0x7f0a047e;
    public static final int transition_scene_layoutid_cache = 0x7f0a047f;
    public static final int transition_transform = 0x7f0a0480;
    public static final int unchecked = 0x7f0a0486;
    public static final int uniform = 0x7f0a0487;
    public static final int unlabeled = 0x7f0a0489;
    public static final int up = 0x7f0a048a;
    public static final int view_offset_helper = 0x7f0a04a7;
    public static final int visible = 0x7f0a04ab;
    /**
     * wrap and wrap_content close the table with its two highest values, 0x7f0a04b6 and
     * 0x7f0a04b7.
     */
    public static final int wrap = 0x7f0a04b6;
    public static final int wrap_content = 0x7f0a04b7;
}
