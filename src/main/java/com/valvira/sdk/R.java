package com.valvira.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int ot_web_view = 2131362513;
    }

    public static final class layout {
        private layout() {
        }

        public static final int ot_main_activity = 2131558632;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2132082693;
    }
}
