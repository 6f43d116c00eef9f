/*
 * Exposes a sync adapter to the system from a bound service. The first bind builds one threaded
 * adapter. Each sync it runs is forwarded, with the context, extras and result, to whatever
 * adapter the subclass returns from getSyncAdapter at that moment.
 */
package com.alviza.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.alviza.android.permissions.BaseService;

public abstract class AbstractSyncAdapterService extends BaseService {
	
	private SyncAdapterImpl syncAdapter = null;
	
	/**
	 * Called on every sync rather than once, so a subclass may hand back a different delegate per
	 * run.
	 */
	public abstract ISyncAdapter getSyncAdapter();

	// The sync manager binds here; one adapter serves every bind.
	@Override
	public IBinder onBind(Intent intent) {
		if (syncAdapter == null) {
			syncAdapter = new SyncAdapterImpl();
			syncAdapter.service = this;
		}
		return syncAdapter.getSyncAdapterBinder();
	}
	
	class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		AbstractSyncAdapterService service;

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			// Account, authority and provider are dropped; only the context, extras and result
			// object reach the delegate.
			service.getSyncAdapter().performSync(getContext(), extras, syncResult);
		}

		protected SyncAdapterImpl() {
			super(AbstractSyncAdapterService.this, false);
		}
	}

}
