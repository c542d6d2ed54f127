package com.dratara.topshowcnr;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bar_outline=0x7f040004;
        public static final int bar_unused=0x7f040002;
        public static final int bar_used=0x7f040003;
        public static final int sigview_background=0x7f040000;
        public static final int sigview_line_color=0x7f040001;
        public static final int sigview_text_color=0x7f040005;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int enable_show_signal_top=0x7f060013;
        public static final int gps_accuracy=0x7f06000c;
        public static final int gps_latitude=0x7f06000d;
        public static final int gps_locating=0x7f060017;
        public static final int gps_longitude=0x7f06000e;
        public static final int gps_speed=0x7f060011;
        public static final int gps_status=0x7f060009;
        public static final int gps_status_available=0x7f060008;
        public static final int gps_status_first_fix=0x7f060006;
        public static final int gps_status_started=0x7f060004;
        public static final int gps_status_stopped=0x7f060005;
        public static final int gps_status_unavailable=0x7f060007;
        public static final int gps_status_unknown=0x7f060003;
        public static final int gps_time=0x7f060012;
        public static final int gps_ttff=0x7f06000b;
        public static final int gps_ttff_fix=0x7f060016;
        public static final int hello_world=0x7f060002;
        public static final int location_provider=0x7f06000a;
        public static final int satellites_in_use=0x7f060010;
        public static final int satellites_in_view=0x7f06000f;
        public static final int toast_first_fix=0x7f060015;
        public static final int unable_show_signal_top=0x7f060014;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int tv_descript_style=0x7f070002;
        public static final int tv_issue_style=0x7f070003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int action_settings=0x7f09000c;
        public static final int bt_show_top_sign=0x7f09000a;
        public static final int signal_view=0x7f09000b;
        public static final int tv_accuracy=0x7f090003;
        public static final int tv_gps_status=0x7f090001;
        public static final int tv_in_use=0x7f090007;
        public static final int tv_in_view=0x7f090006;
        public static final int tv_latitude=0x7f090004;
        public static final int tv_longitude=0x7f090005;
        public static final int tv_provider=0x7f090000;
        public static final int tv_speed=0x7f090008;
        public static final int tv_time=0x7f090009;
        public static final int tv_ttff=0x7f090002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
}
