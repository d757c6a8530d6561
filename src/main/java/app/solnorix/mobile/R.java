package app.solnorix.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050043;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_solnorix = 0x7f070074;
        public static int splash = 0x7f070083;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
        public static int channel_countdown_description = 0x7f0e0024;
        public static int channel_countdown_name = 0x7f0e0025;
        public static int channel_position_description = 0x7f0e0026;
        public static int channel_position_name = 0x7f0e0027;
        public static int channel_speech_description = 0x7f0e0028;
        public static int channel_speech_name = 0x7f0e0029;
        public static int channel_warnings_description = 0x7f0e002a;
        public static int channel_warnings_name = 0x7f0e002b;
        public static int channel_warnings_spoken_description = 0x7f0e002c;
        public static int channel_warnings_spoken_name = 0x7f0e002d;
        public static int custom_url_scheme = 0x7f0e0040;
        public static int download_failed = 0x7f0e0041;
        public static int download_needs_newer_android = 0x7f0e0042;
        public static int download_started = 0x7f0e0043;
        public static int gcm_defaultSenderId = 0x7f0e0045;
        public static int google_api_key = 0x7f0e0046;
        public static int google_app_id = 0x7f0e0047;
        public static int google_crash_reporting_api_key = 0x7f0e0048;
        public static int google_storage_bucket = 0x7f0e0049;
        public static int package_name = 0x7f0e004b;
        public static int position_notification_text = 0x7f0e004c;
        public static int position_notification_title = 0x7f0e004d;
        public static int project_id = 0x7f0e004e;
        public static int title_activity_main = 0x7f0e0051;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
