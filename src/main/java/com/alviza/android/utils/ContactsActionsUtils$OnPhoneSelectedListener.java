/*
 * Receives the phone number chosen for a call, or learns that none was chosen.
 */
package com.alviza.android.utils;

public interface ContactsActionsUtils$OnPhoneSelectedListener {

    public void onPhoneSelected(String s);

    public void onNoSelection();
}
