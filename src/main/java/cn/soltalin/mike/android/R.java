package cn.soltalin.mike.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_background = 0x7f05001d;
        public static int app_green = 0x7f05001e;
        public static int icon_background = 0x7f050061;
        public static int tab_text = 0x7f0503b1;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_mark = 0x7f070079;
        public static int ic_library = 0x7f070093;
        public static int ic_profile = 0x7f07009c;
        public static int ic_today = 0x7f07009e;
        public static int icon_foreground = 0x7f07009f;
        public static int tab_library = 0x7f0700e9;
        public static int tab_library_active = 0x7f0700ea;
        public static int tab_profile = 0x7f0700eb;
        public static int tab_profile_active = 0x7f0700ec;
        public static int tab_today = 0x7f0700ed;
        public static int tab_today_active = 0x7f0700ee;
    }

    public static final class id {
        private id() {}
        public static int bottom_nav = 0x7f080062;
        public static int game_web = 0x7f0800cc;
        public static int nav_library = 0x7f080132;
        public static int nav_profile = 0x7f080133;
        public static int nav_today = 0x7f080134;
        public static int root = 0x7f08017b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class menu {
        private menu() {}
        public static int main_navigation = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int image_invalid = 0x7f100035;
        public static int network_failed = 0x7f1000a2;
        public static int poster_name = 0x7f1000a8;
        public static int save_cancelled = 0x7f1000a9;
        public static int save_failed = 0x7f1000aa;
        public static int save_pending = 0x7f1000ab;
        public static int share_failed = 0x7f1000b0;
        public static int share_title = 0x7f1000b1;
        public static int tab_library = 0x7f1000b5;
        public static int tab_profile = 0x7f1000b6;
        public static int tab_today = 0x7f1000b7;
        public static int unsupported_action = 0x7f1000b8;
        public static int upgrade_open_failed = 0x7f1000b9;
        public static int upgrade_url_invalid = 0x7f1000ba;
        public static int wechat_cancelled = 0x7f1000bb;
        public static int wechat_failed = 0x7f1000bc;
        public static int wechat_missing = 0x7f1000bd;
        public static int wechat_unconfigured = 0x7f1000be;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int BaseAppTheme = 0x7f110123;
        public static int MiniTabLabel = 0x7f11013b;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f130000;
    }
}
