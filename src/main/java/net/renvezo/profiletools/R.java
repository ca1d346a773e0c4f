package net.renvezo.profiletools;

public final class R {
    private R() {
        // Prevent instantiation of the class
    }

    public static final class color {
        private color() {
            // Prevent instantiation of the class
        }

        public static int icon_background = 2131034207;
    }

    public static final class drawable {
        private drawable() {
            // Prevent instantiation of the class
        }

        public static int ic_profile_foreground = 2131165338;
    }

    public static final class mipmap {
        private mipmap() {
            // Prevent instantiation of the class
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
            // Prevent instantiation of the class
        }

        public static int additional_limits = 2131689499;
        public static int app_name = 2131689501;
        public static int checked = 2131689524;
        public static int enable = 2131689526;
        public static int error_admin = 2131689528;
        public static int error_change = 2131689529;
        public static int error_owner = 2131689531;
        public static int error_primary = 2131689532;
        public static int error_private_exists = 2131689533;
        public static int error_resetprop = 2131689534;
        public static int error_root = 2131689535;
        public static int error_root_or_command = 2131689536;
        public static int error_timeout = 2131689537;
        public static int error_users_exist = 2131689538;
        public static int open_security = 2131689665;
        public static int open_users = 2131689666;
        public static int private_oem_disabled = 2131689672;
        public static int private_title = 2131689673;
        public static int private_warning = 2131689674;
        public static int refresh = 2131689675;
        public static int regular_body = 2131689676;
        public static int regular_title = 2131689677;
        public static int restore = 2131689678;
        public static int restricted = 2131689679;
        public static int unknown = 2131689687;
        public static int unrestricted = 2131689688;
        public static int work_body = 2131689689;
        public static int work_title = 2131689690;
        public static int working = 2131689691;
    }
}
