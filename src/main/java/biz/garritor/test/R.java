package biz.garritor.test;

public final class R {

    private R() {}

    public static final class color {
        public static int splash_bg = 0x7f040020;
        private color() {}
    }

    public static final class drawable {
        public static int brand_mark = 0x7f060004;
        public static int ic_notification = 0x7f060071;
        public static int splash_background = 0x7f060082;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0e0054;
        public static int google_api_key = 0x7f0e0055;
        public static int google_app_id = 0x7f0e0056;
        public static int google_crash_reporting_api_key = 0x7f0e0057;
        public static int google_storage_bucket = 0x7f0e0058;
        public static int project_id = 0x7f0e0067;
        private string() {}
    }

    public static final class style {
        public static int SplashTheme = 0x7f0f0020;
        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f110001;
        private xml() {}
    }
}
