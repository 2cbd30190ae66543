package com.quaderia.esp32flasher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int wsa_logo = 0x7f040013;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_ESP32UsbFlasher = 0x7f0a000a;
        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }
}
