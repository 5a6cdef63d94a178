/*
 * Contract for objects that accept a replacement bitmap with its resource id.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;

public interface BitmapContainer
{
	public void SetBitmap(Bitmap bitmap, int resourceId);	
}
