package com.oblaro.controltarjetas;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int url_version = 2131623967;
        public static int url_apk = 2131623968;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ControlTarjetas = 2131689742;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131099682;
        public static int purple_200 = 2131099725;
        public static int purple_500 = 2131099726;
        public static int purple_700 = 2131099727;
        public static int teal_200 = 2131099740;
        public static int teal_700 = 2131099741;
        public static int white = 2131099746;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230816;
        public static int ic_launcher_foreground = 2131230817;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }
}
