package com.privevel.app;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }

    public static final class raw {
        private raw() {}
        public static int splash = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int adi_sanaskar_logo = 0x7f010000;
        public static int ic_back = 0x7f010001;
        public static int ic_book = 0x7f010002;
        public static int ic_cal = 0x7f010003;
        public static int ic_cap = 0x7f010004;
        public static int ic_chat = 0x7f010005;
        public static int ic_chev = 0x7f010006;
        public static int ic_close = 0x7f010007;
        public static int ic_diya = 0x7f010008;
        public static int ic_doc = 0x7f010009;
        public static int ic_full = 0x7f01000a;
        public static int ic_globe = 0x7f01000b;
        public static int ic_head = 0x7f01000c;
        public static int ic_help = 0x7f01000d;
        public static int ic_home = 0x7f01000e;
        public static int ic_mail = 0x7f01000f;
        public static int ic_menu = 0x7f010010;
        public static int ic_news = 0x7f010011;
        public static int ic_phone = 0x7f010012;
        public static int ic_reload = 0x7f010013;
        public static int ic_shield = 0x7f010014;
        public static int ic_spark = 0x7f010015;
        public static int ic_star = 0x7f010016;
    }
}
