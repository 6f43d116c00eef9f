/*
 * Empty class in this package, with no fields or methods.
 */
package com.alviza.android.dualsim;

class LollipopDualSIMManager$1 {}
