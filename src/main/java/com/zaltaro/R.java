package com.zaltaro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int btnLogin = 0x7f050000;
        public static int tvToken = 0x7f050001;
    }
    public static final class layout {
        public static int main = 0x7f030000;
    }
    public static final class string {
        public static int app_name = 0x7f040001;
        public static int hello = 0x7f040000;
    }
}
