package com.aldenor.orpheodroidmodel;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
    }

    public static final class raw {
        public static final int tour = 0x7f0f01e9;
        public static final int tourset = 0x7f0f01ea;
    }

}
