package androidx.lifecycle.extensions;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fragment_fast_out_extra_slow_in = 2130772004;

        private anim() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130968627;
        public static final int font = 2130969022;
        public static final int fontProviderAuthority = 2130969024;
        public static final int fontProviderCerts = 2130969025;
        public static final int fontProviderFetchStrategy = 2130969026;
        public static final int fontProviderFetchTimeout = 2130969027;
        public static final int fontProviderPackage = 2130969028;
        public static final int fontProviderQuery = 2130969029;
        public static final int fontStyle = 2130969031;
        public static final int fontVariationSettings = 2130969032;
        public static final int fontWeight = 2130969033;
        public static final int ttcIndex = 2130969617;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100161;
        public static final int notification_icon_bg_color = 2131100162;
        public static final int ripple_material_light = 2131100195;
        public static final int secondary_text_default_material_light = 2131100204;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165300;
        public static final int compat_button_inset_vertical_material = 2131165301;
        public static final int compat_button_padding_horizontal_material = 2131165302;
        public static final int compat_button_padding_vertical_material = 2131165303;
        public static final int compat_control_corner_material = 2131165304;
        public static final int compat_notification_large_icon_max_height = 2131165305;
        public static final int compat_notification_large_icon_max_width = 2131165306;
        public static final int notification_action_icon_size = 2131165692;
        public static final int notification_action_text_size = 2131165693;
        public static final int notification_big_circle_margin = 2131165694;
        public static final int notification_content_margin_start = 2131165695;
        public static final int notification_large_icon_height = 2131165696;
        public static final int notification_large_icon_width = 2131165697;
        public static final int notification_main_column_padding_top = 2131165698;
        public static final int notification_media_narrow_margin = 2131165699;
        public static final int notification_right_icon_size = 2131165700;
        public static final int notification_right_side_padding_top = 2131165701;
        public static final int notification_small_icon_background_padding = 2131165702;
        public static final int notification_small_icon_size_as_large = 2131165703;
        public static final int notification_subtext_size = 2131165704;
        public static final int notification_top_pad = 2131165705;
        public static final int notification_top_pad_large_text = 2131165706;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131232131;
        public static final int notification_bg = 2131232132;
        public static final int notification_bg_low = 2131232133;
        public static final int notification_bg_low_normal = 2131232134;
        public static final int notification_bg_low_pressed = 2131232135;
        public static final int notification_bg_normal = 2131232136;
        public static final int notification_bg_normal_pressed = 2131232137;
        public static final int notification_icon_background = 2131232139;
        public static final int notification_template_icon_bg = 2131232140;
        public static final int notification_template_icon_low_bg = 2131232141;
        public static final int notification_tile_bg = 2131232142;
        public static final int notify_panel_notification_icon_bg = 2131232143;

        private drawable() {
        }
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 2131296276;
        public static final int accessibility_custom_action_0 = 2131296277;
        public static final int accessibility_custom_action_1 = 2131296278;
        public static final int accessibility_custom_action_10 = 2131296279;
        public static final int accessibility_custom_action_11 = 2131296280;
        public static final int accessibility_custom_action_12 = 2131296281;
        public static final int accessibility_custom_action_13 = 2131296282;
        public static final int accessibility_custom_action_14 = 2131296283;
        public static final int accessibility_custom_action_15 = 2131296284;
        public static final int accessibility_custom_action_16 = 2131296285;
        public static final int accessibility_custom_action_17 = 2131296286;
        public static final int accessibility_custom_action_18 = 2131296287;
        public static final int accessibility_custom_action_19 = 2131296288;
        public static final int accessibility_custom_action_2 = 2131296289;
        public static final int accessibility_custom_action_20 = 2131296290;
        public static final int accessibility_custom_action_21 = 2131296291;
        public static final int accessibility_custom_action_22 = 2131296292;
        public static final int accessibility_custom_action_23 = 2131296293;
        public static final int accessibility_custom_action_24 = 2131296294;
        public static final int accessibility_custom_action_25 = 2131296295;
        public static final int accessibility_custom_action_26 = 2131296296;
        public static final int accessibility_custom_action_27 = 2131296297;
        public static final int accessibility_custom_action_28 = 2131296298;
        public static final int accessibility_custom_action_29 = 2131296299;
        public static final int accessibility_custom_action_3 = 2131296300;
        public static final int accessibility_custom_action_30 = 2131296301;
        public static final int accessibility_custom_action_31 = 2131296302;
        public static final int accessibility_custom_action_4 = 2131296303;
        public static final int accessibility_custom_action_5 = 2131296304;
        public static final int accessibility_custom_action_6 = 2131296305;
        public static final int accessibility_custom_action_7 = 2131296306;
        public static final int accessibility_custom_action_8 = 2131296307;
        public static final int accessibility_custom_action_9 = 2131296308;
        public static final int action_container = 2131296321;
        public static final int action_divider = 2131296324;
        public static final int action_image = 2131296325;
        public static final int action_text = 2131296333;
        public static final int actions = 2131296335;
        public static final int async = 2131296363;
        public static final int blocking = 2131296395;
        public static final int chronometer = 2131296464;
        public static final int dialog_button = 2131296549;
        public static final int forever = 2131296703;
        public static final int fragment_container_view_tag = 2131296704;
        public static final int icon = 2131296757;
        public static final int icon_group = 2131296758;
        public static final int info = 2131296785;
        public static final int italic = 2131296793;
        public static final int line1 = 2131297029;
        public static final int line3 = 2131297030;
        public static final int normal = 2131297354;
        public static final int notification_background = 2131297355;
        public static final int notification_main_column = 2131297356;
        public static final int notification_main_column_container = 2131297357;
        public static final int right_icon = 2131297547;
        public static final int right_side = 2131297548;
        public static final int tag_accessibility_actions = 2131297727;
        public static final int tag_accessibility_clickable_spans = 2131297728;
        public static final int tag_accessibility_heading = 2131297729;
        public static final int tag_accessibility_pane_title = 2131297730;
        public static final int tag_screen_reader_focusable = 2131297734;
        public static final int tag_transition_group = 2131297736;
        public static final int tag_unhandled_key_event_manager = 2131297737;
        public static final int tag_unhandled_key_listeners = 2131297738;
        public static final int text = 2131297783;
        public static final int text2 = 2131297785;
        public static final int time = 2131297809;
        public static final int title = 2131297818;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361814;

        private integer() {
        }
    }

    public static final class layout {
        public static final int custom_dialog = 2131493046;
        public static final int notification_action = 2131493518;
        public static final int notification_action_tombstone = 2131493519;
        public static final int notification_template_custom_big = 2131493526;
        public static final int notification_template_icon_group = 2131493527;
        public static final int notification_template_part_chronometer = 2131493531;
        public static final int notification_template_part_time = 2131493532;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131887780;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131952006;
        public static final int TextAppearance_Compat_Notification_Info = 2131952007;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952009;
        public static final int TextAppearance_Compat_Notification_Time = 2131952012;
        public static final int TextAppearance_Compat_Notification_Title = 2131952014;
        public static final int Widget_Compat_NotificationActionContainer = 2131952252;
        public static final int Widget_Compat_NotificationActionText = 2131952253;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 0x00000002;
        public static final int ColorStateListItem_android_alpha = 0x00000001;
        public static final int ColorStateListItem_android_color = 0x00000000;
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static final int FontFamilyFont_font = 0x00000005;
        public static final int FontFamilyFont_fontStyle = 0x00000006;
        public static final int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static final int FontFamilyFont_fontWeight = 0x00000008;
        public static final int FontFamilyFont_ttcIndex = 0x00000009;
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;
        public static final int FontFamily_fontProviderSystemFontFamily = 0x00000006;
        public static final int Fragment_android_id = 0x00000001;
        public static final int Fragment_android_name = 0x00000000;
        public static final int Fragment_android_tag = 0x00000002;
        public static final int GradientColorItem_android_color = 0x00000000;
        public static final int GradientColorItem_android_offset = 0x00000001;
        public static final int GradientColor_android_centerColor = 0x00000007;
        public static final int GradientColor_android_centerX = 0x00000003;
        public static final int GradientColor_android_centerY = 0x00000004;
        public static final int GradientColor_android_endColor = 0x00000001;
        public static final int GradientColor_android_endX = 0x0000000a;
        public static final int GradientColor_android_endY = 0x0000000b;
        public static final int GradientColor_android_gradientRadius = 0x00000005;
        public static final int GradientColor_android_startColor = 0x00000000;
        public static final int GradientColor_android_startX = 0x00000008;
        public static final int GradientColor_android_startY = 0x00000009;
        public static final int GradientColor_android_tileMode = 0x00000006;
        public static final int GradientColor_android_type = 0x00000002;
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130968627};
        public static final int[] FontFamily = {2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030};
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 2130969022, 2130969031, 2130969032, 2130969033, 2130969617};
        public static final int[] Fragment = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
        public static final int[] GradientColor = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static final int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};

        private styleable() {
        }
    }
}
