/*
 * Lists the phone and email action kinds; each constant also carries a used flag and an info
 * entry, both starting empty.
 */
package com.alviza.android.utils;

import com.alviza.android.model.info.InfoEntry;

public enum ActionMethod {

    // Main types
    PHONE_PRIMARY, PHONE_SMS, PHONE_CALL, PHONE_REPLY, EMAIL_PRIMARY, EMAIL_SENT;

    private static int counter = 0;
    private boolean used = false;
    private InfoEntry infoEntry = null;

}
