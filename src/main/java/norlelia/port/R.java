package norlelia.port;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name       = 0x7f050000;
        public static int port_title     = 0x7f050001;
        public static int touch_name     = 0x7f050005;
        public static int saves_prefix   = 0x7f050002;
        public static int setup_disc     = 0x7f050003;
        public static int setup_game     = 0x7f050004;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f020000;

        private color() {}
    }

    public static final class bool {
        public static int touch_aim      = 0x7f070000;

        private bool() {}
    }

    public static final class mipmap {
        public static int ic_launcher    = 0x7f040000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme       = 0x7f060000;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f030000;

        private drawable() {}
    }
}
