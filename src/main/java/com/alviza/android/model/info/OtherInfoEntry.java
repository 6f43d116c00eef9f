/*
 * Base for entries with no click action; subclasses inherit its empty performAction and zero data
 * id.
 */
package com.alviza.android.model.info;

import android.content.Context;

public class OtherInfoEntry extends InfoEntry {

    protected OtherInfoEntry() {
        super(0, null, null, false, false);
    }

    @Override
    protected void performAction(Context context, String trigger) {
        // do nothing.
    }
}
