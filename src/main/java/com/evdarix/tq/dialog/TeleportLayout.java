/*
 * A teleport panel inflated from a layout over a bitmap background. It shows the teleport
 * duration, the player's distance to the current map centre, and the allowed range. Callers push
 * duration and range through SetTeleportInfo and can call UpdateDistance again to re-check the
 * distance; the distance text turns red once it exceeds the range. Hiding the panel with GONE
 * releases its bitmaps and buttons, and the panel sizes itself to the background image.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.MeasurementCalc;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class TeleportLayout extends RelativeLayout
{
	private Bitmap m_backgroundBitmap;
	private ButtonView m_closeButton;
	private ButtonView m_showHomeButton;

	private TQTextView m_duration;
	private TQTextView m_distance;
	private TQTextView m_range;
	/**
	 * Kept from SetTeleportInfo so UpdateDistance can compare later distances against it.
	 */
	private int m_rangeValue;

	private final int m_defaultColor, m_redColor;

	public TeleportLayout(Context context, final GameFrameView gameFrameView)
	{
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.teleport_view, TeleportLayout.this, true);

		ResourceManager resourceManager = ResourceManager.GetInstance();
		m_backgroundBitmap = resourceManager.LoadImage(R.drawable.teleport_view_background);
		setBackgroundDrawable(new BitmapDrawable(m_backgroundBitmap));

		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gameFrameView.CloseTeleportPanel();
			}
		});

		m_showHomeButton = (ButtonView) findViewById(R.id.showHomeButton);
		m_showHomeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning())
				{
					// While a tutorial runs, it decides through OnEvent's result whether the map
					// may move; false stops the handler here.
					if (!tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT))
						return;
				}

				gameFrameView.LocateOnMap(Player.GetInstance().GetHomeGeoPoint(), false);
				Map<String, String> dataMap = FlurryUtil.GetClearedMap();
				dataMap.put("From", "Teleport panel");
				FlurryUtil.LogEvent("Show home.", dataMap);
			}
		});

		m_duration = (TQTextView) findViewById(R.id.durationValue);
		m_distance = (TQTextView) findViewById(R.id.distanceValue);
		m_range = (TQTextView) findViewById(R.id.rangeValue);

		m_defaultColor = Color.parseColor("#fd9928");
		m_redColor = Color.rgb(150, 0, 0);
	}

	public void SetTeleportInfo(int duration, int range)
	{
		// The duration is multiplied by 60 before formatting, so 5 becomes 300.
		m_duration.setText(Formatter.ConvertElapsedTimeToString(duration * 60));
		m_range.setText(" / " + Formatter.ConvertDistanceToString(range));
		m_rangeValue = range;

		// Refreshes the distance at once so its colour matches the new range.
		UpdateDistance();
	}

	public void UpdateDistance()
	{
		GeoPoint player = Player.GetInstance().GetGeoPoint();
		GeoPoint center = GameActivity.m_mapView.getMapCenter();

		// osmdroid's distanceTo returns whole metres. A distance equal to the range keeps the
		// default colour; for example, range 1000 with distance 1200 turns red.
		int distance = player.distanceTo(center);
		if (distance > m_rangeValue)
			m_distance.setTextColor(m_redColor);
		else
			m_distance.setTextColor(m_defaultColor);

		m_distance.setText(Formatter.ConvertDistanceToString(distance));
	}

	@Override
	public void setVisibility(int visibility)
	{
		if (visibility == View.GONE)
		{
			if (m_backgroundBitmap != null)
				m_backgroundBitmap.recycle();

			// The buttons are nulled after release, so a second GONE call doesn't recycle them
			// again.
			if (m_closeButton != null)
			{
				m_closeButton.Recycle();
				m_closeButton = null;
			}

			if (m_showHomeButton != null)
			{
				m_showHomeButton.Recycle();
				m_showHomeButton = null;
			}
		}

		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The superclass pass still measures the inflated children before the panel's own size is
		// replaced with the background image's size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = 0, height = 0;

		if (m_backgroundBitmap != null)
		{
			width = m_backgroundBitmap.getWidth();
			height = m_backgroundBitmap.getHeight();
		}

		width = MeasurementCalc.GetMeasurement(widthMeasureSpec, width);
		height = MeasurementCalc.GetMeasurement(heightMeasureSpec, height);

		setMeasuredDimension(width, height);
	}
}
