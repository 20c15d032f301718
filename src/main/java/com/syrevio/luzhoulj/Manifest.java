/*
 * Holds permission name strings as constants so code can refer to them without repeating the
 * literals.
 */
package com.syrevio.luzhoulj;

public final class Manifest { 
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="android.permission.ACCESS_DOWNLOAD_MANAGER"; 
        public static final String JPUSH_MESSAGE="com.syrevio.luzhoulj.permission.JPUSH_MESSAGE"; 
    }
}
