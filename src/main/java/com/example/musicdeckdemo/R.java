package com.example.musicdeckdemo;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int close_icon = 0x7f040000;
        public static int expand_button = 0x7f040001;
        public static int fullscreen_enter = 0x7f040002;
        public static int fullscreen_exit = 0x7f040003;
        public static int help_question = 0x7f040004;
        public static int ic_launcher_artwork = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        public static int manual_match_glyph = 0x7f04000d;
        public static int manual_match_glyph_new = 0x7f04000e;
        public static int manual_match_icon = 0x7f04000f;
        public static int match_check_off = 0x7f040010;
        public static int match_check_on = 0x7f040011;
        public static int pause_icon = 0x7f04001f;
        public static int play_icon = 0x7f040020;
        public static int player_next = 0x7f040021;
        public static int player_previous = 0x7f040022;
        public static int screen_control_icon = 0x7f040023;
        public static int screen_lyrics_icon = 0x7f040024;
        public static int settings_close_3 = 0x7f040025;
        public static int settings_glyph = 0x7f040026;
        public static int settings_glyph_new = 0x7f040027;
        public static int settings_icon = 0x7f040028;
        public static int source_arrow = 0x7f040029;
        public static int source_check = 0x7f04002a;
        public static int sync_minus = 0x7f04002b;
        public static int sync_plus = 0x7f04002c;
        public static int ui_close = 0x7f04002d;

        private drawable() {}
    }

    public static final class id {
        public static int queue_card_track_key = 0x7f050043;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
