package com.evdarix.tq.utils;

import android.view.View;

/**
 * The MeasureCalc class consists solely of static methods handling measurement specific calculations
 *
 */
public class MeasurementCalc {

	/**
	 * Returns the the measurement according to the given size and measurement mode
	 * 
	 * @param measureSpec The measure specification
	 * @param mPreferred The preferred default measurement size
	 * @return An integer calculated value
	 */
	public static int GetMeasurement(int measureSpec, int mPreferred)
	{
		// Resolves the size for one dimension from the parent's MeasureSpec mode and size.
		int result = 0;
		int specSize =  View.MeasureSpec.getSize(measureSpec);
		int specMode = View.MeasureSpec.getMode(measureSpec);

		switch(specMode)
		{
		case View.MeasureSpec.AT_MOST:
			//Cant be bigger than... 
			result = Math.min(mPreferred, specSize);
			break;
		case View.MeasureSpec.EXACTLY:
			//Must be this size
			result = specSize;
			break;
		default:
			//No bounds specified, use the preferred size
			result = mPreferred; 
			break;
		}

		return result;

	}    

	/**
	 * Translate pixels according to given target size and device screen width
	 * 
	 * @param pixels The required target size of pixels
	 * @param texWidth The background image texture width
	 * @param viewWidth The given view width
	 * @return The new calculated pixels number
	 */
	public static int TranslatePixels(int pixels, int texWidth, int viewWidth)
	{
		int newPix = 0;
		// Scales a size given in texture pixels to the view width, rounding by adding 0.5: 100 px
		// on a 480 texture in a 720 view gives 150. A zero texWidth makes the cast return
		// Integer.MAX_VALUE.
		newPix = (int) (((pixels/(double)(texWidth)) * (double)(viewWidth)) + 0.5);
		return newPix;
	}
}
