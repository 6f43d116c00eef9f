/*
 * Holds a static support flag that starts as null, and call types mapped to codes 1 to 3.
 */
package com.alviza.android.utils;

public class BaseCallLogUtils {

    protected static Boolean supported = null;

    public enum CallType {
        Incoming(1), Outgoing(2), Missed(3);
        private int code;

        CallType(int code) {
            this.code = code;
        }
    }


}
