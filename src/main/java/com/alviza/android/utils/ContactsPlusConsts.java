/*
 * Holds the application's package name, read once on first use of the class, so the application
 * instance must exist by then.
 */
package com.alviza.android.utils;

import com.alviza.android.ContactsPlusBaseApplication;

public class ContactsPlusConsts {

    public static final String packageName = ContactsPlusBaseApplication.getInstance().getPackageName();

}
