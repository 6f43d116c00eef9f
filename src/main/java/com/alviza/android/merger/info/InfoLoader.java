/*
 * Contract for filling a map of keys to contact ids from one kind of contact data, plus LOADERS,
 * the set of kinds the match service draws on.
 */
package com.alviza.android.merger.info;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface InfoLoader {

    public int loadInto(Context context, Map<String, List<Long>> infoEntries);


    /**
     * Each constant pairs a loader with a factory for its entry type. The match service builds
     * entry keys from ordinal(), so a constant's position is part of those keys.
     */
    public static enum LOADERS {
        EMAIL {
            @Override
            public InfoLoader createLoader(Context context) {
                return new EmailLoader();
            }

            @Override
            public MergerInfoEntry createEntry(long id, String key) {
                return new EmailLoader.EmailInfoEntry(id, key);
            }
        },
        NAME {
            @Override
            public InfoLoader createLoader(Context context) {
                return new NameLoader();
            }

            @Override
            public MergerInfoEntry createEntry(long id, String key) {
                return new NameLoader.NameInfoEntry(id, key);
            }
        };

        /**
         * Builds a new loader on every call, so no loader instance is reused.
         */
        public int loadInto(Context context, Map<String, List<Long>> infoEntries) {
            return createLoader(context).loadInto(context, infoEntries);
        }

        public abstract InfoLoader createLoader(Context context);

        public abstract MergerInfoEntry createEntry(long id, String key);
    }

}
