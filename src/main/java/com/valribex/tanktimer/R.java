package com.valribex.tanktimer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int white = 2131035072;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165330;

        public static int ic_launcher_background = 2131165331;

        public static int ic_launcher_foreground = 2131165332;
    }

    public static final class id {
        private id() {
        }

        public static int btnDismiss = 2131230825;

        public static int btnQuittieren = 2131230826;

        public static int btnStart = 2131230827;

        public static int btnStop = 2131230828;

        public static int sbVolume = 2131231121;

        public static int tvAlarmTitle = 2131231233;

        public static int tvCountdown = 2131231234;

        public static int tvInstruction = 2131231235;

        public static int tvStatus = 2131231236;

        public static int tvTitle = 2131231237;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_alarm = 2131427356;

        public static int activity_main = 2131427357;

        public static int overlay_layout = 2131427439;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int alarm_subtitle = 2131689499;

        public static int alarm_title = 2131689500;

        public static int app_name = 2131689502;

        public static int btn_acknowledge = 2131689515;

        public static int btn_start = 2131689516;

        public static int btn_stop = 2131689517;

        public static int copyright_text = 2131689529;

        public static int hint_minutes = 2131689536;

        public static int status_active = 2131689670;

        public static int status_stopped = 2131689672;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_TankTimer = 2131755135;

        public static int Theme_TankTimer = 2131755857;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;
    }
}
