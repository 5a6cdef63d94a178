/*
 * Holds three shared typefaces loaded from the app's assets. Init creates all three and Free drops
 * the references; outside that window every field is null.
 */
package com.evdarix.tq.consts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Fonts 
{
	public static Typeface BOLD_CONDENSED = null;
	public static Typeface ROMAN = null;
	public static Typeface BOLD_CONDENSED_OBL = null;
	
	/**
	 * createFromAsset throws if a font file is missing; Init assigns in order, so fonts before the
	 * failing one stay loaded.
	 */
	public static void Init(AssetManager am)
	{
		BOLD_CONDENSED = Typeface.createFromAsset(am, "fonts/HelveticaLTStd-BoldCond.ttf");
		ROMAN = Typeface.createFromAsset(am, "fonts/HelveticaLTStd-Roman.ttf");
		BOLD_CONDENSED_OBL = Typeface.createFromAsset(am, "fonts/HelveticaLTStd-BoldCondObl.ttf");
	}
	
	/**
	 * Clears the references only; a later Init is needed before the fonts are used again.
	 */
	public static void Free()
	{
		BOLD_CONDENSED = null;
		ROMAN = null;
		BOLD_CONDENSED_OBL = null;
	}
}
