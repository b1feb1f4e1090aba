package de.selrovo.selrovo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_launcher_foreground_inset = 0x7f070091;

        private drawable() {}
    }

    public static final class id {
        public static int progress = 0x7f080162;
        public static int webView = 0x7f0801ec;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int file_provider_authority = 0x7f0f0034;
        public static int start_url = 0x7f0f00a7;

        private string() {}
    }

    public static final class style {
        public static int Theme_SelroVo = 0x7f100227;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {}
    }
}
