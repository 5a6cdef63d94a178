/*
 * Feeds a ListView of recent attackers, building each row in code from an icon, a name and an
 * elapsed-time label. getView reuses a recycled row's ViewHolder: if it still shows the same
 * attacker id, only the time is refreshed. Otherwise its icon bitmap is recycled, the row is
 * rebound, and an icon load is requested from ResourceManager with the holder as receiver. The
 * holder's SetBitmap then draws the icon onto a frame after checking the bound position and the
 * dismissed flag. m_lockObject is shared by Dismiss, SetBitmap and getView's recycle step.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;

import java.util.ArrayList;

public class LastAttackersListAdapter extends BaseAdapter {

	/**
	 * The holder is also the BitmapContainer that ResourceManager hands the loaded icon to through
	 * SetBitmap.
	 */
	public static class ViewHolder implements BitmapContainer {
		Object m_lockObject = new Object();
		ImageView m_image;
		TQTextView m_text;
		TQTextView m_lastAttackTime;
		Bitmap m_iconBitmap;
		boolean m_isCreature;
		/**
		 * A value of -1 in m_colorOverlay and m_hslModifier means no modification; SetBitmap calls
		 * CreateModifiedBitmap only when either one is above -1.
		 */
		long m_colorOverlay;
		int m_hslModifier;
		/**
		 * The position this holder is currently bound to; bitmaps delivered for any other position
		 * are recycled as stale.
		 */
		long m_position;
		long m_id;
		/**
		 * Once set, every bitmap delivered later is recycled instead of shown.
		 */
		private boolean m_isDismissed = false;

		/**
		 * Marks the holder dead and frees the composed icon; after this, SetBitmap discards
		 * whatever arrives.
		 */
		public void Dismiss() {
			synchronized (m_lockObject) {
				m_isDismissed = true;
				if (m_iconBitmap != null) {
					m_iconBitmap.recycle();
					m_image.setImageBitmap(null);
				}
			}
		}

		@Override
		public void SetBitmap(Bitmap bitmap, int position) {
			// Rows are reused, so a load started earlier can arrive after a rebind. For example, a
			// holder moved from position 3 to 10 recycles the bitmap meant for 3.
			if (position != m_position) {
				if (bitmap != null)
					bitmap.recycle();
				return;
			}

			synchronized (m_lockObject) {
				if (m_isDismissed) {
					if (bitmap != null)
						bitmap.recycle();
					return;
				}

			}

			// A null result falls back to a creature or generic placeholder. The modifiers are
			// reset to -1 so the placeholder is drawn unmodified.
			if (bitmap == null) {
				if (m_isCreature)
					bitmap = ResourceManager.GetInstance().LoadImage(
							R.drawable.x_creature_icon);
				else
					bitmap = ResourceManager.GetInstance().LoadImage(
							R.drawable.x_image);
				m_colorOverlay = -1;
				m_hslModifier = -1;
			}

			if (bitmap != null) {

				if (m_colorOverlay > -1 || m_hslModifier > -1) {
					bitmap = ResourceManager.CreateModifiedBitmap(bitmap,
							m_colorOverlay, m_hslModifier);
				}

				Bitmap decor = ResourceManager.GetInstance().LoadImage(
						R.drawable.ava_icon_place);
				// A mutable copy of the frame is needed to draw into it; the loaded frame itself
				// is recycled right after copying.
				m_iconBitmap = decor.copy(Bitmap.Config.ARGB_4444, true);
				decor.recycle();
				Rect r = new Rect(0, 0, m_iconBitmap.getWidth(),
						m_iconBitmap.getHeight());
				Canvas c = new Canvas(m_iconBitmap);
				// A null source rect draws the whole icon, scaled to fill the frame's full size.
				c.drawBitmap(bitmap, null, r, null);
				if (m_image != null)
					m_image.setImageBitmap(m_iconBitmap);
				// Once drawn, the source is no longer needed; only m_iconBitmap stays alive and
				// shown.
				bitmap.recycle();
			}
		}
	}

	private Context m_context;
	private ArrayList<LastAttackers.Attacker> m_lastAttackersList;

	/**
	 * Reused for every time label so that building one does not create a new builder.
	 */
	private StringBuilder m_stringBuilder;
	/**
	 * The localized suffix appended after the formatted elapsed time.
	 */
	private String m_agoStr;

	public LastAttackersListAdapter(Context context,
			ArrayList<LastAttackers.Attacker> list) {
		m_context = context;
		m_lastAttackersList = list;

		m_stringBuilder = new StringBuilder();
		m_agoStr = context.getResources().getString(R.string.ago);
	}

	@Override
	public int getCount() {
		return m_lastAttackersList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_lastAttackersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are attacker ids, the same value getView compares to decide whether a reused row
		// needs rebinding.
		return m_lastAttackersList.get(position).GetId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LastAttackers.Attacker item = m_lastAttackersList.get(position);
		ViewHolder holder;
		// A new row is a horizontal layout of icon, name and time, and the holder is stored as its
		// tag.
		if (convertView == null) {

			LinearLayout linear = new LinearLayout(m_context);
			linear.setGravity(Gravity.CENTER_VERTICAL);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder();

			holder.m_image = new ImageView(m_context);
			holder.m_text = new TQTextView(m_context);
			holder.m_text.setSingleLine(false);
			holder.m_text.setEllipsize(TextUtils.TruncateAt.END);
			holder.m_text.setTypeface(Fonts.BOLD_CONDENSED);
			// The pressed state is listed before the empty fallback set, because the first
			// matching state wins; reversed, the pressed colour would never apply.
			ColorStateList csl = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed }, new int[0] },
					new int[] { Color.parseColor("#323232"),
							Color.parseColor("#fe931e") });
			holder.m_text.setTextColor(csl);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			linear.addView(holder.m_image, params);
			// Weight 1 makes the name take the leftover width, pushing the time label to the right
			// edge.
			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			int paddingSmall = m_context.getResources().getDimensionPixelOffset(
					R.dimen.achv_dialog_values_margin);
			params.leftMargin = paddingSmall;
			linear.addView(holder.m_text, params);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 0);
			params.leftMargin = paddingSmall;
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			holder.m_lastAttackTime = new TQTextView(m_context);
			holder.m_lastAttackTime.setTypeface(Fonts.BOLD_CONDENSED);
			ColorStateList csl2 = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed }, new int[0] },
					new int[] { Color.parseColor("#323232"),
							Color.parseColor("#f5e0aa") });
			holder.m_lastAttackTime.setTextColor(csl2);
			linear.addView(holder.m_lastAttackTime, params);

			linear.setTag(holder);
			convertView = linear;

		} else {

			holder = (ViewHolder) convertView.getTag();
			// Same attacker as before: only the time changes, so the current icon is kept and no
			// new load is started.
			if (holder.m_id == item.GetId()) {
				updateTextTime(item.GetUpdateTime(), holder.m_lastAttackTime);
				return convertView;
			} else {
				// For a different attacker, the old icon is cleared and recycled under the lock,
				// so it cannot race with Dismiss.
				holder.m_image.setImageBitmap(null);
				synchronized (holder.m_lockObject) {
					if (holder.m_iconBitmap != null) {
						holder.m_iconBitmap.recycle();
						holder.m_iconBitmap = null;
					}
				}
			}
		}
		holder.m_text.setText(item.GetName());
		updateTextTime(item.GetUpdateTime(), holder.m_lastAttackTime);
		holder.m_colorOverlay = item.GetColorOverlay();
		holder.m_hslModifier = item.GetHslModifier();
		holder.m_isCreature = item.IsCreature();
		// Position and id are set before the load request so that SetBitmap and later getView
		// calls can match against them.
		holder.m_position = position;
		holder.m_id = item.GetId();

		// The result comes back through holder.SetBitmap, tagged with this position.
		ResourceManager.GetInstance().LoadImage(item.GetIconString(), holder,
				position, true);
		// Binding the last row while the tutorial runs reports the event; rebinding that row
		// reports it again.
		if (TutorialManager.GetInstance().IsRunning()
				&& position == getCount() - 1)
			TutorialManager.GetInstance().OnEvent(
					TutorialManager.Event.LAST_ATTACKER_ON_SHOWN);

		return convertView;
	}

	/**
	 * Converts the millisecond difference from now into seconds; for example, an update 90,000 ms
	 * ago gives 90. An empty string from the formatter clears the label instead of showing a bare
	 * suffix.
	 */
	private void updateTextTime(long target, TQTextView lastAttackTime) {
		long lastAttacktime = System.currentTimeMillis() - target;
		lastAttacktime = lastAttacktime / 1000;
		String s = Formatter.ConvertElapsedTimeWithDaysToStringForChat(lastAttacktime);
		if (!s.equals("")) {
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append(s).append(m_agoStr);
			lastAttackTime.setText(m_stringBuilder);
		} else {
			lastAttackTime.setText("");
		}
	}
}
