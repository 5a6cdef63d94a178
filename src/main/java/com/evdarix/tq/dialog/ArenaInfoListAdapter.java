/*
 * Feeds a leaderboard list, one row per LeaderBoardUserInfo, each row built in code as a
 * horizontal LinearLayout holding an avatar icon, the name, the level and the wins count. The
 * constructor prepares pressed and unpressed text colors and nine-patch row backgrounds.
 * SetInfoList supplies the data and the online flag that getCount, getItem and getView then read.
 * getView reuses rows through a ViewHolder stored as the view tag, highlights the local player's
 * row, and builds one composed avatar bitmap per gender and race pair on first need, cached in
 * four fields that every row shares. Recycle releases the row and avatar bitmaps and nulls their
 * fields; after that, getView falls back to background resource ids and rebuilds avatars on
 * demand.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.LeaderBoardUserInfo;
import com.evdarix.tq.protocol.RaceType;

import java.util.Vector;

public class ArenaInfoListAdapter extends BaseAdapter
{
	/**
	 * Kept by reference exactly as passed to SetInfoList; while it is null, getCount reports 0 and
	 * getItem returns null.
	 */
	private Vector<LeaderBoardUserInfo> m_arenaInfoList;
	
	/**
	 * View holder for the arena info list rows.
	 */
	public static class ViewHolder
	{
		long m_position;
		ImageView m_image;
		TQTextView m_name;
		TQTextView m_level;
		TQTextView m_vicotoriesCount;
		/**
		 * User id last bound to this row, compared on reuse to drop a stale avatar.
		 */
		int m_id;
	}
	
	private Context m_context;
	/**
	 * Composed avatars, one per gender and race pair, created by the first getView that needs them
	 * and shared by every row with that pair until Recycle.
	 */
	private Bitmap m_iconMaleDayBitmap;
	private Bitmap m_iconMaleNightBitmap;
	private Bitmap m_iconFemaleDayBitmap;
	private Bitmap m_iconFemaleNightBitmap;
	private final String m_winsStr;
	private final String m_levelStr;
	private GameFrameView m_gameFrameView;
	private Bitmap m_rowBitmap;
	private Bitmap m_selectedRowBitmap;
	private NinePatchDrawable m_rowDrawable;
	private NinePatchDrawable m_selectedRowDrawable;
	private ColorStateList m_textColor;
	private ColorStateList m_secondTextColor;
	/**
	 * When true, the wins column is bound to empty text.
	 */
	private boolean m_isOnline;
	
	public ArenaInfoListAdapter(Context context, GameFrameView gameFrameView, View arenasLayout)
	{		
		m_context = context;
		
		Resources res = context.getResources();
		m_winsStr = res.getString(R.string.wins);
		m_levelStr = res.getString(R.string.user_info_level);
		m_gameFrameView = gameFrameView;
		
		int fontColor = Color.parseColor("#fe931e");
		// ColorStateList takes the first state set that matches, and the empty set matches any
		// state, so it must come last as the default: gray while pressed, the parsed color
		// otherwise.
		int[][] statesPressedList = {{android.R.attr.state_pressed}, {}};
		int[] colorsPressedList = {Color.GRAY, fontColor};
		m_textColor = new ColorStateList(statesPressedList, colorsPressedList);
		
		fontColor = Color.parseColor("#f5e0aa");
		statesPressedList = new int[][]{{android.R.attr.state_pressed}, {}};
		colorsPressedList = new int[]{Color.GRAY, fontColor};
		m_secondTextColor = new ColorStateList(statesPressedList, colorsPressedList);
		
		// The bitmap is wrapped in a NinePatchDrawable only if it carries a valid nine-patch
		// chunk; otherwise the field stays null and getView uses the resource id instead.
		m_rowBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_item);
		if ((m_rowBitmap != null) && NinePatch.isNinePatchChunk(m_rowBitmap.getNinePatchChunk()))
		{
			byte[] chunk = m_rowBitmap.getNinePatchChunk();
			// Density-scaled padding, truncated to int; for example a factor of 1.5 gives 17 * 1.5
			// = 25.5, stored as 25 pixels on each side.
			int padding = (int)(17.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
			Rect paddingRect = new Rect(padding, padding, padding, padding); 
			m_rowDrawable = new NinePatchDrawable(context.getResources(), m_rowBitmap, chunk, paddingRect, null);
		}
		
		m_selectedRowBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_item_pressed);
		if ((m_selectedRowBitmap != null) && NinePatch.isNinePatchChunk(m_selectedRowBitmap.getNinePatchChunk()))
		{
			byte[] chunk = m_selectedRowBitmap.getNinePatchChunk();
			int padding = (int)(17.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
			Rect paddingRect = new Rect(padding, padding, padding, padding);
			m_selectedRowDrawable = new NinePatchDrawable(context.getResources(), m_selectedRowBitmap, chunk, paddingRect, null);
		}
	}
	
	/**
	 * Only swaps the data and the mode; it does not notify the list, so the caller has to trigger
	 * a refresh.
	 */
	public void SetInfoList(Vector<LeaderBoardUserInfo> arenasInfoList, boolean isOnline)
	{
		m_arenaInfoList = arenasInfoList;
		m_isOnline = isOnline;
	}
	
	@Override
	public int getCount()
	{
		return m_arenaInfoList != null ? m_arenaInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return m_arenaInfoList != null ? m_arenaInfoList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids follow list order rather than users.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// No null check is needed here, because a ListView only asks for positions below getCount,
		// which is 0 while the list is null.
		LeaderBoardUserInfo info = m_arenaInfoList.get(position);
		
		ViewHolder arenasInfoView;
		if (convertView == null)
		{
			LinearLayout arenaInfoLayout = new LinearLayout(m_context);
			arenaInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
			arenaInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
			arenaInfoLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			
			arenasInfoView = new ViewHolder();
			arenasInfoView.m_image = new ImageView(m_context);
			
			arenasInfoView.m_name = new TQTextView(m_context);
			arenasInfoView.m_name.setSingleLine(false);
			arenasInfoView.m_name.setEllipsize(TextUtils.TruncateAt.END);
			arenasInfoView.m_name.setTypeface(Fonts.BOLD_CONDENSED);
			arenasInfoView.m_name.setTextColor(m_textColor);
			// The icon, level and wins views take weight 0 and keep their natural width, while the
			// name takes weight 1 and fills the remaining space, so a long name wraps and is
			// ellipsized instead of pushing the right-hand columns out.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			arenaInfoLayout.addView(arenasInfoView.m_image, layoutParams);
			
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams.leftMargin = m_context.getResources().getDimensionPixelOffset(R.dimen.achv_dialog_values_margin);
			arenaInfoLayout.addView(arenasInfoView.m_name, layoutParams);
			
			// The level and wins views share this one LayoutParams instance, so both get the same
			// margin and vertical centering.
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			layoutParams.leftMargin = m_context.getResources().getDimensionPixelOffset(R.dimen.achv_dialog_values_margin);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			
			arenasInfoView.m_level = new TQTextView(m_context);
			arenasInfoView.m_level.setTypeface(Fonts.BOLD_CONDENSED);
			arenasInfoView.m_level.setTextColor(m_secondTextColor);
			arenaInfoLayout.addView(arenasInfoView.m_level, layoutParams);
			
			arenasInfoView.m_vicotoriesCount = new TQTextView(m_context);
			arenasInfoView.m_vicotoriesCount.setTypeface(Fonts.BOLD_CONDENSED);
			arenasInfoView.m_vicotoriesCount.setTextColor(m_secondTextColor);
			arenaInfoLayout.addView(arenasInfoView.m_vicotoriesCount, layoutParams);
			
			arenaInfoLayout.setTag(arenasInfoView);
			convertView = arenaInfoLayout;
		}
		else
		{
			arenasInfoView = (ViewHolder)convertView.getTag();
			// A recycled row is always rebound, since the data or the online mode may have changed
			// even for the same user id. New holders never reach this check because they take the
			// convertView == null branch.
			if (arenasInfoView.m_id != info.getUserId())
			{
				// Removes the previous user's avatar from the reused row before a new one is
				// chosen below.
				arenasInfoView.m_image.setImageBitmap(null);
			}
		}
		
		// Store the id before binding, so the check above can tell the next time this view is
		// recycled whether it held a different user.
		arenasInfoView.m_id = info.getUserId();
		
		// The local player's own row gets the pressed-style background as a highlight; every other
		// row gets the normal one.
		if (arenasInfoView.m_id == Player.GetInstance().GetId())
		{
			if (m_selectedRowDrawable != null)
			{
				convertView.setBackgroundDrawable(m_selectedRowDrawable);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.quick_action_item_pressed);
			}
		}
		else
		{
			if (m_rowDrawable != null)
			{
				convertView.setBackgroundDrawable(m_rowDrawable);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.quick_action_item);
			}
		}
		
		arenasInfoView.m_name.setText(info.getUserName());
		// For example, a level of 12 is shown as m_levelStr followed by "12".
		arenasInfoView.m_level.setText(m_levelStr + Integer.toString(info.getLevel()));
		// Online mode blanks the wins text instead of removing the view, so the same row layout
		// serves both modes.
		if (m_isOnline)
		{
			arenasInfoView.m_vicotoriesCount.setText("");
		}
		else
		{
			arenasInfoView.m_vicotoriesCount.setText(m_winsStr + Integer.toString(info.getVictoriesCount()));	
		}
		
		// Gender (male or anything else) and race (DAY or anything else) select one of four
		// caches. The first row for a pair loads its file named by Consts, composes it onto the
		// placeholder background and caches the result; later rows reuse that bitmap.
		if (info.getGender().getGender() == Gender.GenderEnum.MALE)
		{
			if (info.getRaceType().getRaceType() == RaceType.RaceTypeEnum.DAY)
			{
				if (m_iconMaleDayBitmap == null)
				{
					String filename = Consts.GetElfIconString(info.getGender().getGender(), info.getRaceType().getRaceType());
					Bitmap image = ResourceManager.GetInstance().LoadImage(filename);
					
					if (image != null)
					{
						m_iconMaleDayBitmap = getComposedIconBitmap(image);
						image.recycle();
						
						if ((arenasInfoView.m_image != null) && (m_iconMaleDayBitmap != null))
						{
							arenasInfoView.m_image.setImageBitmap(m_iconMaleDayBitmap);
						}
					}
					else if (arenasInfoView.m_image != null)
					{
						// If the avatar file fails to load, the row shows the x_image placeholder
						// and nothing is cached, so the next row with the same pair tries loading
						// again.
						Bitmap backgroundRes = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
						arenasInfoView.m_image.setImageBitmap(backgroundRes);
					}
				}
				else if (arenasInfoView.m_image != null)
				{
					if (m_iconMaleDayBitmap != null)
					{
						arenasInfoView.m_image.setImageBitmap(m_iconMaleDayBitmap);
					}
				}
			}
			else
			{
				if (m_iconMaleNightBitmap == null)
				{
					String filename = Consts.GetElfIconString(info.getGender().getGender(), info.getRaceType().getRaceType());
					Bitmap image = ResourceManager.GetInstance().LoadImage(filename);
					
					if (image != null)
					{
						m_iconMaleNightBitmap = getComposedIconBitmap(image);
						image.recycle();
						
						if ((arenasInfoView.m_image != null) && (m_iconMaleNightBitmap != null))
						{
							arenasInfoView.m_image.setImageBitmap(m_iconMaleNightBitmap);
						}
					}
					else if (arenasInfoView.m_image != null)
					{
						Bitmap backgroundRes = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
						arenasInfoView.m_image.setImageBitmap(backgroundRes);
					}
				}
				else if (arenasInfoView.m_image != null)
				{
					arenasInfoView.m_image.setImageBitmap(m_iconMaleNightBitmap);
				}
			}
		}
		else
		{
			if (info.getRaceType().getRaceType() == RaceType.RaceTypeEnum.DAY)
			{
				if (m_iconFemaleDayBitmap == null)
				{
					String filename = Consts.GetElfIconString(info.getGender().getGender(), info.getRaceType().getRaceType());
					Bitmap image = ResourceManager.GetInstance().LoadImage(filename);
					
					if (image != null)
					{
						m_iconFemaleDayBitmap = getComposedIconBitmap(image);
						image.recycle();
						
						if ((arenasInfoView.m_image != null) && (m_iconFemaleDayBitmap != null))
						{
							arenasInfoView.m_image.setImageBitmap(m_iconFemaleDayBitmap);
						}
					}
					else if (arenasInfoView.m_image != null)
					{
						Bitmap backgroundRes = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
						arenasInfoView.m_image.setImageBitmap(backgroundRes);
					}
				}
				else if (arenasInfoView.m_image != null)
				{
					if (m_iconFemaleDayBitmap != null)
					{
						arenasInfoView.m_image.setImageBitmap(m_iconFemaleDayBitmap);
					}
				}
			}
			else
			{
				if (m_iconFemaleNightBitmap == null)
				{
					String filename = Consts.GetElfIconString(info.getGender().getGender(), info.getRaceType().getRaceType());
					Bitmap image = ResourceManager.GetInstance().LoadImage(filename);
					
					if (image != null)
					{
						m_iconFemaleNightBitmap = getComposedIconBitmap(image);
						image.recycle();
						
						if ((arenasInfoView.m_image != null) && (m_iconFemaleNightBitmap != null))
						{
							arenasInfoView.m_image.setImageBitmap(m_iconFemaleNightBitmap);
						}
					}
					else if (arenasInfoView.m_image != null)
					{
						Bitmap backgroundRes = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
						arenasInfoView.m_image.setImageBitmap(backgroundRes);
					}
				}
				else if (arenasInfoView.m_image != null)
				{
					if (m_iconFemaleNightBitmap != null)
					{
						arenasInfoView.m_image.setImageBitmap(m_iconFemaleNightBitmap);
					}
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Loads the placeholder background and copies it into a mutable ARGB_4444 bitmap, because
	 * Canvas can only draw into a mutable bitmap. It then recycles the loaded original, stretches
	 * bmp over the whole copy and recycles bmp, so the result has the background's size and the
	 * caller must not use bmp afterwards.
	 */
	private Bitmap getComposedIconBitmap(Bitmap bmp)
	{
		Bitmap iconBackround = ResourceManager.GetInstance().LoadImage(R.drawable.ava_icon_place);		
		Bitmap newBackround = iconBackround.copy(Bitmap.Config.ARGB_4444, true);
		iconBackround.recycle();
				
		Rect inImageRect = new Rect(0, 0, newBackround.getWidth(), newBackround.getHeight());
		
		Canvas canvas = new Canvas(newBackround);
		// A null source rect draws all of bmp scaled into the destination; for example, a 64x64
		// avatar on a 96x96 background covers the full 96x96.
		canvas.drawBitmap(bmp, null, inImageRect, null);
		bmp.recycle();
		
		return newBackround;
	}
	
	/**
	 * The drawables are nulled first because they wrap the row bitmaps recycled just below; with
	 * them null, getView switches to setBackgroundResource.
	 */
	public void Recycle()
	{
		m_rowDrawable = null;
		m_selectedRowDrawable = null;
		if (m_rowBitmap != null)
		{
			m_rowBitmap.recycle();
			m_rowBitmap = null;
		}
		
		if (m_selectedRowBitmap != null)
		{
			m_selectedRowBitmap.recycle();
			m_selectedRowBitmap = null;
		}
		
		if (m_iconMaleDayBitmap != null)
		{
			m_iconMaleDayBitmap.recycle();
			m_iconMaleDayBitmap = null;
		}
		
		if (m_iconMaleNightBitmap != null)
		{
			m_iconMaleNightBitmap.recycle();
			m_iconMaleNightBitmap = null;
		}
		
		if (m_iconFemaleDayBitmap != null)
		{
			m_iconFemaleDayBitmap.recycle();
			m_iconFemaleDayBitmap = null;
		}
		
		if (m_iconFemaleNightBitmap != null)
		{
			m_iconFemaleNightBitmap.recycle();
			m_iconFemaleNightBitmap = null;
		}
	}
}
