package com.garmeren;

public final class R {

    public static final class id {
        public static final int textView1 = 0x7f060008;
    }

    public static final class layout {
        public static final int main = 0x7f03000f;
    }

    public static final class string {
        public static final int error_100 = 0x7f040003;
        public static final int error_101 = 0x7f040004;
        public static final int error_102 = 0x7f040005;
        public static final int error_103 = 0x7f040006;
        public static final int error_104 = 0x7f040007;
        public static final int error_1000 = 0x7f04001e;
        public static final int error_1001 = 0x7f04001f;
        public static final int error_1002 = 0x7f040020;
        public static final int error_1003 = 0x7f040021;
        public static final int error_1004 = 0x7f040022;
        public static final int error_302 = 0x7f04000b;
        public static final int error_303 = 0x7f04000c;
        public static final int error_304 = 0x7f04000d;
        public static final int error_305 = 0x7f04000e;
        public static final int error_306 = 0x7f04000f;
        public static final int error_307 = 0x7f040010;
        public static final int error_308 = 0x7f040011;
        public static final int error_309 = 0x7f040012;
        public static final int error_310 = 0x7f040013;
        public static final int error_401 = 0x7f040014;
        public static final int error_402 = 0x7f040015;
        public static final int error_403 = 0x7f040016;
        public static final int error_405 = 0x7f040017;
        public static final int error_700 = 0x7f040018;
        public static final int error_701 = 0x7f040019;
        public static final int error_702 = 0x7f04001a;
        public static final int error_703 = 0x7f04001b;
        public static final int error_704 = 0x7f04001c;
        public static final int error_705 = 0x7f04001d;
        public static final int error_connection = 0x7f040000;
        public static final int error_http_404 = 0x7f040001;
        public static final int error_unknown = 0x7f040002;
        public static final int message_100 = 0x7f040025;
        public static final int msg_201 = 0x7f040008;
        public static final int msg_202 = 0x7f040009;
        public static final int msg_203 = 0x7f04000a;
        public static final int after_register = 0x7f040024;
        public static final int uploading = 0x7f040023;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
}
