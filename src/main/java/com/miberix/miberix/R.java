package com.miberix.miberix;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f030002;
        public static int purple_200 = 0x7f03000e;
        public static int purple_500 = 0x7f03000f;
        public static int purple_700 = 0x7f030010;
        public static int teal_200 = 0x7f030011;
        public static int teal_700 = 0x7f030012;
        public static int white = 0x7f030015;
    }
    public static final class drawable {
        private drawable() {}
        public static int background = 0x7f050001;
        public static int background_violet = 0x7f050002;
        public static int bg_films = 0x7f050003;
        public static int bg_radios = 0x7f050004;
        public static int bg_series = 0x7f050005;
        public static int bg_tv = 0x7f050006;
        public static int copy = 0x7f050007;
        public static int df_app_icon = 0x7f050008;
        public static int df_player_pro_logo = 0x7f050009;
        public static int df_qr_logo = 0x7f05000a;
        public static int ic_accueil = 0x7f05005c;
        public static int ic_compte = 0x7f050063;
        public static int ic_launcher_background = 0x7f050064;
        public static int ic_launcher_foreground = 0x7f050065;
        public static int ic_quitter = 0x7f050066;
        public static int ic_settings_about = 0x7f050067;
        public static int ic_settings_aspect = 0x7f050068;
        public static int ic_settings_clear_live = 0x7f050069;
        public static int ic_settings_clear_movies = 0x7f05006a;
        public static int ic_settings_clear_radio = 0x7f05006b;
        public static int ic_settings_clear_series = 0x7f05006c;
        public static int ic_settings_external_player = 0x7f05006d;
        public static int ic_settings_hide_live = 0x7f05006e;
        public static int ic_settings_hide_series = 0x7f05006f;
        public static int ic_settings_hide_vod = 0x7f050070;
        public static int ic_settings_parental = 0x7f050071;
        public static int ic_settings_sort = 0x7f050072;
        public static int ic_settings_subtitles = 0x7f050073;
        public static int ic_settings_time = 0x7f050074;
        public static int ic_settings_update = 0x7f050075;
        public static int ic_verrouiller = 0x7f050076;
        public static int playlist_background = 0x7f050084;
        public static int qr = 0x7f050085;
        public static int radio_player_background = 0x7f050086;
        public static int retour = 0x7f050087;
        public static int settings_background = 0x7f050088;
        public static int settings_parental_hero = 0x7f050089;
        public static int splash_background = 0x7f05008a;
        public static int splash_screen = 0x7f05008b;
        public static int tv_background = 0x7f05008c;
        public static int tv_banner = 0x7f05008d;
        public static int tv_banner_background = 0x7f05008e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int update_file_paths = 0x7f100002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0003;
    }
    public static final class style {
        private style() {}
        public static int Theme_MIBERIX = 0x7f0e0029;
    }
    public static final class raw {
        private raw() {}
        public static int intro = 0x7f0c0000;
    }
    public static final class font {
        private font() {}
        public static int cooperblack = 0x7f060000;
    }
}
