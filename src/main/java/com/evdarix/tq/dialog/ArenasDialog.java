/*
 * Shows the arenas screen as a full-screen translucent dialog. On start it hides the game's map
 * and game views, clears the map tile cache and requests garbage collection. Its open period is
 * timed as an analytics event, begun in onStart and ended in onStop unless the tutorial is
 * running. GetButtonVisibleRect reports where the info or teleport button of the first visible
 * list row sits on screen, read through the ArenasListAdapter row tag.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.evdarix.tq.GameActivity;
import com.evdarix.tq.R;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

public class ArenasDialog extends Dialog
{
	public ArenasDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		GameActivity.m_mapView.setVisibility(View.GONE);
		GameActivity.m_gameView.setVisibility(View.GONE);
		GameActivity.m_mapView.getTileProvider().clearTileCache();
		// Requested right after dropping the tile cache so that memory can be reclaimed; System.gc
		// is only a hint to the runtime.
		System.gc();
		
		if (!TutorialManager.GetInstance().IsRunning())
		{
			FlurryUtil.LogEvent("Open arenas dialog", true);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The same tutorial check guards the start call in onStart, so the event's start and end
		// are skipped together when the tutorial is running at both points.
		if (!TutorialManager.GetInstance().IsRunning())
		{
			FlurryUtil.EndTimedEvent("Open arenas dialog");
		}
	}
	
	/**
	 * Returns an empty Rect whenever the list, its first child, the tag or the requested button is
	 * missing. getChildAt(0) is the first visible row, not necessarily list position 0, and the
	 * rect is that button's visible part in global screen coordinates.
	 */
	public Rect GetButtonVisibleRect(boolean infoButton)
	{
		Rect visibleRect = new Rect();
		
		ListView arenasListView = (ListView)this.findViewById(R.id.arenasListView);
		if (arenasListView != null)
		{
			View listItemView = arenasListView.getChildAt(0);
			if (listItemView != null)
			{
				ArenasListAdapter.ViewHolder viewHolder = (ArenasListAdapter.ViewHolder)listItemView.getTag();
				if (viewHolder != null)
				{
					if (infoButton)
					{
						if (viewHolder.m_infoButton != null)
						{
							viewHolder.m_infoButton.getGlobalVisibleRect(visibleRect);
						}
					}
					else
					{
						if (viewHolder.m_teleportButton != null)
						{
							viewHolder.m_teleportButton.getGlobalVisibleRect(visibleRect);
						}
					}
				}
			}
		}
		
		return visibleRect;
	}
}
