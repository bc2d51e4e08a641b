/*
 * Loads card-front and placeholder bitmaps from assets or resources and caches them on one shared
 * instance obtained from getInstance. Fronts go through getRoundedCornerBitmap, which clips the
 * image to a rounded rectangle of mCornerRadius pixels and strokes a grey border, while
 * placeholders are cached as decoded. Both caches are keyed by an int, either a resource id or a
 * path's hashCode, and answer repeat calls from memory. clearFrontImageCache empties them and
 * re-reads the corner radius, so a changed radius reaches only fronts loaded after that call.
 */
package com.quabetra.freecell.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.data.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapHelper
{
	private static final String	TAG			= "BitmapHelper";

	/**
	 * Holds resource ids and asset path hashCodes side by side as keys in the same int space.
	 */
	private HashMap<Integer, CardRef>	mFronts		= new HashMap<Integer, CardRef>();
	private HashMap<Integer, CardRef>	mPlaceholder = new HashMap<Integer, CardRef>();
	private static Bitmap				mPhoto;
	/**
	 * Refreshed only in clearFrontImageCache, so fronts cached before a preference change keep the
	 * old radius until the cache is cleared.
	 */
	private int										mCornerRadius	= Preferences.getCardCornerRadius();
	
	private static BitmapHelper				_instance;

	public static void setPhotoBackground(Bitmap photo)
	{
		mPhoto = photo;
	}
	
	private BitmapHelper()
	{
	}
	
	public static BitmapHelper getInstance()
	{
		// The instance is created on the first call and every later call returns that same object,
		// so all callers share its caches.
		if(_instance == null)
			_instance = new BitmapHelper();
		return _instance;
	}

	public Bitmap getPlaceholder(Context _context, String path) throws IOException
	{
		Bitmap image = null;
		int resId = path.hashCode();
		if(mPlaceholder.containsKey(resId))
			return mPlaceholder.get(resId).front;
		// Opened outside the try, so an IOException for a missing asset reaches the caller and
		// nothing is cached.
		InputStream tmp = _context.getAssets().open(path);
		try
		{
			image = BitmapFactory.decodeStream(tmp, null, null);
			// A null result from decodeStream is cached too, so later calls for this path return
			// null without reading the asset again.
			mPlaceholder.put(resId, new CardRef(image));
		}
		catch (Throwable t)
		{
			Debugging.reportError(t);
		}
		finally
		{
			// Closes the stream whether decoding succeeded or threw; a decode error is reported
			// and swallowed, and the method then returns null.
			tmp.close();
		}
		return image;
	}
	
	public Bitmap getFrontImage(Context _context, String path) throws IOException
	{
		Bitmap image = null;
		int resId = path.hashCode();
		if(mFronts.containsKey(resId))
			return mFronts.get(resId).front;
		InputStream tmp = _context.getAssets().open(path);
		try
		{
			image = BitmapFactory.decodeStream(tmp, null, null);
			// The decoded bitmap is recycled and replaced by the rounded copy, with a 2-pixel
			// border here against 3 for the resource variant. If decoding gave null, getWidth
			// throws inside the rounding step, so the error is reported and nothing is cached.
			image = getRoundedCornerBitmap(image, Color.argb(170, 146, 146, 146), mCornerRadius, 2, _context);
			mFronts.put(resId, new CardRef(image));
			Debugging.d(TAG, "getFrontImage() width=" + image.getWidth() + ", height=" + image.getHeight() + ", path=" + path);
		}
		catch (Throwable t)
		{
			Debugging.reportError(t);
		}
		finally
		{
			tmp.close();
		}
		return image;
	}

	public Bitmap getPlaceholder(Context _context, int resId)
	{
		Bitmap image = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(mPlaceholder.containsKey(resId))
			return mPlaceholder.get(resId).front;
		try
		{
			image = BitmapFactory.decodeResource(_context.getResources(), resId, options);
			mPlaceholder.put(resId, new CardRef(image));
		}
		catch (Throwable t)
		{
			Debugging.reportError(t);
		}
		return image;
	}

	public Bitmap getFrontImage(Context _context, int resId)
	{
		Bitmap image = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(mFronts.containsKey(resId))
			return mFronts.get(resId).front;
		try
		{
			image = BitmapFactory.decodeResource(_context.getResources(), resId, options);
			image = getRoundedCornerBitmap(image, Color.argb(170, 146, 146, 146), mCornerRadius, 3, _context);
			mFronts.put(resId, new CardRef(image));
			Debugging.d(TAG, "getFrontImage() width=" + image.getWidth() + ", height=" + image.getHeight());
		}
		catch (Throwable t)
		{
			Debugging.reportError(t);
		}
		return image;
	}
	
	/**
	 * Drops the map references only; bitmaps already returned are not recycled here and stay
	 * usable by whoever holds them.
	 */
	public void clearFrontImageCache()
	{
		Debugging.d(TAG, "clearFrontImageCache");
		mCornerRadius = Preferences.getCardCornerRadius();
		mFronts.clear();
		mPlaceholder.clear();
	}

	// unused currently
	private Bitmap getRoundedCornerPhoto(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(output);

		// Get the border width and corner radius in pixels for this DPI
		int borderWidthHalf = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDips, context.getResources().getDisplayMetrics());
		int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerDips, context.getResources().getDisplayMetrics());

		// Create the reusable objects
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		// Draw the rounded rectangle to the output
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		// Change the paint to SRC_IN for the bitmap
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Draw the bitmap onto the output
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();

		// draw border
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidthHalf);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		return output;
	}

	/** bitmap provided in input will be recycled and returned will be the new bitmap, remember to call recycle on it later! */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerRadius, int borderWidth, Context context)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(output);

		// corner radius and border width are used as given, in pixels

		// Create the reusable objects
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		// Draw the rounded rectangle to the output
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawARGB(0, 0, 0, 0);
		// This opaque white shape is the mask: the SRC_IN draw below keeps bitmap pixels only
		// where it has alpha, which leaves the corners transparent.
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		// Change the paint to SRC_IN for the bitmap
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Draw the bitmap onto the output
		canvas.drawBitmap(bitmap, rect, rect, paint);
		// The input bitmap must not be used after this; only output carries the image.
		bitmap.recycle();

		// draw border
		if (borderWidth > 0)
		{
			// SRC_IN is still set on the paint, so the stroke lands only where output already has
			// alpha and replaces those card pixels with the grey scaled by that alpha instead of
			// blending over them.
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			// A stroke is centred on the rectangle edge and half of it falls outside the bitmap,
			// so a width of 3 leaves about 1.5 pixels of border visible.
			paint.setStrokeWidth(borderWidth);
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
		}

		return output;
	}

	class CardRef
	{
		CardRef(Bitmap image)
		{
			this.front = image;
			this.border = true;
		}

		Bitmap	front;
		boolean	border;
	}
}
