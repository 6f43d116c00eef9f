/*
 * Shared query loop for loaders. A subclass names the content URI, the projection and how to read
 * the id and key from a row, and loadInto groups contact ids by key in the caller's map.
 */
package com.alviza.android.merger.info;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alviza.android.merger.utils.MergerLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MimeTypeLoader implements InfoLoader {

    /**
     * Null selects every row; subclasses may narrow it.
     */
    protected String getSelection() {
        return null;
    }

    @Override
    public int loadInto(Context context, Map<String,List<Long>> infoEntries) {
        ContentResolver resolver = context.getContentResolver();
        String selection = getSelection();
        Cursor cursor = resolver.query(getContentUri(), getProjection(), selection, null, null);
        int count = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String key = extractKey(cursor);
                    if (TextUtils.isEmpty(key)) {
                        continue; //ignore empty entries
                    }
                    final long id = extractId(cursor);
                    List<Long> ids = infoEntries.get(key);
                    if (ids == null) {
                        ids = new ArrayList<Long>();
                        infoEntries.put(key, ids);
                    }
                    ids.add(id);
                }
                count = cursor.getCount();
                MergerLogUtils.logClassVerbose(getClass(), "got " + count + " entries, merged into " + infoEntries.size());
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    protected abstract String extractKey(Cursor cursor);

    protected abstract String[] getProjection();

    protected abstract long extractId(Cursor cursor);

    protected abstract Uri getContentUri();
}
