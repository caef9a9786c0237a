package com.belvevia.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int alarm_red      = 0x7f040000;
        public static int alarm_red_dark = 0x7f040001;
        public static int teal_primary   = 0x7f04001f;
        public static int teal_accent    = 0x7f04001e;

        public static int pink_40         = 0x7f040018;
        public static int purple_40       = 0x7f04001a;
        public static int purple_80       = 0x7f04001b;
        public static int purple_grey_40  = 0x7f04001c;
        public static int purple_grey_80  = 0x7f04001d;
        public static int pink_80         = 0x7f040019;
    }

    public static final class string {
        private string() {}

        public static int app_name                   = 0x7f0b0009;
        public static int location_service_channel_name = 0x7f0b0048;
        public static int location_service_channel_desc = 0x7f0b0047;
        public static int service_running_title      = 0x7f0b0099;
        public static int service_running_desc       = 0x7f0b0098;
        public static int alarm_channel_name         = 0x7f0b0005;
        public static int alarm_channel_desc         = 0x7f0b0004;
        public static int alarm_triggered_title      = 0x7f0b0007;
        public static int alarm_triggered_desc       = 0x7f0b0006;
        public static int action_stop_tracking       = 0x7f0b0003;
        public static int action_dismiss             = 0x7f0b0002;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules        = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round      = 0x7f0a0002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f06001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_BelveVia               = 0x7f0c000a;
        public static int Theme_BelveVia_FullscreenAlarm = 0x7f0c000b;
    }
}
