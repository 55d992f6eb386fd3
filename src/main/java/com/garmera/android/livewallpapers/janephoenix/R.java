package com.garmera.android.livewallpapers.janephoenix;

public final class R {
    public static final class array {
        public static final int prefFilterStrings=0x7f050000;
        public static final int prefFilterValues=0x7f050001;
        public static final int prefFpsStrings=0x7f050002;
        public static final int prefFpsValues=0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int mainLayout=0x7f070000;
        public static final int settLayout=0x7f070001;
    }
    public static final class layout {
        public static final int ad_layout=0x7f030000;
    }
    public static final class string {
        public static final int ad_code=0x7f060003;
        public static final int description=0x7f060004;
        public static final int janephoenix=0x7f060001;
        public static final int settings=0x7f060002;
        public static final int wallpapers=0x7f060000;
    }
    public static final class xml {
        public static final int gifwallpaper=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
