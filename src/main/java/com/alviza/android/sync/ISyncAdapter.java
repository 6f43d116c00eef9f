/*
 * Contract a sync service delegates to: run one sync and record its outcome in syncResult.
 */
package com.alviza.android.sync;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public interface ISyncAdapter {
	public void performSync(Context context, Bundle extras, SyncResult syncResult);
}
