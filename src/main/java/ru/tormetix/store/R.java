package ru.tormetix.store;

public final class R {
    public static final class bool {
        public static final int one_tap_install = 0x7f050000;
    }

    public static final class drawable {
        public static final int app_air_strelkahudfree = 0x7f020000;
        public static final int app_air_strelkahudfree_1 = 0x7f020001;
        public static final int app_air_strelkahudfree_2 = 0x7f020002;
        public static final int app_air_strelkahudfree_3 = 0x7f020003;
        public static final int app_air_strelkahudfree_4 = 0x7f020004;
        public static final int app_air_strelkahudfree_5 = 0x7f020005;
        public static final int app_air_strelkahudfree_6 = 0x7f020006;
        public static final int app_app_revanced_android_gms = 0x7f020007;
        public static final int app_app_revanced_android_gms_1 = 0x7f020008;
        public static final int app_app_revanced_android_gms_2 = 0x7f020009;
        public static final int app_app_revanced_android_gms_color_ff00897b = 0x7f02000a;
        public static final int app_app_revanced_android_youtube = 0x7f02000b;
        public static final int app_app_revanced_android_youtube_1 = 0x7f02000c;
        public static final int app_app_revanced_android_youtube_2 = 0x7f02000d;
        public static final int app_app_revanced_android_youtube_3 = 0x7f02000e;
        public static final int app_com_google_android_inputmethod_latin = 0x7f02000f;
        public static final int app_com_google_android_inputmethod_latin_1 = 0x7f020010;
        public static final int app_com_google_android_inputmethod_latin_2 = 0x7f020011;
        public static final int app_com_google_android_inputmethod_latin_3 = 0x7f020012;
        public static final int app_com_youtube_m_a2d9545 = 0x7f020013;
        public static final int app_com_youtube_m_a2d9545_1 = 0x7f020014;
        public static final int app_com_youtube_m_a2d9545_2 = 0x7f020015;
        public static final int app_limehd_ru_lite = 0x7f020016;
        public static final int app_local_camry80_cabinet = 0x7f020017;
        public static final int app_mobi_zona = 0x7f020018;
        public static final int app_mobi_zona_1 = 0x7f020019;
        public static final int app_mobi_zona_color_ff1e252b = 0x7f02001a;
        public static final int app_ru_borz_assistant = 0x7f02001b;
        public static final int app_ru_tormetix_store = 0x7f02001c;
        public static final int nav_apps = 0x7f02001d;
        public static final int nav_arrow_counterclockwise = 0x7f02001e;
        public static final int nav_arrow_download = 0x7f02001f;
        public static final int nav_developer_board = 0x7f020020;
        public static final int nav_headset = 0x7f020021;
        public static final int nav_mic = 0x7f020022;
        public static final int nav_sound_wave_circle = 0x7f020023;
        public static final int wordmark = 0x7f020024;
        public static final int tormetix = 0x7f020025;
    }

    public static final class raw {
        public static final int catalog_pub = 0x7f030000;
    }

    public static final class style {
        public static final int ZXStoreDialog = 0x7f040000;
        public static final int ZXStoreTheme = 0x7f040001;
    }
}
