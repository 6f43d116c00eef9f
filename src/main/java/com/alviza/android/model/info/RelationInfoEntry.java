/*
 * Inherits OtherInfoEntry unchanged, so a click has no effect.
 */
package com.alviza.android.model.info;

public class RelationInfoEntry extends OtherInfoEntry {

}
