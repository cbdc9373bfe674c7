package com.meltetec.api;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131296260;
        public static final int AppTheme = 2131296378;
    }
    public static final class string {
        public static final int app_name = 2131165231;
        public static final int dialog_message_connection_error = 2131165281;
        public static final int dialog_title_connection_error = 2131165282;
        public static final int dialog_title_login_error = 2131165283;
    }
    public static final class layout {
        public static final int activity_login = 2130968607;
        public static final int fragment_oauth = 2130968630;
    }
    public static final class id {
        public static final int oauth_view = 2131624103;
        public static final int progressBar = 2131624170;
        public static final int webView = 2131624171;
    }
    public static final class color {
        public static final int mc_base_blue = 2131558490;
        public static final int mc_base_gray = 2131558491;
        public static final int mc_base_green = 2131558492;
        public static final int mc_base_red = 2131558493;
        public static final int mc_base_yellow = 2131558494;
        public static final int mc_dark_blue = 2131558495;
        public static final int mc_dark_gray = 2131558496;
        public static final int mc_dark_green = 2131558497;
        public static final int mc_light_blue = 2131558498;
        public static final int mc_light_gray = 2131558499;
        public static final int mc_light_green = 2131558500;
        public static final int mc_light_red = 2131558501;
        public static final int mc_med_blue = 2131558502;
        public static final int mc_med_gray = 2131558503;
        public static final int mc_med_green = 2131558504;
        public static final int mc_soft_gray = 2131558505;

    }
}
