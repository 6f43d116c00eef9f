/*
 * Inherits OtherInfoEntry unchanged, so clicking it does nothing.
 */
package com.alviza.android.model.info;

public class GroupInfoEntry extends OtherInfoEntry {

}
