/*
 * Reuses SamsungDualSim's dual-SIM detection unchanged; getInstance picks it for one specific
 * device.
 */
package com.alviza.android.dualsim;

class AndroidLiveDualSim extends SamsungDualSim {

}
