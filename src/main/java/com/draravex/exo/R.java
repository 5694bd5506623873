package com.draravex.exo;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230894;
        public static int ic_power = 2131230895;
        public static int lotv_banner = 2131230896;
        public static int tv_banner = 2131230913;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bgm = 2131755008;
        public static int cinematic = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886085;
        public static int PlayerTheme = 2131886284;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
