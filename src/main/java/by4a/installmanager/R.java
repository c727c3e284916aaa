package by4a.installmanager;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int tvbanner=0x7f020000;
    }
    public static final class id {
        public static final int mnuInstallUninstall = 0x7f080001;
        public static final int mnuShowAll = 0x7f080000;
        public static final int mnuUninstallAllUsers = 0x7f080002;
    }
    public static final class layout {
        public static final int google_play=0x7f040000;
    }
    public static final class menu {
        public static final int actionbar=0x7f070000;
        public static final int item = 0x7f070001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
