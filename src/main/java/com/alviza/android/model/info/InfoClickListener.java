/*
 * Click hook for entries; returning true stops the entry's own action.
 */
package com.alviza.android.model.info;

public interface InfoClickListener {

	boolean onClick(InfoEntry pIe);

}
