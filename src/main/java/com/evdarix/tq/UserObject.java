/*
 * Represents another user as a map object built from a protocol User message: it keeps that user's
 * position, hit points, energy points, level, bearing and teleport and invisibility timers. The
 * constructor and UpdateUser copy and clamp server values, while SetHp, SetEp and UpdateUser
 * ignore values whose timestamp is not newer than the last one accepted. Update walks the object
 * one step per tick toward an optional destination, and every position change rebuilds the
 * distance text measured from a player position shared by all instances. SetScale computes the
 * bubble size that Draw then uses to paint the bubble, two bars, the distance text and the
 * teleport timer.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

public class UserObject extends MultiBearingGameObject {
	private int m_gender;
	private int m_raceType;
	private int m_maxEp;
	private int m_ep;
	private GeoPoint m_destinationGeoPoint;
	/**
	 * Shared by every instance and refreshed from the Player singleton in the constructor,
	 * UpdatePlayerGeoPoint and UpdateUser; every distance string is measured from it.
	 */
	private static GeoPoint m_playerGeoPoint;
	/**
	 * These static rectangles and the paint are allocated by the first constructor only and shared
	 * by all instances, so Draw sets the paint's style and colour each time before drawing text.
	 */
	private static RectF m_hpBarRect;
	private static RectF m_epBarRect;
	private static Paint m_paint;
	User m_user;
	
	public UserObject(User user) {
		// Coordinates pass through ReduceDigitsAfterPoint here and in UpdateUser, so the latitude
		// comparison that sets the sort flag compares values reduced the same way.
		super(new GeoPoint(LocationCalc.ReduceDigitsAfterPoint(user.getLatitude()), LocationCalc.ReduceDigitsAfterPoint(user.getLongitude())));
		initBubbleAndBars();
		m_user = user;
		if (user.hasTeleportedUntil()) {
			// The server value is scaled by 1000 in long arithmetic, so the product cannot
			// overflow an int.
			m_teleportTimer = user.getTeleportedUntil() * 1000L;
			if (m_teleportTimer > 0) {
				m_lastTeleportUpdateTime = System.currentTimeMillis();
				m_originalGeoPoint = new GeoPoint(user.getTeleportationLatitude(), user.getTeleportationLongitude());
				// This keeps a reference to the same GeoPoint object as m_geoPoint rather than a
				// copy, so later moves of m_geoPoint are visible through it.
				m_teleportGeoPoint = m_geoPoint;
				setTeleportTimerStr();
			}
		}
		m_type = Type.USER;
		m_gender = user.getGender().getGender();
		m_raceType = user.getRaceType().getRaceType();
		m_bearingEnum = user.getBearing().getBearing();
		m_currentBearingRow = bearingToRow(m_bearingEnum);
		m_id = user.getUserId();
		m_maxHp = user.getMaxHp();
		// Clamped into the range 0 to max: with max 100, a value of 120 becomes 100 and a value of
		// -5 becomes 0.
		m_hp = Math.max(0, Math.min(user.getHp(), m_maxHp));
		long currentTime = System.currentTimeMillis();
		// Both timestamps start at construction time, so a later SetEp, SetHp or UpdateUser call
		// carrying a timestamp that is not greater than this one leaves the values alone.
		m_lastSetHpTimeStamp = currentTime;
		m_isAlive = m_hp > 0;
		m_maxEp = user.getMaxEp();
		m_ep = Math.max(0, Math.min(user.getEp(), m_maxEp));
		m_lastSetEpTimeStamp = currentTime;
		m_level = user.getLevel();
		m_name = user.getUserName();
		// just once!
		if (m_hpBarRect == null) {
			m_hpBarRect = new RectF();
			m_epBarRect = new RectF();
			m_paint = new Paint();
			m_paint.setAntiAlias(true);
			m_paint.setTypeface(Fonts.BOLD_CONDENSED);
			m_paint.setTextSize(Consts.DISTANCE_FROM_PLAYER_TEXT_SIZE);
			m_paint.setTextAlign(Paint.Align.CENTER);
			m_paint.setStrokeWidth(1.0f);
		}
		if (m_isAlive) {
			m_state = STANDING;
		}
		else {
			m_state = DYING;
		}
		m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
		m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
		initElfSprite(m_gender, m_raceType);
		SetVisibleItems(user.getItemsIds());
		if (user.hasInvisibleUntil()) {
			SetInvisible(user.getInvisibleUntil());
		}
	}
	
	public void SetScale(double scale) {
		super.SetScale(scale);
		// Adding 0.5 before the int cast rounds to the nearest pixel, for example 10 * 1.25 = 12.5
		// becomes 13.
		m_paddingHeight = (int) (Consts.BUBBLE_HEIGHT_PADDING * scale + 0.5);
		m_paddingWidth = (int) (Consts.BUBBLE_WIDTH_PADDING * scale + 0.5);
		m_margin = (int) (Consts.BUBBLE_MARGIN * scale + 0.5);
		m_bubbleWidth = 0;
		m_bubbleHeight = m_paddingHeight;
		if (m_isAlive) {
			m_paint.setTextSize((float) scale * Consts.DISTANCE_FROM_PLAYER_TEXT_SIZE);
			// Dead users keep a zero-width bubble that holds only the height padding, and Draw
			// skips the bubble for them.
			m_bubbleWidth = (int) (m_paint.measureText(m_distanceToPlayer) + 0.5) + m_paddingWidth;
			m_bubbleHeight += (int) m_paint.getTextSize() + m_margin;
			// The bar is 50 unscaled sprite pixels wide after scaling: a sprite 100 pixels wide
			// drawn 150 wide gives 75. Math.max keeps a zero-width sprite from causing a division
			// by zero.
			int barWidth = m_sprite.GetScaledWidth() * 50 / Math.max(m_sprite.GetWidth(), 1);
			barWidth += m_barsPadding * 2;
			int barHeight = m_sprite.GetScaledHeight() * 13 / Math.max(m_sprite.GetHeight(), 1);
			// Two bars of 13 scaled sprite pixels each are stacked, separated by half a margin.
			m_bubbleHeight += barHeight * 2 + m_margin / 2;
			m_bubbleWidth = Math.max(m_bubbleWidth, m_paddingWidth + barWidth);
			if (m_teleportTimer > 0) {
				// The timer text adds one text row, and the bubble is widened to fit that text
				// plus twice the side padding.
				m_bubbleWidth = Math.max(m_bubbleWidth, (int) (m_paint.measureText(m_teleportTimerStr) + 0.5) + m_paddingWidth * 2);
				m_bubbleHeight += (int) m_paint.getTextSize();
				if (m_isAlive) {
					m_bubbleHeight += m_margin;
				}
			}
		}
	}

	public boolean Draw(Canvas canvas, int xPos, int yPos) {
		if (super.Draw(canvas, xPos, yPos)) {
			int barWidth = m_sprite.GetScaledWidth() * 50 / Math.max(m_sprite.GetWidth(), 1);
			int scaledHeight = m_sprite.GetScaledHeight() / 2;
			// The bubble's bottom edge sits half the scaled sprite height above yPos.
			int bubbleY = yPos - scaledHeight;
			if (m_isAlive) {
				m_bubbleRect.set(xPos - m_bubbleWidth / 2, bubbleY - m_bubbleHeight, xPos + m_bubbleWidth / 2, bubbleY);
				canvas.drawBitmap(m_bubbleBitmap, null, m_bubbleRect, null);
			}
			if (m_isAlive) {
				// Doubling the halved height can lose one pixel: a scaled height of 27 halves to
				// 13 and gives back 26.
				int barHeight = scaledHeight * 2 * 13 / Math.max(m_sprite.GetHeight(), 1);
				int left = xPos - barWidth / 2;
				// Contents are stacked bottom-up: the energy bar sits three quarters of the
				// padding above the bubble's bottom, the hp bar sits half a margin above it, then
				// the distance text, then the timer.
				int bottom = (int) m_bubbleRect.bottom - m_paddingHeight * 3 / 4;
				int top = bottom - barHeight;
				int right = xPos + barWidth / 2;
				m_epBarRect.set(left, top, right, bottom);
				// draw empty bar
				canvas.drawBitmap(m_emptyBitmap, null, m_epBarRect, null);
				// Fill width is proportional to the value: 30 of 100 with a 75-pixel bar gives 22
				// pixels. The one-pixel minimum keeps any nonzero value visible.
				int bar = m_ep * barWidth / m_maxEp;
				if (m_ep > 0 && bar < 1) {
					bar = 1; // minimal 1 pixel
				}
				m_epBarRect.right = m_epBarRect.left + bar;
				// The source bitmap is cropped by the same fraction, so the fill is clipped rather
				// than squeezed. m_bubbleRect is reused as that source rectangle once the bubble
				// has been drawn.
				bar = m_ep * m_epBarBitmap.getWidth() / m_maxEp;
				if (m_ep > 0 && bar < 1) {
					bar = 1; // minimal 1 pixel
				}
				m_bubbleRect.set(0, 0, bar, m_epBarBitmap.getHeight());
				canvas.drawBitmap(m_epBarBitmap, m_bubbleRect, m_epBarRect, null);
				bottom = top - m_margin / 2;
				top = bottom - barHeight;
				m_hpBarRect.set(left, top, right, bottom);
				canvas.drawBitmap(m_emptyBitmap, null, m_hpBarRect, null);
				bar = m_hp * barWidth / m_maxHp;
				if (m_hp > 0 && bar < 1) {
					bar = 1; // minimal 1 pixel
				}
				m_hpBarRect.right = m_hpBarRect.left + bar;
				bar = m_hp * m_hpBarBitmap.getWidth() / m_maxHp;
				if (m_hp > 0 && bar < 1) {
					bar = 1; // minimal 1 pixel
				}
				m_bubbleRect.set(0, 0, bar, m_hpBarBitmap.getHeight());
				canvas.drawBitmap(m_hpBarBitmap, m_bubbleRect, m_hpBarRect, null);
				m_paint.setStyle(Paint.Style.FILL);
				m_paint.setColor(Color.WHITE);
				// The text baseline sits one margin above the top of the hp bar.
				int i = top - m_margin;
				canvas.drawText(m_distanceToPlayer, xPos, i, m_paint);
				if (m_teleportTimer > 0) {
					int i1;
					if (m_isAlive) {
						i1 = i - ((int) m_paint.getTextSize() + m_margin);
					}
					else {
						i1 = (int) m_bubbleRect.bottom - m_paddingHeight * 3 / 4;
					}
					m_paint.setColor(TIMER_TEXT_COLOR);
					canvas.drawText(m_teleportTimerStr, xPos, i1, m_paint);
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean Update(long tickTime) {
		boolean updated = super.Update(tickTime);
		if (m_destinationGeoPoint != null) {
			// moves user to destination if it is not equal to current geo point
			// set new direction every turn
			double bearing = LocationCalc.GetBearing(m_geoPoint, m_destinationGeoPoint);
			int distanceFromDestination = m_geoPoint.distanceTo(m_destinationGeoPoint);
			// distanceTo returns whole metres. Within one step the object snaps onto the
			// destination, stops and returns to the standing animation.
			if (distanceFromDestination <= m_step) {
				// destination reached
				m_geoPoint.SetCoords(m_destinationGeoPoint.GetLatitude(), m_destinationGeoPoint.GetLongitude());
				m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
				m_destinationGeoPoint = null; 
				setAnimationState(STANDING);
				updated = true;
			}
			else {
				// A clone is moved so that m_geoPoint keeps its old value for the overshoot checks
				// below.
				GeoPoint newGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint) m_geoPoint.clone(), m_step / 1000, bearing);
				double curLatitude = m_geoPoint.GetLatitude();
				double curLongitude = m_geoPoint.GetLongitude();
				double destLatitude = m_destinationGeoPoint.GetLatitude();
				double destLongitude = m_destinationGeoPoint.GetLongitude();
				double newLatitude = newGeoPoint.GetLatitude();
				double newLongitude = newGeoPoint.GetLongitude();
				// Each axis is clamped so that a step never passes the destination. For example,
				// with a current latitude of 10.0, a destination of 10.5 and a stepped latitude of
				// 10.6, the result is 10.5.
				if (curLatitude <= destLatitude) {
					if (newLatitude > destLatitude) {
						newGeoPoint.SetLatitude(destLatitude);
					}
				}
				else {
					if (curLatitude >= destLatitude) {
						if (newLatitude < destLatitude) {
							newGeoPoint.SetLatitude(destLatitude);
						}
					}
				}
				if (curLongitude <= destLongitude) {
					if (newLongitude > destLongitude) {
						newGeoPoint.SetLongitude(destLongitude);
					}
				}
				else {
					if (curLongitude >= destLongitude) {
						if (newLongitude < destLongitude) {
							newGeoPoint.SetLongitude(destLongitude);
						}
					}
				}
				if (newGeoPoint.distanceTo(m_destinationGeoPoint) > m_step) {
					// update bearing only while the destination is farther than one step away
					int bearingEnum = LocationCalc.GetBearing(LocationCalc.GetBearing(newGeoPoint, m_destinationGeoPoint));
					if (bearingEnum != m_bearingEnum) {
						SetBearing(bearingEnum, m_state);
					}
				}
				m_geoPoint.SetCoords(newGeoPoint.GetLatitude(), newGeoPoint.GetLongitude());
				m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
				updated = true;
			}
		}
		else {
			// When not moving, the distance text is rebuilt only if the base update reported a
			// change.
			if (updated) {
				m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
			}
		}
		return updated;
	}
	
	public void UpdatePlayerGeoPoint() {
		// The shared point changes for every instance, but only this instance's distance text is
		// rebuilt here.
		m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
		m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
	}
	
	public void SetGeoPoint(GeoPoint geoPoint) {
		super.SetGeoPoint(geoPoint);
		m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
	}
	
	public void SetGeoPointCoords(double latitude, double longitude) {
		super.SetGeoPointCoords(latitude, longitude);
		m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
	}
	
	public void SetHp(int hp, long timeStamp) {
		super.SetHp(hp, timeStamp);
		// cancels movement during next animation cycle if the object is dead
		if (m_hp <= 0) {
			m_destinationGeoPoint = null; 
		}
	}
	
	public void SetMaxHp(int maxHp) {
		m_maxHp = maxHp;
	}
	
	public void SetMaxEp(int maxEp) {
		m_maxEp = maxEp;
	}
	
	public int GetRaceType() {
		return m_raceType;
	}

	public int GetGender() {
		return m_gender;
	}

	public int GetEp() {
		return m_ep;
	}
	
	public void SetEp(int ep, long timeStamp) {
		// Stale or equal timestamps are ignored: after accepting 5000, a call with 5000 changes
		// nothing.
		if (timeStamp > m_lastSetEpTimeStamp) {
			m_lastSetEpTimeStamp = timeStamp;
			m_ep = Math.max(0, Math.min(ep, m_maxEp));
		}
	}
	
	public void AddEp(int ep, long timeStamp) {
		// The delta applies only if it is newer than the last absolute set. The timestamp is not
		// stored, so repeated adds with the same stamp all apply. With ep 40, max 50 and a delta
		// of 20, the result is 50.
		if (timeStamp > m_lastSetEpTimeStamp) {
			m_ep += ep;
			m_ep = Math.max(0, Math.min(m_ep, m_maxEp));
		}
	}
	
	public int GetMaxEp() {
		return m_maxEp;
	}

	public void SetLevel(int level) {
		m_level = level;
	}

	public void SetDestinationGeoPoint(GeoPoint destinationGeoPoint) {
		// Null is ignored, so the destination is cleared only by arrival, by death in SetHp, or by
		// UpdateUser.
		if (destinationGeoPoint != null) {
			m_destinationGeoPoint = destinationGeoPoint; 
		}
	}

	public GeoPoint GetDestinationGeoPoint() {
		return m_destinationGeoPoint;
	}

	public void SetStep(double step) {
		m_step = step;
	}

	public void UpdateUser(User user, long timeStamp) {
		double latitude = LocationCalc.ReduceDigitsAfterPoint(user.getLatitude());
		double longitude = LocationCalc.ReduceDigitsAfterPoint(user.getLongitude());
		// Only a latitude change raises the sort flag; a move that changes only the longitude does
		// not.
		if ((m_geoPoint != null) && (m_geoPoint.GetLatitude() != latitude)) {
			GameView.m_needToSort = true;
		}
		m_geoPoint.SetCoords(latitude, longitude);
		m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
		// A server position replaces any movement still in progress.
		m_destinationGeoPoint = null;
		if (user.hasTeleportedUntil()) {
			m_teleportTimer = user.getTeleportedUntil() * 1000L;
			if (m_teleportTimer > 0) {
				m_lastTeleportUpdateTime = System.currentTimeMillis();
				m_originalGeoPoint = new GeoPoint(user.getTeleportationLatitude(), user.getTeleportationLongitude());
				m_teleportGeoPoint = m_geoPoint;
				setTeleportTimerStr();
			}
		}
		boolean visibleItemsChanged = false;
		int oldState = m_state;
		// Max values are set before clamping, and a stale timestamp still clamps the current hp
		// and ep against the new max.
		m_maxHp = user.getMaxHp();
		if (timeStamp > m_lastSetHpTimeStamp) {
			m_lastSetHpTimeStamp = timeStamp;
			m_hp = Math.max(0, Math.min(user.getHp(), m_maxHp));
		}
		// For example, if the max drops from 100 to 80 with a stale timestamp, a current hp of 90
		// becomes 80.
		m_hp = Math.min(m_hp, m_maxHp);
		m_isAlive = m_hp > 0;
		m_maxEp = user.getMaxEp();
		if (timeStamp > m_lastSetEpTimeStamp) {
			m_lastSetEpTimeStamp = timeStamp;
			m_ep = Math.max(0, Math.min(user.getEp(), m_maxEp));
		}
		m_ep = Math.min(m_ep, m_maxEp);
		m_level = user.getLevel();
		m_name = user.getUserName();
		m_bearingEnum = user.getBearing().getBearing();
		m_currentBearingRow = bearingToRow(m_bearingEnum);
		if (m_isAlive) {
			m_state = STANDING;
		}
		else {
			m_state = DYING;
		}
		// The new list is compared by length and by position. A null list never counts as a
		// change.
		Vector<Integer> visibleItems = user.getItemsIds();
		if (visibleItems != null) {
			int size = visibleItems.size();
			if (size > 0 || m_visibleItemIds != null) {
				if (m_visibleItemIds != null) {
					visibleItemsChanged = size != m_visibleItemIds.length;
					for (int i = 0; i < size; i++) {
						// For example, old [3, 7] and new [3, 8] differ at index 1. An empty new
						// list against an old list of length 2 differs by size, and an empty list
						// with no old array counts as unchanged.
						if (i >= m_visibleItemIds.length || m_visibleItemIds[i] != visibleItems.get(i)) {
							visibleItemsChanged = true;
							break;
						}
					}
				}
				else {
					visibleItemsChanged = true;
				}
			}
		}
		if (visibleItemsChanged) {
			SetVisibleItems(visibleItems);
		}
		else {
			// When items change, SetVisibleItems handles the refresh; otherwise only a switch
			// between STANDING and DYING restarts the animation.
			if (oldState != m_state) {
				setAnimationState(m_state);
			}
		}
		if (user.hasInvisibleUntil()) {
			SetInvisible(user.getInvisibleUntil()); 
		};
		// The distance text above was already computed from the previous shared player point; this
		// refresh affects later calculations.
		m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
	}

}
