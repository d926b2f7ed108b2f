package br.com.valdeno.fdv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int fdv_icon = 2130968595;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Theme_FDVTISINOP = 2131296261;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131427328;
        public static int network_security_config = 2131427329;
    }
}
