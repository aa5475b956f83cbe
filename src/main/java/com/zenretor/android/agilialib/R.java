package com.zenretor.android.agilialib;

public final class R {
    public static final class drawable {
        public static final int dropshadow=0x7f02003a;
        public static final int ic_action_search=0x7f020042;
        public static final int ic_launcher=0x7f020044;
    }
    public static final class id {
        public static final int appView=0x7f0800cc;
        public static final int dropshadow=0x7f0800cd;
		public static final int fanView=0x7f0800ca;
        public static final int layout=0x7f0800c9;
        public static final int tintView=0x7f0800cb;
    }
    public static final class layout {
        public static final int slidermenuview=0x7f030022;
    }
    public static final class string {
        public static final int app_name=0x7f060019;
    }
}
