package com.evdarix.tq;

import com.evdarix.tq.utils.LocationCalc;

import org.osmdroid.util.GeoPoint;

// This class is responsible for moving gameObjects.
//
// The animation shall be: when the moving object is just starting - it plays the first row once.
// When it's in the middle - the second row is looped.
// And when it's arriving to target - the third row is played once.

// The target geoPoint is defined by m_destinationGeoPoint.

public class MovingObject extends GameObject
{
	public interface OnFinishListener
	{
		public void OnFinish();
	}
	
	/**
	 * START plays row 0 once, MIDDLE loops row 1 while moving, and END plays row 2 once before
	 * removal.
	 */
	private enum State
	{
		START,
		MIDDLE,
		END
	};
	
	private double m_bearing;
	private GeoPoint m_destinationGeoPoint;
	
	private State m_currentState;
	private OnFinishListener m_onFinishListener;
	private int m_distanceFromDestination;
	
	public MovingObject(GeoPoint geoPoint, MultiAnimatedSprite sprite)
	{	
		super(geoPoint, sprite);
		m_type = Type.MOVING_OBJECT;
		m_currentState = State.START;
		
		// This handles the 1st row (0) of the animation.
		sprite.SetCurrentRow(0, false);
	}
	
	public void SetDestinationGeoPoint(GeoPoint geoPoint)
	{
		m_destinationGeoPoint = geoPoint;
	}
	
	@Override
	public void SetStep(double step)
	{
		m_step = step;
	}
	
	@Override
	public boolean Update(long tickTime)
	{
		m_sprite.Update(tickTime);
		
		switch (m_currentState)
		{
			case START:
				if (m_sprite.FinishedAnimation() == true) 
				{
					m_currentState = State.MIDDLE;
					m_sprite.SetCurrentRow(1, true); // This handles the 2nd row (1) of the animation.
				}
				break;
			case MIDDLE:
				// Without a destination the object stays in MIDDLE and keeps looping row 1.
				if (m_destinationGeoPoint != null)
				{
					m_bearing = m_geoPoint.bearingTo(m_destinationGeoPoint);
					
					m_distanceFromDestination = m_geoPoint.distanceTo(m_destinationGeoPoint);
					// A step of 0 jumps straight to the destination. A remaining distance of one
					// step or less snaps onto it, so the object never overshoots.
					if (m_step == 0 || m_distanceFromDestination <= m_step)
					{
						m_geoPoint.SetCoords(m_destinationGeoPoint.GetLatitude(), m_destinationGeoPoint.GetLongitude());
						
						// Reached destination:
						m_destinationGeoPoint = null;
						m_sprite.SetCurrentRow(2, false); // This handles the 3rd row (2) of the animation.
						m_currentState = State.END;
					}
					else
					{
						// Move one step towards the destination along the bearing.
						LocationCalc.SetNewGeoPoint(m_geoPoint, m_step/1000d, m_bearing);
					}						
				}	
				break;
			case END:
				// Once row 2 has finished, every further Update sets the removal flag and calls
				// the listener.
				if (m_sprite.FinishedAnimation() == true)
				{
					m_needToRemove = true;
					if (m_onFinishListener != null)
						m_onFinishListener.OnFinish();
				}				
				break;
		}
		
		return false;
	}
	
	public void SetOnFinishListener(OnFinishListener onFinishListener)
	{
		m_onFinishListener = onFinishListener;
	}
}
