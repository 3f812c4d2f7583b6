package us.dorsalin.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 2130837514;
        public static int cream = 2130837512;
        public static int gold = 2130837513;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
        public static int privacy_url = 2131296346;
    }

    public static final class style {
        private style() {}
        public static int Theme_BarberShop = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492865;
    }
}
