package com.sap.mp.cordova.plugins.toolbar;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_menu_home = 2131230842;
        public static final int ic_menu_refresh = 2131230843;

        private drawable() {
        }
    }

    public static final class string {
        public static final int nobridge_alert_closeBtn = 2131755163;
        public static final int nobridge_alert_infoBtn = 2131755164;
        public static final int nobridge_alert_msg = 2131755165;
        public static final int nobridge_alert_title = 2131755166;
        public static final int toolbar_help = 2131755300;
        public static final int toolbar_home = 2131755301;
        public static final int toolbar_nobridge = 2131755302;
        public static final int toolbar_refresh = 2131755303;

        private string() {
        }
    }
}
