package com.obtarel.west.FFRK;

final public class Manifest {
    final public static class permission {
        /**
         * Permission name, prefixed with the package com.obtarel.west.FFRK.
         */
        public static final String C2D_MESSAGE = "com.obtarel.west.FFRK.permission.C2D_MESSAGE";
    }
}
