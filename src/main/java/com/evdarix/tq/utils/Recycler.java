package com.evdarix.tq.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Recycler class is responsible to perform memory management operations
 * on drawable resources of views.
 */
public class Recycler
{

	/** LOG tag of this class */
	private static final String TAG = "Recycler";

	/**
	 * Recycle drawable object from view
	 * @param view The specified view to recycle
	 */
	public static void RecycleViewBackground(View view)
	{
		if(view != null)
		{
			Drawable drawable = view.getBackground();
			// Only BitmapDrawable backgrounds are handled. The background is detached before
			// recycling so the view never draws a recycled bitmap. Any other holder of the same
			// bitmap is affected too.
			if((drawable != null) && (drawable instanceof BitmapDrawable))
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getBackground();

				if(bitmapDrawable != null)
				{
					view.setBackgroundDrawable(null);
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if(bitmap != null)
						bitmap.recycle();
				}
			}
		}

	}
}
