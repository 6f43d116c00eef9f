/*
 * Samsung-style dual-SIM handling, which getInstance picks for one specific device code.
 */
package com.alviza.android.dualsim;

class AndroidLiveDualSIMManager extends SamsungDualSIMManager {
}
