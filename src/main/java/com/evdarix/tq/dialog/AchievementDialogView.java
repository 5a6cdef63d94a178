/*
 * Builds the panel that shows one achievement: its name painted straight onto the canvas, a tasks
 * heading, one row per task with icon, name and progress, then a rewards heading and a reward
 * line. The views are stacked in a RelativeLayout through BELOW rules that refer to fixed view
 * ids. The background is a bitmap when it loads and a plain color otherwise; onMeasure sizes the
 * panel to that bitmap or to a density-scaled 480x550 box. Setting the panel to GONE recycles the
 * background and ends the timed analytics event. The close button closes the panel through the
 * frame view when one is given, and otherwise dismisses the dialog.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.Task;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;

public class AchievementDialogView extends RelativeLayout {
	/**
	 * Fallback design size in unscaled pixels, multiplied by the density factor in onMeasure when
	 * no bitmap background is set.
	 */
	private static final double BACKGROUND_WIDTH = 480;
	private static final double BACKGROUND_HEIGHT = 550;

	private TextPaint m_textPaint;
	/**
	 * True only when the background bitmap loaded; onMeasure uses this flag to choose between the
	 * bitmap's intrinsic size and the fallback size.
	 */
	private boolean m_isBackgroundBitmap;
	/**
	 * Baseline y of the achievement name, which onDraw uses.
	 */
	private int m_nameTop;
	/**
	 * The name is painted in onDraw instead of being held by a child view.
	 */
	private String m_name;

	public AchievementDialogView(Context context, final GameFrameView gameFrameView,
			final Dialog dialog, Achievement achievement, Drawable achvIcon) {
		super(context);

		Bitmap background = ResourceManager.GetInstance().LoadImage(R.drawable.items_info_background, false);
		if (background == null) {
			setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			m_isBackgroundBitmap = false;
		} else {
			// setTargetDensity scales the bitmap to the screen density, so the intrinsic size read
			// in onMeasure matches the pixels on the display.
			BitmapDrawable d = new BitmapDrawable(background);
			d.setTargetDensity(getResources().getDisplayMetrics());
			setBackgroundDrawable(d);
			m_isBackgroundBitmap = true;
		}

		final ButtonView closeButton = new ButtonView(context, R.drawable.close_btn);
		// When both gameFrameView and dialog are null, a click does nothing.
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gameFrameView != null) {
					gameFrameView.CloseCurrentPanel();
				} else if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		LayoutParams layoutParams;
		Resources res = context.getResources();
		int topMargin = res.getDimensionPixelOffset(R.dimen.achv_dialog_close_button_top);
		// The close button sits centered horizontally, at a top margin taken from resources.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = topMargin;
		layoutParams.addRule(CENTER_HORIZONTAL);
		addView(closeButton, layoutParams);

		ButtonView questionButton = new ButtonView(context.getApplicationContext(), R.drawable.left_question_btn);
		questionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 12 is the achievements help page
				HelpDialog.ShowHelpDialog(12);
			}
		});
		// The help button is pinned to the top-right corner.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.topMargin = res.getDimensionPixelOffset(R.dimen.achv_dialog_help_top_margin);
		addView(questionButton, layoutParams);

		int tasksTitleColor = Color.parseColor("#f5e0aa");
		int achvRewardColor = Color.parseColor("#fe931e");
		int achvTaskColor = Color.parseColor("#f9eac1");

		float achvNameTextSize = res.getDimension(R.dimen.achv_dialog_name_text_size);
		float achvTaskNameTextSize = res.getDimension(R.dimen.info_dialog_values_text_size);

		// Because the alignment is CENTER, the x passed to drawText is the middle of the text,
		// which is why onDraw passes half the view width.
		m_textPaint = new TextPaint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setTextSize(achvNameTextSize);
		m_textPaint.setColor(Color.parseColor("#f9eac1"));
		m_nameTop = res.getDimensionPixelOffset(R.dimen.achv_dialog_title_top_margin);

		int leftMargin = res.getDimensionPixelOffset(R.dimen.item_info_left_column_margin);
		int achvNameTop = res.getDimensionPixelOffset(R.dimen.achv_dialog_title_top);
		int margin = res.getDimensionPixelOffset(R.dimen.achv_dialog_values_margin);

		TQTextView tasksTitleTextView = new TQTextView(context);
		tasksTitleTextView.setTypeface(Fonts.BOLD_CONDENSED);
		// Id 1111 lets the task list be placed below this heading; ids 2222 and 3333 play the same
		// role for the views placed below them.
		tasksTitleTextView.setId(1111);
		tasksTitleTextView.setTextColor(tasksTitleColor);
		tasksTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, achvNameTextSize);
		tasksTitleTextView.setText(res.getString(R.string.tasks));
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = achvNameTop;
		addView(tasksTitleTextView, layoutParams);

		// One builder is reused for every progress string and for the reward line, and it is
		// cleared before each use.
		StringBuilder strBuilder = new StringBuilder();

		ResourceManager resMan = ResourceManager.GetInstance();
		String thePackage = context.getPackageName();

		m_name = achievement.GetName();

		int achievementTasksCount = achievement.GetTasksCount();
		// With no tasks, neither the task list nor the rewards section is added, so only the
		// buttons, the name and the tasks heading appear.
		if (achievementTasksCount > 0) {
			LinearLayout achievmentTasksLayout = new LinearLayout(context);
			achievmentTasksLayout.setId(2222);
			achievmentTasksLayout.setOrientation(LinearLayout.VERTICAL);
			// All rows share this one params object, so each row gets half the margin above it.
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			linearLayoutParams.topMargin = margin / 2;

			for (int i = 0; i < achievementTasksCount; i++) {
				TQTextView achvTaskNameTextView = new TQTextView(context);
				achvTaskNameTextView.setGravity(Gravity.CENTER_VERTICAL);
				achvTaskNameTextView.setTypeface(Fonts.BOLD_CONDENSED);
				achvTaskNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, achvTaskNameTextSize);
				achvTaskNameTextView.setTextColor(achvRewardColor);

				TQTextView achvTaskProgressNameTextView = new TQTextView(context);
				achvTaskProgressNameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				achvTaskProgressNameTextView.setTypeface(Fonts.BOLD_CONDENSED);
				achvTaskProgressNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, achvTaskNameTextSize);
				achvTaskProgressNameTextView.setTextColor(achvTaskColor);

				Task task = achievement.GetTask(i);

				achvTaskNameTextView.setText(task.GetName());
				// The builder is cleared so that the previous row's text does not carry over.
				strBuilder.delete(0, strBuilder.length());

				// For distance-type tasks, progress and amount both go through
				// Formatter.ConvertDistanceToString; other tasks show raw numbers, for example
				// progress 3 of amount 10 gives "3/10".
				if (needToConvertToDistance(task.GetTaskType())) {
					achvTaskProgressNameTextView.setText(strBuilder
							.append(Formatter.ConvertDistanceToString(task.GetProgress())).append("/")
							.append(Formatter.ConvertDistanceToString(task.GetAmount())).toString());
				} else {
					achvTaskProgressNameTextView.setText(strBuilder.append(task.GetProgress()).append("/")
							.append(task.GetAmount()).toString());
				}

				ImageView imageView = new ImageView(context);
				// getIdentifier returns 0 when no drawable has the task's icon name, and the
				// x_image drawable is used instead.
				int achvPictureId = res.getIdentifier(task.GetIcon(), "drawable", thePackage);
				if (achvPictureId != 0) {
					imageView.setImageDrawable(resMan.LoadDrawable(achvPictureId));
				} else {
					imageView.setImageDrawable(resMan.LoadDrawable(R.drawable.x_image));
				}

				LinearLayout achvTaskLine = new LinearLayout(context);
				achvTaskLine.setGravity(Gravity.CENTER_VERTICAL);
				achvTaskLine.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 0f);
				imageParam.rightMargin = margin;
				achvTaskLine.addView(imageView, imageParam);

				LinearLayout.LayoutParams taskNameParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1f);
				taskNameParam.rightMargin = margin;
				achvTaskLine.addView(achvTaskNameTextView, taskNameParam);

				LinearLayout.LayoutParams progressParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 0f);
				progressParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				achvTaskLine.addView(achvTaskProgressNameTextView, progressParam);

				achievmentTasksLayout.addView(achvTaskLine, linearLayoutParams);
			}

			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			layoutParams.leftMargin = res.getDimensionPixelOffset(R.dimen.achv_dialog_left_margin);
			layoutParams.rightMargin = res.getDimensionPixelOffset(R.dimen.achv_dialog_right_margin);
			layoutParams.topMargin = margin;
			layoutParams.addRule(RelativeLayout.BELOW, tasksTitleTextView.getId());
			addView(achievmentTasksLayout, layoutParams);

			// Each part after the first non-zero one is prefixed with ", "; for example XP 50,
			// gold 0 and gems 2 give "+50 XP, +2" followed by the gems label, and all-zero rewards
			// leave the line empty.
			boolean needToComa = true;
			int rewardGold = achievement.GetGoldReward();
			int rewardGems = achievement.GetGemsReward();
			int rewardXp = achievement.GetXpReward();
			strBuilder.delete(0, strBuilder.length());
			if (rewardXp > 0) {
				strBuilder.append("+").append(rewardXp).append(" XP");
				needToComa = false;
			}

			if (rewardGold > 0) {
				if (!needToComa) {
					strBuilder.append(", ");
				}
				needToComa = false;
				strBuilder.append("+").append(rewardGold).append(" ").append(res.getString(R.string.gold));
			}

			if (rewardGems > 0) {
				if (!needToComa) {
					strBuilder.append(", ");
				}
				// Gems is the last part, so the flag is not updated here.
				strBuilder.append("+").append(rewardGems).append(" ").append(res.getString(R.string.gems));
			}

			TQTextView rewardTitleTextView = new TQTextView(context);
			rewardTitleTextView.setTypeface(Fonts.BOLD_CONDENSED);
			rewardTitleTextView.setId(3333);
			rewardTitleTextView.setTextColor(tasksTitleColor);
			rewardTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, achvNameTextSize);
			rewardTitleTextView.setText(res.getString(R.string.rewards));
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = leftMargin;
			// A double margin separates the rewards section from the task list.
			layoutParams.topMargin = margin * 2;
			layoutParams.addRule(RelativeLayout.BELOW, achievmentTasksLayout.getId());
			addView(rewardTitleTextView, layoutParams);

			TQTextView rewardsValuesTextView = new TQTextView(context);
			rewardsValuesTextView.setTypeface(Fonts.BOLD_CONDENSED);
			rewardsValuesTextView.setTextColor(achvRewardColor);
			rewardsValuesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, achvTaskNameTextSize);
			rewardsValuesTextView.setText(strBuilder.toString());
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = leftMargin;
			layoutParams.topMargin = margin / 2;
			layoutParams.addRule(RelativeLayout.BELOW, rewardTitleTextView.getId());
			addView(rewardsValuesTextView, layoutParams);
		}
	}

	/**
	 * On GONE the background bitmap is recycled and the drawable detached so that the view does
	 * not draw a recycled bitmap; the timed event is ended only when the tutorial is not running.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (GONE == visibility) {
			Recycler.RecycleViewBackground(this);
			setBackgroundDrawable(null);

			if (!TutorialManager.GetInstance().IsRunning()) {
				FlurryUtil.EndTimedEvent("Open achievment info dialog.");
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// x at half the width combines with the CENTER alignment to center the name, and m_nameTop
		// is the text baseline, not its top edge.
		canvas.drawText(m_name, getWidth() / 2, m_nameTop, m_textPaint);
	}

	/**
	 * Replaces the size the parent asked for with a fixed size while keeping the parent's measure
	 * mode; for example, a density factor of 1.5 without a bitmap gives 720 by 825 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable background = getBackground();
		if (m_isBackgroundBitmap && background != null) {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(background.getIntrinsicWidth(),
							MeasureSpec.getMode(widthMeasureSpec)),
					MeasureSpec.makeMeasureSpec(background.getIntrinsicHeight(),
							MeasureSpec.getMode(heightMeasureSpec)));
		} else {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int) (ResourceManager.GetInstance().GetDensityScaleFactor() * BACKGROUND_WIDTH),
							MeasureSpec.getMode(widthMeasureSpec)),
					MeasureSpec.makeMeasureSpec(
							(int) (ResourceManager.GetInstance().GetDensityScaleFactor() * BACKGROUND_HEIGHT),
							MeasureSpec.getMode(heightMeasureSpec)));
		}
	}

	/**
	 * These three task types count their progress and amount as distances.
	 */
	private boolean needToConvertToDistance(String taskType) {
		return "WALK".equals(taskType) || "TELEPORT".equals(taskType)
				|| "MINI_TELEPORT".equals(taskType);
	}
}
