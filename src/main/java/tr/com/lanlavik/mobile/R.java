package tr.com.lanlavik.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130771968;
        public static int app_logo_foreground = 2130771969;
        public static int app_logo_legacy = 2130771970;
        public static int nav_account = 2130771971;
        public static int nav_campaign = 2130771972;
        public static int nav_categories = 2130771973;
        public static int nav_home = 2130771974;
        public static int nav_more = 2130771975;
        public static int nav_notifications = 2130771976;
        public static int nav_quote = 2130771977;
        public static int nav_support = 2130771978;
        public static int site_logo = 2130771979;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130837504;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2130903040;
    }
}
