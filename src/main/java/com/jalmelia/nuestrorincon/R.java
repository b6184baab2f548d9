package com.jalmelia.nuestrorincon;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int crema = 2130837519;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_corazon = 2130968603;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131361818;
        public static int google_api_key = 2131361819;
        public static int google_app_id = 2131361820;
        public static int google_crash_reporting_api_key = 2131361821;
        public static int google_storage_bucket = 2131361822;
        public static int project_id = 2131361823;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131427328;
        public static int TemaTransparente = 2131427329;
    }

    public static final class xml {
        private xml() {}

        public static int compartir = 2131558400;
        public static int fotos = 2131558401;
    }
}
