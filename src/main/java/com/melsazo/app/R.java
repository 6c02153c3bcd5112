package com.melsazo.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int webView = 0x7f08020d;
        public static int splashLogo = 0x7f0801b3;
        public static int rootContainer = 0x7f080187;
        public static int splashContainer = 0x7f0801b2;
        public static int contentContainer = 0x7f080087;
        public static int errorContainer = 0x7f0800bf;
        public static int errorTitle = 0x7f0800c1;
        public static int errorMessage = 0x7f0800c0;
        public static int retryButton = 0x7f080181;
        public static int statusBarScrim = 0x7f0801c5;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100046;
        public static int google_api_key = 0x7f100047;
        public static int google_app_id = 0x7f100048;
        public static int google_crash_reporting_api_key = 0x7f100049;
        public static int google_storage_bucket = 0x7f10004a;
        public static int project_id = 0x7f1000be;
        private string() {}
    }

    public static final class drawable {
        public static int ic_finzo_notification = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class style {
        public static int Base_Theme_FINZO = 0x7f110058;
        public static int Theme_FINZO = 0x7f11026c;
        private style() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503bc;
        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int finzo_file_paths = 0x7f130002;
        private xml() {}
    }
}
