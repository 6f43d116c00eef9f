package com.alviza.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Helper class for caching (bitmap drawables)
 *
 */

public class ImageCache {
	
	/**
	 * The budget is measured in kilobytes, not entries (see sizeOf).
	 */
	private LruCache<String, Bitmap> memoryCache;
    /**
     * Set of cached bitmaps which can be reused
     */
	private Set<SoftReference<Bitmap>> reusableBitmaps;
	
	/**
	 * cacheRatio is a fraction of the heap limit between 0.05 and 0.8 inclusive; anything outside
	 * that range throws IllegalArgumentException.
	 */
	public ImageCache(float cacheRatio) {
		initCache(cacheRatio);
	}

	/**
	 * setRetainInstance keeps this fragment instance across configuration changes.
	 */
	public static class RetainFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Retain this Fragment's configuration.
			setRetainInstance(true);
		}
	}
	
	private void initCache(float percent) {
		final int memCacheSize = calculateMemCacheSize(percent);
		// The set is synchronized because eviction adds to it while getReusableBitmap iterates it.
		// Iterating still needs an explicit lock on the set.
		reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

        memoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return getEntrySize(key, bitmap);
            }

            protected int getEntrySize(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                final int bitmapSize = getBitmapSize(bitmap) / 1024;
                // Bitmaps under 1 KB count as 1 so every entry uses some of the budget. For
                // example, a 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }

            /**
             * Notify the removed entry that is no longer being cached
             */
            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Only size-driven evictions feed the reuse set; explicit removals and
                // replacements do not. Immutable bitmaps cannot serve as inBitmap.
                super.entryRemoved(evicted, key, oldValue, newValue);

                // Add the evicted bitmap to a SoftReference set
                // for possible use with inBitmap later
                if (evicted && oldValue.isMutable())
                    reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
            }
        };
	}

    public void put(String key, Bitmap value) { put(key, value, false); }
	
	/**
	 * A null key or value is ignored, and an existing entry is never overwritten. With initials
	 * set, the key becomes key + "_initials", which is separate from the plain key.
	 */
	public void put(String key, Bitmap value, boolean initials) {
		if (memoryCache == null)
			return;
		
		if (key == null || value == null)
			return;
		
		if (initials)
			key = initialsKey(key);
		
		// This get also marks an existing entry as recently used.
		if (memoryCache.get(key) == null)
			memoryCache.put(key, value);
	}
	
	public Bitmap get(String key) { return get(key, false); }
	
	public Bitmap get(String key, boolean initials) {
		if (memoryCache == null)
			return null;

		if (initials)
			key = initialsKey(key);
		
		return memoryCache.get(key);
	}

	private String initialsKey(String key) {
		return key + "_initials";
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists only from API 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
	
	/**
	 * Returns kilobytes. For example, 0.25 of a 64 MB heap limit is 0.25 * 67108864 / 1024 =
	 * 16384.
	 */
	public static int calculateMemCacheSize(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

    // Iterates through the reusable bitmaps, looking for one available
    // for use with inBitmap. If a bitmap is found, it is returned and also
    // removed from the set. If no suitable bitmap is found, null is returned.
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // This unlocked check is only a shortcut; the locked loop still handles an empty or
        // cleared set.
        if (reusableBitmaps == null || reusableBitmaps.isEmpty())
            return null;

        // Iterate over all the reusable bitmaps, looking for one
        // to use for inBitmap:
        synchronized (reusableBitmaps) {
            final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            Bitmap item;

            while (iterator.hasNext()) {
                item = iterator.next().get();

                if (item == null || !item.isMutable()) {
                        // Remove from reusable set so it can't be used again
                    iterator.remove();
                    continue;
                }

                if (canReuse(item, options)) {
                    iterator.remove();
                    // Return reusable bitmap and exit
                    return item;
                }
            }
        }

        // No reusable bitmap found.
        return null;
    }

    // Checks whether the candidate bitmap can be reused for decoding with the given options.
    @SuppressLint("NewApi")
    static boolean canReuse(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // From KitKat on, a larger allocation can be reused if it holds the decoded byte count.
        // For example, 400x300 at inSampleSize 2 with an ARGB_8888 candidate needs 200*150*4 =
        // 120000 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // inSampleSize must be at least 1 here, since 0 divides by zero.
            final int width = targetOptions.outWidth / targetOptions.inSampleSize;
            final int height = targetOptions.outHeight / targetOptions.inSampleSize;
            final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());

            if (byteCount <= candidate.getAllocationByteCount()) {
                return true;
            }
        } else if (candidate.getWidth() == targetOptions.outWidth
                && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1) {
            // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
            return true;
        }

        return false;
    }

    /**
     * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
     */
    static int getBytesPerPixel(Bitmap.Config config) {
        // An unlisted or null config counts as 1 byte per pixel.
        if (config == Bitmap.Config.ARGB_8888)
            return 4;

        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }

        return 1;
    }

}
