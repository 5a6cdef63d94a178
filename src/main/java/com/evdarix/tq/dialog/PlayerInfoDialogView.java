/*
 * Builds and draws a fixed-size profile panel: a background image, two columns of action buttons
 * and a help button, five rows of player stats, HP and EP bars, and an avatar icon that loads
 * asynchronously. The constructor turns player values into strings once, so the stat rows show the
 * state at construction, while HP and EP are read from Player on every onDraw. The icon request
 * goes to ResourceManager, which hands the bitmap back through SetBitmap; that method frames the
 * icon and, when HP is zero or below, dims it and adds a skull. Setting the view GONE recycles
 * bitmaps and buttons and cancels a pending icon load, and both steps share one lock with
 * SetBitmap.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.UpdateHomeLocationRequest;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

@SuppressWarnings("deprecation")
public class PlayerInfoDialogView extends RelativeLayout implements BitmapContainer {

	/**
	 * Fallback size, in unscaled units, used by onMeasure when no background bitmap loaded; it is
	 * multiplied by the density scale factor, so a factor of 1.5 gives 645 by 810 pixels.
	 */
	private static final double BACKGROUND_WIDTH = 430.0;
	private static final double BACKGROUND_HEIGHT = 540.0;

	private GameFrameView m_gameFrameView;
	private ButtonView m_helpButton;
	private ButtonView m_closeButton;
	private ButtonView m_inventoryButton;
	private ButtonView m_showHomeButton;
    private ButtonView m_changeHomeButton;
	private Bitmap m_hpBarBitmap;
	private Bitmap m_epBarBitmap;
	private ResourceManager m_resourceManager;
	/**
	 * True only when the background bitmap loaded; onMeasure uses it to choose between the
	 * drawable's intrinsic size and the fallback constants.
	 */
	private boolean m_isBackgroundBitmap;
	
	/**
	 * Both rects are reused on every onDraw to avoid allocating per frame; the HP and EP bars
	 * share them, so each bar sets every edge before it draws.
	 */
	private Rect m_dstRect;
	private Rect m_srcRect;
	/**
	 * Reused to build the "value/max" text of both bars; it is cleared before each use.
	 */
	private StringBuilder m_stringBuilder;
	private Paint m_progressPaint;
	
	/**
	 * Pixel positions come from dimension resources; the text left edges are bar centers because
	 * m_progressPaint is center-aligned.
	 */
	private int m_hpProgressTextTop;
	private int m_epProgressTextTop;
	private int m_hpProgressTextLeft;
	private int m_epProgressTextLeft;
	private int m_epProgressBarLeft;
	private int m_epProgressBarTop;
	private int m_hpProgressBarLeft;
	private int m_hpProgressBarTop;
	
	// Player Info
	private int m_rowOffset;

	private int m_dialogTitleTop;
	private String m_dialogTitle;
	private Paint m_titlesPaint;
	private Paint m_valuesPaint;
	private int m_textLeft;
	private int m_titlesTop;
	private int m_valuesTop;
	private String m_xpTitle;
	private String m_energyRefillTitle;
	private String m_scanRangeTitle;
	private String m_digRangeTitle;
	private String m_healingRefillTitle;

	/**
	 * Value strings are built once in the constructor and are not refreshed while the dialog is
	 * open.
	 */
	private String m_xp;
	private String m_healingRefill;
	private String m_energyRefill;
	private String m_scanRange;
	private String m_digRange;
	
	/**
	 * Ratio of the frame size to the source icon size, set in SetBitmap and read by
	 * drawDeadSkullIcon to size the skull.
	 */
	private double m_iconScaleWidth;
	private double m_iconScaleHeight;

	private Bitmap m_elfIconBitmap;
	private int m_elfIconLeft;
	private int m_elfIconTop;
	/**
	 * m_valuesPaint switches between these two colors in onDraw: the title color for the heading,
	 * the values color for the stat values.
	 */
	private int m_valuesColor;
	private int m_titleColor;
	private String m_elfIconResourceStr;
	/**
	 * Set under the lock in setVisibility when the icon has not arrived yet; SetBitmap reads it
	 * under the same lock and then does nothing.
	 */
	private boolean m_bitmapLoadCanceled;
	/**
	 * Set by the four-argument constructor after the three-argument one returns; the show-home
	 * listener reads it at click time, so it sees the final value.
	 */
	private boolean m_openedFromArenaInfo;

	/**
	 * Order matters here: the bar bitmaps must load before the text left edges are computed from
	 * their widths, and the progress indicator is shown before the icon request so that SetBitmap
	 * can hide it. A null closeOnClickListener gets a default listener that closes the current
	 * panel.
	 */
	@SuppressWarnings("deprecation")
	public PlayerInfoDialogView(final Context context, GameFrameView gameFrameView, View.OnClickListener closeOnClickListener) {
		super(context);
		m_gameFrameView = gameFrameView;
        setWillNotDraw(false);
        
        m_bitmapLoadCanceled = false;
		m_resourceManager = ResourceManager.GetInstance();
		Bitmap backgroundBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.player_info_dialog_background, false);
    	
		// Without the image the view falls back to a solid color, and the flag keeps onMeasure
		// from sizing itself by the background.
		if (backgroundBitmap == null) {
			// In case when the bitmap is not loaded
			setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			m_isBackgroundBitmap = false;
		} else {
			BitmapDrawable drawable = new BitmapDrawable(backgroundBitmap);
			// Scaling the drawable to the screen density makes its intrinsic size, which onMeasure
			// uses, match the display.
			drawable.setTargetDensity(this.getResources().getDisplayMetrics());
			setBackgroundDrawable(drawable);
			m_isBackgroundBitmap = true;
		}
		final Resources resources = context.getResources();
		final Player player = Player.GetInstance();
		
		m_showHomeButton = new ButtonView(context, R.drawable.show_home_btn);
		m_showHomeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// With the teleport panel shown only the current panel closes, otherwise every
				// panel closes; LocateOnMap then gets whether all panels ended up closed.
				if (!m_gameFrameView.IsTeleportPanelShown()) {
					m_gameFrameView.CloseAllPanels();	
				} else {
					m_gameFrameView.CloseCurrentPanel();
				}
				
				m_gameFrameView.CloseAllDialogsAboveInventory();
				
				// Show user home
				m_gameFrameView.LocateOnMap(Player.GetInstance().GetHomeGeoPoint(), m_gameFrameView.IsAllPanelsClosed());

				// When the view was opened from arena info, the close button's listener is fired
				// as well, so this dialog is dismissed after the map moves.
				if (m_openedFromArenaInfo) {
					m_closeButton.performClick();
				}

				// The analytics event is logged only outside the tutorial.
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> map = FlurryUtil.GetClearedMap();
					map.put("From", "Profile");
					FlurryUtil.LogEvent("Show home.", map);
				}
			}
		});
		m_changeHomeButton = new ButtonView(context, R.drawable.change_home_btn);
		m_changeHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every prompt gets a close button; the message and the positive button depend on
                // whether the player may change home right now.
                final TQDialog.Builder builder = new TQDialog.Builder(context).SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

				boolean canChangeHome = Player.GetInstance().CanChangeHome();
                if (canChangeHome) {
                    builder.SetMessage(resources.getString(R.string.change_home_location_to_current)).SetPositiveButton(R.drawable.change_home_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Change home
                            ConnectionManager connectionManager = ConnectionManager.GetInstance();
                            // The new home is the player's current position at the moment of
                            // confirming.
                            GeoPoint geoPoint = Player.GetInstance().GetGeoPoint();
                            UpdateHomeLocationRequest updateHomeLocationRequest = UpdateHomeLocationRequest.newBuilder()
                                    .setSessionId(connectionManager.GetSessionId())
                                    .setHome_latitude(geoPoint.GetLatitude())
                                    .setHome_longitude(geoPoint.GetLongitude()).build();

                            // After a successful Send the flag is cleared locally, so the next
                            // press offers the market instead; when Send fails the prompt stays
                            // open and ShowDialog(6) is called.
                            if (connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_HOME_LOCATION_REQUEST, updateHomeLocationRequest)) {
                                Player.GetInstance().SetCanChangeHome(false);
                                dialog.dismiss();
                            } else {
                                m_gameFrameView.ShowDialog(6);
                            }
                        }
                    });
                } else {
                    // Without the option the positive button opens the market and closes the
                    // prompt.
                    builder.SetMessage(resources.getString(R.string.buy_option_to_change_home)).SetPositiveButton(R.drawable.dialog_market_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_gameFrameView.ShowMarketDialog("Change home dialog");
                            dialog.dismiss();
                        }
                    });
                }
                
                builder.Show();
            }
        });
		m_inventoryButton = new ButtonView(context, R.drawable.dialog_inventory_btn);
		m_inventoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes the current panel and any dialogs above the inventory before opening it,
				// tagging the source as "Profile".
				m_gameFrameView.CloseCurrentPanel();
				m_gameFrameView.CloseAllDialogsAboveInventory();
				m_gameFrameView.OpenInventoryPanel("Profile");
			}
		});
		m_closeButton = new ButtonView(context, R.drawable.dialog_close_btn);
		// A caller's listener replaces the default close behavior entirely.
		if (closeOnClickListener != null) {
			m_closeButton.setOnClickListener(closeOnClickListener);
		} else {
			m_closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_gameFrameView.CloseCurrentPanel();
				}
			});
		}
		m_helpButton = new ButtonView(context, R.drawable.left_question_btn);
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HelpDialog.ShowHelpDialog(8);	
			}
		});
		m_hpBarBitmap = m_resourceManager.LoadImage(R.drawable.hp_progress_bar);
		m_epBarBitmap = m_resourceManager.LoadImage(R.drawable.ep_progress_bar_large);
		
		// Buttons form two vertical columns in a centered horizontal row: show home above close,
		// then change home above inventory; the second column is pushed right by the left margin,
		// and the lower button of each column gets the top margin.
		final int buttonsLeftMargin = resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_left_margin);
		final int buttonsTopMargin = resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_top_margin);

		// Add Buttons
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout firstColumnLayout = new LinearLayout(context);
		firstColumnLayout.setOrientation(LinearLayout.VERTICAL);
		firstColumnLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		firstColumnLayout.addView(m_showHomeButton, buttonLayoutParams);
		// A fresh params object for each child keeps the top margin from also applying to the
		// button added before it.
		buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = buttonsTopMargin;
		firstColumnLayout.addView(m_closeButton, buttonLayoutParams);
		linearLayout.addView(firstColumnLayout, layoutParams);

		LinearLayout secondColumnLayout = new LinearLayout(context);
		secondColumnLayout.setOrientation(LinearLayout.VERTICAL);
		secondColumnLayout.setGravity(Gravity.CENTER);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = buttonsLeftMargin;
		buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secondColumnLayout.addView(m_changeHomeButton, buttonLayoutParams);
		buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = buttonsTopMargin;
		secondColumnLayout.addView(m_inventoryButton, buttonLayoutParams);
		linearLayout.addView(secondColumnLayout, layoutParams);	

		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The whole button row is centered horizontally at a fixed distance from the top.
		relativeLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_buttons_layout_top_margin);
		addView(linearLayout, relativeLayoutParams);

		// Player Info

		m_dialogTitleTop = resources.getDimensionPixelOffset(R.dimen.info_dialog_title_top_margin);
		m_textLeft = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_left_column);
		m_titlesTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_titles_top);
		m_valuesTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_values_top);
		m_rowOffset = resources.getDimensionPixelOffset(R.dimen.info_dialog_row_offset);

		m_epProgressBarLeft = resources.getDimensionPixelOffset(R.dimen.info_dialog_ep_progress_bar_left);
		m_epProgressBarTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_ep_progress_bar_top);
		
		m_hpProgressBarLeft = resources.getDimensionPixelOffset(R.dimen.info_dialog_hp_progress_bar_left);
		m_hpProgressBarTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_hp_progress_bar_top);
		
		// Half the bar width is added to the bar's left edge, so a bar at 40 that is 200 wide
		// centers its text at 140.
		m_hpProgressTextLeft = m_hpProgressBarLeft + m_hpBarBitmap.getWidth() / 2;
		m_epProgressTextLeft = m_epProgressBarLeft + m_epBarBitmap.getWidth() / 2;
		
		m_epProgressTextTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_ep_progress_text_top);
		m_hpProgressTextTop = resources.getDimensionPixelOffset(R.dimen.player_info_dialog_hp_progress_text_top);

		m_dstRect = new Rect();
		m_srcRect = new Rect();
		m_stringBuilder = new StringBuilder();
		
		m_progressPaint = new Paint();
		m_progressPaint.setStrokeWidth(2.0f);
		m_progressPaint.setAntiAlias(true);
		m_progressPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_progressPaint.setColor(Color.WHITE);
		m_progressPaint.setTextAlign(Paint.Align.CENTER);
		m_progressPaint.setTextSize(resources.getDimension(R.dimen.attack_dialog_progress_text_size));

		m_dialogTitle = resources.getString(R.string.my_profile);
		m_xpTitle = resources.getString(R.string.experience);
		m_healingRefillTitle = resources.getString(R.string.healing_refill);
		m_energyRefillTitle = resources.getString(R.string.energy_refill);
		m_scanRangeTitle = resources.getString(R.string.scan_range);
		m_digRangeTitle = resources.getString(R.string.dig_range);
		// An XP of 350 with 500 needed for the next level gives "350 / 500".
		m_xp = String.valueOf(player.GetXP()) + " " + "/" + " " + player.GetNextLevelXp();
		m_healingRefill = player.GetHealingFactor() + " HP" + Consts.PER_HOUR;
		m_energyRefill = player.GetEnergyFactor()  + " EP" + Consts.PER_HOUR;
		m_scanRange = Formatter.ConvertDistanceToString(player.GetScanRange());
		m_digRange = Formatter.ConvertDistanceToString(player.GetDigRange());

		m_titlesPaint = new Paint();
		m_titlesPaint.setAntiAlias(true);
		m_titlesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_titlesPaint.setTextSize(resources.getDimension(R.dimen.info_dialog_titles_text_size));
		// The titles paint keeps this one color; only m_valuesPaint changes color during drawing.
		m_titlesPaint.setColor(Color.parseColor("#f5e0aa"));
		
		m_valuesPaint = new Paint();
		m_valuesPaint.setAntiAlias(true);
		m_valuesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_valuesPaint.setTextSize(resources.getDimension(R.dimen.info_dialog_values_text_size));
		m_valuesColor = Color.parseColor("#fd9928");
		m_titleColor = Color.parseColor("#f9eac1");
		
		m_elfIconLeft = resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_left);
		m_elfIconTop = resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_top);
		
		// The help button is pinned to the top-right corner, below the help button top margin.
		relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.help_button_margin_top);
		addView(m_helpButton, relativeLayoutParams);
		
		// The progress indicator stays visible until SetBitmap runs, whether or not a bitmap
		// arrives.
		m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
		
		// The icon name depends on gender and race; the load runs asynchronously and delivers its
		// result to this view through SetBitmap.
		m_elfIconResourceStr = Consts.GetElfIconString(player.GetGender(), player.GetRaceType());
		m_resourceManager.LoadImage(m_elfIconResourceStr, this, -1, false);
	}
	
	/**
	 * Delegates to the main constructor, then records the arena-info flag read by the show-home
	 * listener.
	 */
	public PlayerInfoDialogView(final Context context, GameFrameView gameFrameView, View.OnClickListener closeOnClickListener, boolean openedFromArenaInfo) {
		this(context, gameFrameView, closeOnClickListener);
		m_openedFromArenaInfo = openedFromArenaInfo;
	}
	
	/**
	 * Forces the size to the background's intrinsic size, or to the scaled fallback, while keeping
	 * the parent's measure modes; the children are then measured within that size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable background = getBackground();
		if (m_isBackgroundBitmap && background != null) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(background.getIntrinsicWidth(), MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(background.getIntrinsicHeight(), MeasureSpec.getMode(heightMeasureSpec)));
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(m_resourceManager.GetDensityScaleFactor() * BACKGROUND_WIDTH), MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int)(m_resourceManager.GetDensityScaleFactor() * BACKGROUND_HEIGHT), MeasureSpec.getMode(heightMeasureSpec)));
		}
	}

	/**
	 * Drawing order is background via super, icon, centered title, five stat rows, then the bars.
	 * Titles and values have separate baselines, and each row moves both down by m_rowOffset, so
	 * titles at 100 with an offset of 60 land at 100, 160, 220, 280 and 340.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (m_elfIconBitmap != null) {
			canvas.drawBitmap(m_elfIconBitmap, m_elfIconLeft, m_elfIconTop, null);
		}
		
		// One paint serves the centered title and the left-aligned values, so its color and
		// alignment are reset before each use.
		m_valuesPaint.setColor(m_titleColor);
		m_valuesPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(m_dialogTitle, getWidth() / 2, m_dialogTitleTop, m_valuesPaint);
		
		m_valuesPaint.setColor(m_valuesColor);
		m_valuesPaint.setTextAlign(Paint.Align.LEFT);
		float cursor1 = m_titlesTop;
		float cursor2 = m_valuesTop;
		float left = m_textLeft;
		canvas.drawText(m_xpTitle, left, cursor1, m_titlesPaint);
		canvas.drawText(m_xp, left, cursor2, m_valuesPaint);
		
		cursor1 += m_rowOffset;
		cursor2 += m_rowOffset;
		canvas.drawText(m_healingRefillTitle, left, cursor1, m_titlesPaint);
		canvas.drawText(m_healingRefill, left, cursor2, m_valuesPaint);
		
		cursor1 += m_rowOffset;
		cursor2 += m_rowOffset;
		canvas.drawText(m_energyRefillTitle, left, cursor1, m_titlesPaint);
		canvas.drawText(m_energyRefill, left, cursor2, m_valuesPaint);
		
		cursor1 += m_rowOffset;
		cursor2 += m_rowOffset;
		canvas.drawText(m_scanRangeTitle, left, cursor1, m_titlesPaint);
		canvas.drawText(m_scanRange, left, cursor2, m_valuesPaint);
		
		cursor1 += m_rowOffset;
		cursor2 += m_rowOffset;
		canvas.drawText(m_digRangeTitle, left, cursor1, m_titlesPaint);
		canvas.drawText(m_digRange, left, cursor2, m_valuesPaint);
		
		int level;
		Player player = Player.GetInstance();
		int hp = player.GetHp();
		int maxHp = player.GetMaxHp();
		String progressText;
		// The bar is drawn only when the maximum is positive, which avoids dividing by zero. Its
		// width uses integer math: a 200-pixel bitmap with 30 of 120 HP gives 50 pixels. The
		// source rect crops the left part of the bitmap, so the bar is clipped rather than
		// stretched.
		if (maxHp > 0) {
			level = m_hpBarBitmap.getWidth() * hp / maxHp;
			m_dstRect.left = m_hpProgressBarLeft;
			m_dstRect.top = m_hpProgressBarTop;
			m_dstRect.right = m_dstRect.left + level;
			m_dstRect.bottom = m_dstRect.top + m_hpBarBitmap.getHeight();
			m_srcRect.set(0, 0, level, m_hpBarBitmap.getHeight());

			canvas.drawBitmap(m_hpBarBitmap, m_srcRect, m_dstRect, null);
			
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append(hp).append("/").append(maxHp);
			progressText = m_stringBuilder.toString();

			// The text is drawn twice at the same spot, first filled and stroked in the stroke
			// color, then filled white on top, which leaves an outline around white text.
			m_progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			m_progressPaint.setColor(Consts.STROKE_COLOR);
			canvas.drawText(progressText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);

			m_progressPaint.setStyle(Paint.Style.FILL);
			m_progressPaint.setColor(Color.WHITE);
			canvas.drawText(progressText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);
		}	

		int ep = player.GetEp();
		int maxEp = player.GetMaxEp();
		// Same steps as the HP bar, reusing the shared rects, builder and paint.
		if (maxEp > 0) {
			level = m_epBarBitmap.getWidth() * ep / maxEp;
			m_dstRect.left = m_epProgressBarLeft;
			m_dstRect.top = m_epProgressBarTop;
			m_dstRect.right = m_dstRect.left + level;
			m_dstRect.bottom = m_dstRect.top + m_epBarBitmap.getHeight();
			m_srcRect.set(0, 0, level, m_epBarBitmap.getHeight());

			canvas.drawBitmap(m_epBarBitmap, m_srcRect, m_dstRect, null);
			
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append(ep).append("/").append(maxEp);
			progressText = m_stringBuilder.toString();

			m_progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			m_progressPaint.setColor(Consts.STROKE_COLOR);
			canvas.drawText(progressText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);

			m_progressPaint.setStyle(Paint.Style.FILL);
			m_progressPaint.setColor(Color.WHITE);
			canvas.drawText(progressText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);
		}
	}
	
	/**
	 * Only GONE triggers cleanup; every other visibility value just passes through to the
	 * superclass.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if (visibility == View.GONE) {

			Recycler.RecycleViewBackground(this);
			// The background is detached after its bitmap is recycled, so the view no longer holds
			// the recycled image.
			setBackgroundDrawable(null);
			
			m_helpButton.Recycle();
			m_helpButton = null;

			m_closeButton.Recycle();
			m_closeButton = null;

			m_inventoryButton.Recycle();
			m_inventoryButton = null;

			m_showHomeButton.Recycle();
			m_showHomeButton = null;

            m_changeHomeButton.Recycle();
            m_changeHomeButton = null;

			if (m_hpBarBitmap != null) {
				m_hpBarBitmap.recycle();
				m_hpBarBitmap = null;
			}
			
			if (m_epBarBitmap != null) {
				m_epBarBitmap.recycle();
				m_epBarBitmap = null;
			}
			
			// Shares the lock with SetBitmap: if the icon has already been delivered it is
			// recycled here; if not, the cancel flag is set and the load is cancelled, so a late
			// callback assigns nothing.
			synchronized(this) {
				if (m_elfIconBitmap == null) {
					if (m_elfIconResourceStr != null) {
						m_bitmapLoadCanceled = true;
						ResourceManager.GetInstance().CancelLoadImage(m_elfIconResourceStr, this, false);
					}
				} else {
					m_elfIconBitmap.recycle();
					m_elfIconBitmap = null;
				}
			}

			// Ends the timed analytics event for opening the profile, but only outside the
			// tutorial.
			if (!TutorialManager.GetInstance().IsRunning()) {
				FlurryUtil.EndTimedEvent("Open profile.");
			}
		}
	}

	/**
	 * Runs with m_bitmapLoadCanceled checked under the lock, so nothing is assigned after the view
	 * was set GONE. A late icon asks for a redraw.
	 */
	@Override
	public void SetBitmap (Bitmap bitmap, int loadId) {
		synchronized(this) {
			Rect rect;
			if (!m_bitmapLoadCanceled) {
				// The progress indicator is hidden whether or not a bitmap arrived.
				m_gameFrameView.SetProgressBarVisibility(View.GONE);
				if (bitmap != null) {
					Bitmap borderBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.ava_icon_place);
					Canvas canvas = null;
									
					// The frame is copied into a mutable ARGB_4444 bitmap so it can be drawn on,
					// and the icon is scaled into the whole frame; a 100-pixel frame with a
					// 200-pixel icon gives a scale of 0.5. Both source bitmaps are recycled once
					// their pixels have been copied.
					if (borderBitmap != null) {
						m_elfIconBitmap = borderBitmap.copy(Bitmap.Config.ARGB_4444, true);
						borderBitmap.recycle();
						
						rect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());		
						m_iconScaleWidth = (double) rect.width() / bitmap.getWidth();
						m_iconScaleHeight = (double) rect.height() / bitmap.getHeight();						
						canvas = new Canvas(m_elfIconBitmap);
						canvas.drawBitmap(bitmap, null, rect, null);
						bitmap.recycle();
					} else {
						m_elfIconBitmap = bitmap;
						rect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());	
						m_iconScaleWidth = (double) rect.width() / bitmap.getWidth();
						m_iconScaleHeight = (double) rect.height() / bitmap.getHeight();		
					}
					
					// The dead overlay reflects HP only at the moment the icon arrives.
					if (Player.GetInstance().GetHp() <= 0) {
						drawDeadSkullIcon(rect, canvas);
					}
				} else {
					// A missing icon is replaced by the x_image bitmap, and no skull is drawn on
					// it.
					m_elfIconBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
				}
				invalidate();
			}
		}
	}
	
	/**
	 * A null rect or canvas is built from m_elfIconBitmap, so this runs only after that field is
	 * set.
	 */
	private void drawDeadSkullIcon(Rect rect, Canvas canvas) {
		if ( rect == null ) {
			rect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());
		}
		
		if ( canvas == null ) {
			canvas = new Canvas(m_elfIconBitmap);
		}
		
		Bitmap skullBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.skull_icon);
		int width = skullBitmap.getWidth();
		int height = skullBitmap.getHeight();
		// The skull starts at its own size, anchored to the bottom-right corner of the icon rect.
		Rect skullRect = new Rect(rect.right - width, rect.bottom - height, rect.right, rect.bottom);
		
        // Adjusting the skull icon size by the icon scale
        int newWidth = (int)(skullRect.width() * m_iconScaleWidth + 0.5);
        int newHeight = (int)(skullRect.height() * m_iconScaleHeight + 0.5);
        skullRect.inset((newWidth - skullRect.width()) / 2, (newHeight - skullRect.height()) / 2);

		Paint paint = new Paint();
		int alpha = 120;
		paint.setColor(Color.argb(alpha, 0, 0, 0));
		// Darkens the icon by filling the whole rect with black at alpha 120, drawn through an
		// AvoidXfermode in AVOID mode keyed on color 0.
		paint.setXfermode(new AvoidXfermode(0, 0xFF, AvoidXfermode.Mode.AVOID));
		canvas.drawRect(rect, paint);
		
		canvas.drawBitmap(skullBitmap, null, skullRect, null);

		// The skull bitmap is recycled once it has been drawn into the icon.
		skullBitmap.recycle();
	}
}
