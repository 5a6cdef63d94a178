package com.evdarix.tq.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;
import com.evdarix.tq.consts.Sounds;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * The map's pop-up action menu: a row of ActionItems shown at the touched point. A tap on an
 * item goes to the listener with the touch point and its GeoPoint.
 */
public class TQQuickAction extends PopupWindows
{
	public interface OnActionItemClickListener
	{
		/**
		 * Returns true when the action was taken, which closes the menu; false leaves it open.
		 */
		boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint);
	}
	
	private LayoutInflater				m_inflater;
	private ViewGroup					m_track;
	private ArrayList<ActionItem>		m_actionItems		= new ArrayList<ActionItem>();
	private OnActionItemClickListener	m_listener;
	private int							m_motionEventX;
	private int							m_motionEventY;
	private GeoPoint					m_touchedGeoPoint;
	private boolean						m_dismissed			= false;

	public TQQuickAction(Context context)
	{
		super(context);
		
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = m_inflater.inflate(R.layout.quick_action_layout, null);
		m_track = (ViewGroup)root.findViewById(R.id.tracks);
		setContentView(root);
		
		// Also called when a touch outside closes the menu.
		m_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				m_dismissed = true;
				for (int i = 0; i < m_actionItems.size(); ++i)
					m_actionItems.get(i).Dismiss();
			}
		});
	}
	
	public void addActionItem(ActionItem actionItem)
	{
		final int pos = m_actionItems.size();
		m_actionItems.add(actionItem);
		
		View view = actionItem.GetView(m_inflater, m_track, pos);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_listener != null && m_listener.onItemClick(TQQuickAction.this, pos, m_motionEventX, m_motionEventY, m_touchedGeoPoint))
					dismiss();
			}
		});
		m_track.addView(view);
	}
	
	public ActionItem getActionItem(int index)
	{
		return m_actionItems.get(index);
	}
	
	public int GetActionItemsSize()
	{
		return m_actionItems.size();
	}
	
	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * Shows the menu centred above the point (x, y) of the anchor, or below it when there is no
	 * room above, kept inside the screen width.
	 */
	public void show(View anchor, int x, int y)
	{
		preShow();
		
		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		View root = m_window.getContentView();
		root.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.AT_MOST));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int left = Math.max(0, Math.min(location[0] + x - width / 2, dm.widthPixels - width));
		int top = location[1] + y - height;
		if (top < 0)
			top = location[1] + y;
		
		m_window.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top);
		MediaManager.GetInstance().PlaySound(Sounds.QUICK_ACTION, false, null, true);
	}
	
	public boolean IsDismissed()
	{
		return m_dismissed;
	}
	
	public boolean IsShowing()
	{
		return m_window.isShowing();
	}
	
	/**
	 * Lets the items flicker (tutorial hints).
	 */
	public void Update(long tickTime)
	{
		for (int i = 0; i < m_actionItems.size(); ++i)
			m_actionItems.get(i).Update(tickTime);
	}
	
	public void SetMotionEventX(int x)
	{
		m_motionEventX = x;
	}
	
	public void SetMotionEventY(int y)
	{
		m_motionEventY = y;
	}
	
	public void SetTouchedGeoPoint(GeoPoint geoPoint)
	{
		m_touchedGeoPoint = geoPoint;
	}
}
