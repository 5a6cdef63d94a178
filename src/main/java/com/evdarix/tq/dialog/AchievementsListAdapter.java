/*
 * Builds the rows of an achievements list, each a horizontal row with an icon, a name that takes
 * the spare width, and a progress cell on the right. A row's views are created once and kept in a
 * ViewHolder stored in the row's tag, so a recycled row is only refilled. The icon is found by
 * resolving the achievement's icon name as a drawable resource, with a fallback image. The
 * progress cell shows "progress/amount" for unfinished achievements and the shared finish icon for
 * finished ones. The adapter reads the list it was given directly.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.consts.Fonts;

import java.util.ArrayList;

public class AchievementsListAdapter extends BaseAdapter {
	private ArrayList<Achievement> m_achievementsList;
	private Context m_context;
	/**
	 * Loaded once in the constructor and used as the progress background of every finished row.
	 */
	private Drawable m_finishIcon;

	public AchievementsListAdapter(Context context,
			ArrayList<Achievement> achievmentList) {
		m_context = context;
		m_achievementsList = achievmentList;
		m_finishIcon = ResourceManager.GetInstance().LoadDrawable(
				R.drawable.valid_icon);
	}

	@Override
	public int getCount() {
		return m_achievementsList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_achievementsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id stays tied to an achievement only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Achievement atachievmant = m_achievementsList.get(position);

		ViewHolder holder;
		// Only a fresh row builds and styles its views; a recycled convertView already carries its
		// ViewHolder in its tag, so this setup runs once per row view.
		if (convertView == null) {
			LinearLayout linearLayout = new LinearLayout(m_context);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder();
			holder.m_image = new ImageView(m_context);
			holder.m_text = new TQTextView(m_context);
			holder.m_text.setTypeface(Fonts.BOLD_CONDENSED);
			holder.m_text.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
			// Colour states are matched in order: the first entry applies while pressed, and the
			// empty state set matches every other state, so it must stay last.
			int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {}};
			int[] colors = new int[] {
			    Color.parseColor("#323232"),
			    Color.parseColor("#fe931e")};
			
			ColorStateList colorsList = new ColorStateList(states, colors);
			holder.m_text.setTextColor(colorsList);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			linearLayout.addView(holder.m_image, params);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1);
			int marginLeft = m_context.getResources().getDimensionPixelOffset(
					R.dimen.achv_dialog_values_margin);
			params.leftMargin = marginLeft;
			linearLayout.addView(holder.m_text, params);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 0);
			params.leftMargin = marginLeft;
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			holder.m_progress = new TQTextView(m_context);
			holder.m_progress.setTypeface(Fonts.BOLD_CONDENSED);
			
			int[] colors2 = new int[] {
				    Color.parseColor("#323232"),
				    Color.parseColor("#f5e0aa")};
			
			ColorStateList colorsList2 = new ColorStateList(states, colors2);
			holder.m_progress.setTextColor(colorsList2);
			
			linearLayout.addView(holder.m_progress, params);

			linearLayout.setTag(holder);
			convertView = linearLayout;
		} else
			holder = (ViewHolder) convertView.getTag();

		// getIdentifier returns 0 when no drawable has that name, which selects the fallback image
		// below.
		int resIcon = m_context.getResources().getIdentifier(
				atachievmant.GetIcon(), "drawable", m_context.getPackageName());
		if (resIcon != 0) {
			holder.m_image.setImageDrawable(ResourceManager.GetInstance()
					.LoadDrawable(resIcon));
		} else {
			holder.m_image.setImageDrawable(ResourceManager.GetInstance()
					.LoadDrawable(R.drawable.x_image));
		}

		holder.m_text.setText(atachievmant.GetName());
		// Example: progress 3 and amount 10 shows "3/10" with no background, while a finished
		// achievement shows empty text over the finish icon. Both branches set text and background
		// because a recycled row may still hold the other state.
		if (!atachievmant.IsFinished()) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(atachievmant.GetProgress()).append("/")
					.append(atachievmant.GetAmount());
			holder.m_progress.setText(strBuilder);
			holder.m_progress.setBackgroundDrawable(null);
		} else {
			holder.m_progress.setText("");
			holder.m_progress.setBackgroundDrawable(m_finishIcon);
		}
		return convertView;

	}

	/**
	 * Holds the three child views of a row so a reused row needs no view lookups.
	 */
	public static class ViewHolder {
		TQTextView m_text;
		TQTextView m_progress;
		ImageView m_image;
	}

}
