/*
 * Full-screen, untitled dialog with a transparent window background that dims the screen behind
 * it, by 0.65 unless the caller gives another amount.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class DimDialog extends Dialog {

	public DimDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		init(0.65f);
	}
	
	public DimDialog(Context context, float dimAmount) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		init(dimAmount);
	}
	
	private void init(float dimAmount) {
		Window window = getWindow();
        // A transparent background leaves only the dialog content and the dim visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes(); 
        // The window dims what lies behind it by this fraction, from 0 (no dim) to 1 (fully dark).
        lp.dimAmount = dimAmount;
	}
}
