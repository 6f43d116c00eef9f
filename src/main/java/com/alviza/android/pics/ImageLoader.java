/*
 * Fills contact ImageViews with pictures loaded off the main thread, showing a generated
 * placeholder until the real bitmap arrives. setContactImage first checks the shared ImageCache.
 * On a miss it binds a BitmapWorkerTask to the view through an AsyncDrawable and runs it on
 * AsyncTask's shared pool. The worker calls the subclass's loadBitmap, caches the result and fades
 * it in only if the view still points at that task. Placeholders are default bitmaps with the
 * contact's sort key drawn on them, and the static helpers decode images with a sample size and an
 * optional reused bitmap to limit memory.
 */
package com.alviza.android.pics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.widget.ImageView;

import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.lib.R;
import com.alviza.android.utils.ImageCache;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.theme.BaseThemeUtils;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ImageLoader
{
	private final Typeface typeface;
	/**
	 * Optional; when null, nothing is looked up or stored, and every non-null contact goes through
	 * a worker task.
	 */
	protected ImageCache imageCache; 
	protected int size;
	protected int missingTextColor;

	/**
	 * Must be set through setDefaultBitmaps with at least one bitmap before any placeholder is
	 * requested, since every pick indexes into this array.
	 */
	private Bitmap[] defaultBitmaps;
	private float missingTextSize;
	private Random random;
	private boolean fadeIn = true;
	private Resources resources;
	private float strokeWidth;

	/**
	 * Worker tasks block on pauseLock while this is true; cancellation wakes them through
	 * handleCancelled.
	 */
	private boolean paused = false;
	private final Object pauseLock = new Object();


	protected ImageLoader(Context context, int size) 
	{		
		resources = context.getResources();
		this.size = size;

		random = new Random();
		updateTextSize();

		missingTextColor = BaseThemeUtils.getAttrColor(context, R.attr.missingPicTextColor);
		// e.g. a resource value of 150 gives a stroke width of 1.5.
		strokeWidth = resources.getInteger(R.integer.missing_pic_stroke_width)/100f; // Integer represents hundredths
		typeface = Typeface.create(resources.getString(R.string.missing_pic_font_family), Typeface.NORMAL);

		try
		{
			// The executor is AsyncTask's static shared pool, so when its queue is full the oldest
			// queued request is dropped for every task submitted there, favouring the most
			// recently requested pictures.
			final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) BitmapWorkerTask.THREAD_POOL_EXECUTOR;
			threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
		}
		catch (ClassCastException e)
		{
			// Nothing to do, some other executor is used
		}
	}

	public void updateTextSize()
	{
		float textSizeRatio = resources.getInteger(R.integer.missing_pic_text_size_ratio)/100f; // Integer represents percentage
		// e.g. a ratio resource of 40 with a 200-pixel grid picture size gives 80-pixel text; call
		// again after the grid size setting changes.
		missingTextSize = textSizeRatio * Settings.getGridPicSize().getPixelSize();
	}

	protected abstract Bitmap loadBitmap(Object obj);

	public int getSize()
	{
		return size;
	}

	public void setContactImage(GridContact contact, ImageView imageView)
	{
		if (contact == null)
		{
			imageView.setImageBitmap(getDefaultBitmap(null));
		}
		else
		{
			// The key is the contact's string form, the same key the worker stores its result
			// under.
			Bitmap bitmap = imageCache != null ? imageCache.get(String.valueOf(contact)) : null;
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else if (checkAndCancelTask(contact, imageView))
			{
				// Reached only when no task for an equal contact is already running on this view;
				// any other task there has just been cancelled.
				BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				// The placeholder shows at once, and the drawable holds the task so later calls
				// can find and cancel it.
				imageView.setImageDrawable(new AsyncDrawable(resources, getContactBitmap(contact), task));
				task.executeOnExecutor(BitmapWorkerTask.THREAD_POOL_EXECUTOR, contact);
			}
		}
	}

	public void setDefaultBitmaps(Bitmap... defaultBitmaps) 
	{
		this.defaultBitmaps = defaultBitmaps;
	}

	public final Bitmap getContactBitmap(GridContact contact)
	{			
		Bitmap missingBitmap = null;
		if (contact == null)
		{
			missingBitmap = defaultBitmaps[random.nextInt(defaultBitmaps.length)];
		}
		else
		{
			// -1000L marks a contact without a photo id; only those placeholders are cached, under
			// the sort key, so contacts sharing a sort key reuse one bitmap.
			boolean noId = contact.photoId == -1000L; 
			String sortKey = contact.getSortKey();
			
			if (noId && imageCache != null)
			{
				missingBitmap = imageCache.get(sortKey, true);
			}
			
			if (missingBitmap == null)
			{
				// A stable pick per contact, e.g. contactId 7 with three defaults takes index 1.
				missingBitmap = defaultBitmaps[(int) (contact.contactId % defaultBitmaps.length)];
				missingBitmap = drawNameOnBitmap(missingBitmap, sortKey);
				if (noId && missingBitmap != null && imageCache != null) // Cache the missing pic for contacts without an id
				{
					imageCache.put(sortKey, missingBitmap, true);
				}
			}			
		}
		
		return missingBitmap;
	}
	
	public final Bitmap getDefaultBitmap(String data)
	{
		return data == null
				? defaultBitmaps[random.nextInt(defaultBitmaps.length)]
				: defaultBitmaps[Math.abs(data.hashCode())%defaultBitmaps.length];
	}

	public Bitmap drawNameOnBitmap(Bitmap bitmap, String txt9char)
	{					
		try
		{
			android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig(); 
	        if(bitmapConfig == null){
	            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
	        }
	        // Drawing on a mutable copy leaves the shared default bitmap untouched.
	        bitmap = bitmap.copy(bitmapConfig, true);

	        Canvas canvas = new Canvas(bitmap); 
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(missingTextSize); 
			textPaint.setColor(missingTextColor); 
			textPaint.setStrokeWidth(strokeWidth);
			textPaint.setTypeface(typeface);

			Rect boundsRect = new Rect(); 
			textPaint.getTextBounds(txt9char, 0, txt9char.length(), boundsRect); 
			// Centers the text, e.g. for a 100x100 bitmap and 40x20 text bounds, x is 30 and the
			// baseline y is 60.
			int x = (bitmap.getWidth() - boundsRect.width())/2; 
			int y = (bitmap.getHeight() + boundsRect.height())/2;
			canvas.drawText(txt9char, x, y, textPaint);
		}
		catch (OutOfMemoryError e)
		{
			// No missing bitmap, but at least we have a bitmap
		}
		// After an OutOfMemoryError this is the copy without text, or the original if copying
		// itself failed.
		return bitmap;
	}

	public void setImageCache(ImageCache imageCache)
	{
		this.imageCache = imageCache;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap>
	{
		private final WeakReference<ImageView> imageViewReference;
		private Object data;

		public BitmapWorkerTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<>(imageView);
		}
		
		// Decode image in the background
		@Override
		protected Bitmap doInBackground(Object... params) {
			return loadImage(params);
		}

		protected Bitmap loadImage(Object... params)
		{
			// Stored so checkAndCancelTask can tell whether a new request asks for the same data.
			this.data = params[0];
			final String key = String.valueOf(data);
			Bitmap bitmap = null;
			synchronized (pauseLock)
			{
				while (paused && !isCancelled())
				{
					try
					{
						pauseLock.wait();
					}
					catch (InterruptedException e)
					{

					}
				}
			}

			// Skips loading when cancelled or when the view has since been handed to another task.
			if (!isCancelled() && getAttachedImageView() != null)
			{
				bitmap = loadBitmap(params[0]);
			}

			if (bitmap != null && imageCache != null)
			{
				imageCache.put(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showResult(bitmap);
		}

		protected void showResult(Bitmap bitmap)
		{
			// A cancelled task never sets its bitmap, even though the bitmap may already be
			// cached.
			if (isCancelled())
			{
				bitmap = null;
			}
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null)
			{
				fadeInBitmap(imageView, bitmap);
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			handleCancelled(bitmap);
		}

		protected void handleCancelled(Bitmap bitmap)
		{
			super.onCancelled(bitmap);
			synchronized (pauseLock)
			{
				// Wakes tasks waiting in loadImage so a cancelled one leaves the pause loop.
				pauseLock.notifyAll();
			}
		}

		private ImageView getAttachedImageView()
		{
			ImageView imageView = imageViewReference.get();
			BitmapWorkerTask task = getTaskFor(imageView);

			// Views get reused, so a view whose drawable now belongs to another task must not
			// receive this task's bitmap.
			return this == task ? imageView : null;
		}
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public static boolean checkAndCancelTask(Object data, ImageView imageView)
	{
		// Returns false only when an equal request is already running; otherwise any old task is
		// cancelled and the caller should start a new one.
		boolean doCancel = true;
		BitmapWorkerTask task = getTaskFor(imageView);
		if (task != null)
		{
			Object taskData = task.data;
			if (taskData != null && taskData.equals(data))
				doCancel = false; // The same work is already in progress
			else
				task.cancel(true);
		}
		return doCancel;
	}

	private static BitmapWorkerTask getTaskFor(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	private static class AsyncDrawable extends BitmapDrawable
	{
		/**
		 * Held weakly so the drawable does not keep a finished task alive; getTask then yields
		 * null and the view counts as free.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task)
		{
			super(res, bitmap);
			taskReference = new WeakReference<>(task);
		}

		public BitmapWorkerTask getTask() {
			return taskReference.get();
		}
	}

	private void fadeInBitmap(final ImageView imageView, final Bitmap bitmap)
	{
		if (fadeIn)
		{
			final TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(0),
					new BitmapDrawable(resources, bitmap)});

			// The current drawable, usually the placeholder, moves to the background so it stays
			// visible behind the fading image.
			imageView.setBackgroundDrawable(imageView.getDrawable());
			imageView.setImageDrawable(td);
			td.startTransition(200); // 200ms
		}
		else
		{
			imageView.setImageBitmap(bitmap);
		}
	}

	// Static decoding methods for images, with sampling support

	public static Bitmap decodeFileDescriptorSampled(FileDescriptor fd, int reqWidth, int reqHeight, ImageCache cache)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		Bitmap result = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight and allocates no pixels.
		BitmapFactory.decodeFileDescriptor(fd, null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Lets the decoder write into a cached bitmap instead of allocating a new one;
		// getReusableBitmap receives the options with the bounds from the first pass.
		setReusableBitmap(options, cache);

		try {
			result = BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (IllegalArgumentException e) {
			LogUtils.error("Exception caught: " + e.getMessage());
			// Retries once without the reused bitmap; any other argument error is rethrown, and an
			// OutOfMemoryError yields null.
			if (e.getMessage().contains("Problem decoding into existing bitmap")) {
				clearReusableBitmap(options);
				result = BitmapFactory.decodeFileDescriptor(fd, null, options);
			} else {
				throw e;
			}
		} catch (OutOfMemoryError e) {
			LogUtils.error("Out of memort trying to decode sampled bitmap");
		}

		return result;
	}

	public static Bitmap decodeByteArraySampled(byte[] byteArray, int reqWidth, int reqHeight, ImageCache cache)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		setReusableBitmap(options, cache);
		try {
			return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
		} catch (IllegalArgumentException e) {
			// Same retry as for file descriptors, but an OutOfMemoryError is not caught here.
			if (e.getMessage().contains("Problem decoding into existing bitmap")) {
				clearReusableBitmap(options);
				return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			} else {
				throw e;
			}
		}
	}

	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Images within the requested size on both sides keep a sample size of 1.
		int inSampleSize = 1;

		if (height > reqHeight
				|| width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			// e.g. 8000x1000 with 200x200 requested starts at 5, but 8,000,000 over 25 is 320,000,
			// so the loop raises it to 10, the first value giving no more than 80,000.
			final float pixelsCount = width * height;
			final float reqPixels = reqWidth * reqHeight;
			final float threshold = reqPixels * 2; // Allow double memory to avoid OOM

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory, so this is an additional
			// safeguard against out of memory errors.
			while (pixelsCount / (inSampleSize * inSampleSize) > threshold) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	private static void setReusableBitmap(BitmapFactory.Options options, ImageCache cache) {
		// Every decode is mutable so its bitmap can later serve as inBitmap for another decode.
		options.inMutable = true;

		if (cache != null) {
			Bitmap reusable = cache.getReusableBitmap(options);
			// Only mutable bitmaps can be decoded into.
			if (reusable != null && reusable.isMutable()) {
				options.inBitmap = reusable;
			}
		}
	}

	private static void clearReusableBitmap(BitmapFactory.Options options) {
		options.inBitmap = null;
	}
}
