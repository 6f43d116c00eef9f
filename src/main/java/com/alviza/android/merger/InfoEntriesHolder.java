/*
 * Holds two lookup maps, email values and name values, each mapping a value to a list of contact
 * ids. InfoLoader's EMAIL and NAME loaders fill them.
 */
package com.alviza.android.merger;

import android.content.Context;

import com.alviza.android.merger.info.InfoLoader;
import com.alviza.android.merger.utils.MergerLogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoEntriesHolder {

	Map<String, List<Long>> emailEntries;
	Map<String, List<Long>> nameEntries;
	/**
	 * Adds up what the loaders return on each loadEntries call, so calling it twice adds both
	 * loads. entryCount() instead counts distinct keys in the two maps, and the two numbers can
	 * differ.
	 */
	int count;

	public InfoEntriesHolder() {
		emailEntries = new HashMap<String, List<Long>>();
		nameEntries = new HashMap<String, List<Long>>();
		count = 0;
	}
	
	public void loadEntries(Context ctx) {
        MergerLogUtils.logVerbose("Loading emails");
        count += InfoLoader.LOADERS.EMAIL.loadInto(ctx, emailEntries);
        count += InfoLoader.LOADERS.NAME.loadInto(ctx, nameEntries);
	}

	public int entryCount() {
		return emailEntries.size() + nameEntries.size();
	}
}
