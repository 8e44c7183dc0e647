package com.selvedor.reball.paid.amz;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int enter_left=0x7f030000;
        public static final int enter_right=0x7f030001;
        public static final int exit_left=0x7f030002;
        public static final int exit_right=0x7f030003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int prototype=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int GCOverlay=0x7f050000;
    }
}
