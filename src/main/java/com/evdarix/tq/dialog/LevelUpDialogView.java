/*
 * Shows the level-up dialog as a RelativeLayout whose size comes from its background image. All of
 * its text is painted straight onto the canvas at pixel positions read from dimension resources,
 * and a close button is its only child view. The constructor loads the labels, positions and
 * paints. Init fills the value strings from a UserLeveledUp message; these stay null until Init
 * runs, and onDraw passes them straight to drawText. The values are set out as two columns of
 * three title/value pairs.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.UserLeveledUp;

public class LevelUpDialogView extends android.widget.RelativeLayout
{
	private ResourceManager m_resourceManager;
	private android.content.res.Resources m_resources;
	/**
	 * The dialog that holds this view; the close button dismisses it.
	 */
	private Dialog m_dialog;
	private ButtonView m_closeButton;
	
	private String m_dialogTitle;
	private String m_messageTitle;
	private String m_levelTitle;
	private String m_hpTitle;
	private String m_epTitle;
	private String m_scanTitle;
	private String m_digTitle;
	private String m_storageTitle;
	
	private String m_levelValue;
	private String m_hpValue;
	private String m_epValue;
	private String m_scanValue;
	private String m_digValue;
	private String m_storageValue;
	
	private int m_messageTitleTop;
	private int m_dialogTitleTop;
	
	private int m_rowTop1;
	private int m_rowTop2;
	private int m_rowTop3;
	private int m_rowTop4;
	private int m_rowTop5;
	private int m_rowTop6;
	
	private int m_messageTitleLeft;
	private int m_dialogTitleLeft;
	
	private int m_columnLeft1;
	private int m_columnLeft2;
	
	private Paint m_dialogTitlePaint;
	private Paint m_messageTitlePaint;
	private Paint m_titlesPaint;
	private Paint m_valuesPaint;
	
	public LevelUpDialogView(android.content.Context context, final Dialog dialog)
	{
		super(context);

		// ViewGroups skip onDraw by default, so without this call none of the painted text would
		// appear.
		setWillNotDraw(false);
		m_resources = context.getResources();
		m_dialog = dialog;
		m_resourceManager = ResourceManager.GetInstance();
		
		//create dialog background
		setBackgroundDrawable(m_resourceManager.LoadDrawable(R.drawable.level_up_background));
		
		//fill in the labels
		m_dialogTitle = m_resources.getString(R.string.level_up_title);
		m_messageTitle = m_resources.getString(R.string.level_up_message);
		m_levelTitle = m_resources.getString(R.string.level_up_level);
		m_hpTitle = m_resources.getString(R.string.level_up_hp);
		m_epTitle = m_resources.getString(R.string.level_up_ep);
		m_scanTitle = m_resources.getString(R.string.level_up_scan_range);
		m_digTitle = m_resources.getString(R.string.level_up_dig_range);
		m_storageTitle = m_resources.getString(R.string.level_up_storage);
		
		//get the positions of each element from resources
		m_messageTitleTop = m_resources.getDimensionPixelOffset(R.dimen.level_up_message_top);
		// These "top" values are the y positions passed to drawText, which Android treats as the
		// text baseline, not the top edge.
		m_dialogTitleTop = m_resources.getDimensionPixelOffset(R.dimen.level_up_title_top);
		
		m_rowTop1 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row1_top);
		m_rowTop2 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row2_top);
		m_rowTop3 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row3_top);
		m_rowTop4 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row4_top);
		m_rowTop5 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row5_top);
		m_rowTop6 = m_resources.getDimensionPixelOffset(R.dimen.level_up_row6_top);
		
		m_messageTitleLeft = m_resources.getDimensionPixelOffset(R.dimen.level_up_message_left);
		m_dialogTitleLeft = m_resources.getDimensionPixelOffset(R.dimen.level_up_title_left);
		
		// Column x positions are left edges, because the title and value paints keep the default
		// left alignment.
		m_columnLeft1 = m_resources.getDimensionPixelOffset(R.dimen.level_up_column1_left);
		m_columnLeft2 = m_resources.getDimensionPixelOffset(R.dimen.level_up_column2_left);
		
		//create paints for the canvas
		m_dialogTitlePaint = new Paint();
		m_dialogTitlePaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_dialogTitlePaint.setTextSize(m_resources.getDimension(R.dimen.level_up_title_text_size));
		m_dialogTitlePaint.setColor(Color.parseColor("#f9eac1"));
		// Centre alignment makes m_dialogTitleLeft the horizontal centre of the title rather than
		// its start.
		m_dialogTitlePaint.setTextAlign(Paint.Align.CENTER);
		m_dialogTitlePaint.setAntiAlias(true);
		
		m_messageTitlePaint = new Paint();
		m_messageTitlePaint.setTypeface(Fonts.BOLD_CONDENSED_OBL);
		m_messageTitlePaint.setTextSize(m_resources.getDimension(R.dimen.level_up_message_text_size));
		m_messageTitlePaint.setColor(Color.parseColor("#f2d68b"));
		// Like the dialog title, the message is centred on its x position.
		m_messageTitlePaint.setTextAlign(Paint.Align.CENTER);
		m_messageTitlePaint.setAntiAlias(true);
		
		m_titlesPaint = new Paint();
		m_titlesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_titlesPaint.setTextSize(m_resources.getDimension(R.dimen.level_up_titles_text_size));
		m_titlesPaint.setColor(Color.parseColor("#f9eac1"));
		m_titlesPaint.setAntiAlias(true);
		
		m_valuesPaint = new Paint();
		m_valuesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_valuesPaint.setTextSize(m_resources.getDimension(R.dimen.level_up_values_text_size));
		m_valuesPaint.setColor(Color.parseColor("#fe931e"));
		m_valuesPaint.setAntiAlias(true);
		
		//close button
		m_closeButton = new ButtonView(context, R.drawable.dialog_close_btn);
		// Closing only dismisses the owning dialog; this view keeps no other state to reset.
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				m_dialog.dismiss();
			}
		});
		
		RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The button is centred horizontally, and its vertical place comes only from the resource
		// top margin.
		buttonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsLayoutParams.topMargin = m_resources.getDimensionPixelOffset(R.dimen.level_up_buttons_top);
		addView(m_closeButton, buttonsLayoutParams);
	}
	
	public void Init(UserLeveledUp userLeveledUp)
	{
		// Every value is stored as ready-to-draw text, so onDraw does no formatting.
		m_levelValue = Integer.toString(userLeveledUp.getNewLevel());
		m_hpValue = Integer.toString(userLeveledUp.getMaxHp());
		m_epValue = Integer.toString(userLeveledUp.getMaxEp());
		m_scanValue = Integer.toString(userLeveledUp.getScanRange());
		m_digValue = Integer.toString(userLeveledUp.getDigRange());
		// Storage reads as width, then height, e.g. width 8 and height 6 give "8 X 6".
		m_storageValue = Integer.toString(userLeveledUp.getStorageWidth()) + " X " + Integer.toString(userLeveledUp.getStorageHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable bgDrawable = getBackground();

		if (bgDrawable != null)
		{
			// Keeps the mode the parent asked for but swaps in the background's own size, so the
			// view takes the image's dimensions. For example, a 400 px wide image under an AT_MOST
			// 720 spec becomes AT_MOST 400.
			int w = MeasureSpec.makeMeasureSpec(bgDrawable.getIntrinsicWidth(), MeasureSpec.getMode(widthMeasureSpec));
			int h = MeasureSpec.makeMeasureSpec(bgDrawable.getIntrinsicHeight(), MeasureSpec.getMode(heightMeasureSpec));
			super.onMeasure(w, h);
		}
		else
		{
			// With no background, the parent's specs are used unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
		super.onDraw(canvas);
		canvas.drawText(m_dialogTitle, m_dialogTitleLeft, m_dialogTitleTop, m_dialogTitlePaint);
		canvas.drawText(m_messageTitle, m_messageTitleLeft, m_messageTitleTop, m_messageTitlePaint);
		
		// Odd rows hold titles and even rows hold values. Column 1 shows level, HP and EP, and
		// column 2 shows scan range, dig range and storage.
		canvas.drawText(m_levelTitle, m_columnLeft1, m_rowTop1, m_titlesPaint);
		canvas.drawText(m_levelValue, m_columnLeft1, m_rowTop2, m_valuesPaint);
		
		canvas.drawText(m_scanTitle, m_columnLeft2, m_rowTop1, m_titlesPaint);
		canvas.drawText(m_scanValue, m_columnLeft2, m_rowTop2, m_valuesPaint);
		
		canvas.drawText(m_hpTitle, m_columnLeft1, m_rowTop3, m_titlesPaint);
		canvas.drawText(m_hpValue, m_columnLeft1, m_rowTop4, m_valuesPaint);
		
		canvas.drawText(m_digTitle, m_columnLeft2, m_rowTop3, m_titlesPaint);
		canvas.drawText(m_digValue, m_columnLeft2, m_rowTop4, m_valuesPaint);
		
		canvas.drawText(m_epTitle, m_columnLeft1, m_rowTop5, m_titlesPaint);
		canvas.drawText(m_epValue, m_columnLeft1, m_rowTop6, m_valuesPaint);

		canvas.drawText(m_storageTitle, m_columnLeft2, m_rowTop5, m_titlesPaint);
		canvas.drawText(m_storageValue, m_columnLeft2, m_rowTop6, m_valuesPaint);
    }
}
