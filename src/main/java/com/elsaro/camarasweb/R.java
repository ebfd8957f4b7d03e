package com.elsaro.camarasweb;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static int Theme_CamarasWeb = 0x7f09000a;

        private style() {}
    }
}
