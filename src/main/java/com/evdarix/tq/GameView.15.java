package com.evdarix.tq;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.DigRequest;
import com.evdarix.tq.protocol.MiniTeleportationRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.ScanRequest;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellRequest;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.Map;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameView extends View {

	static int MINI_TELEPORT_EP_COST = 0;
	static int DIG_EP_COST = 1;
	static int SCAN_EP_COST = 1;
	private final String DIGGING_TEXT;
	private final String SCANINNG_TEXT;
	private Player m_playerGameObject;
	private Resources m_resources;
	private boolean m_isScrolling;
	private MapView m_mapView;
	private GameFrameView m_gameFrameView;
	private ArrayList<ScanObject> m_scanObjectsList;
	private GestureDetector.OnGestureListener m_mapViewOnGestureListener;
	private ConnectionManager m_connectionManager;
	private StringBuilder m_stringBuilder;

	private class GameViewGestureListener implements GestureDetector.OnGestureListener{
				
		/**
		 * GestureDetector delivers the later scroll and fling events only if onDown returns true.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Returns true when the list is empty or no visible scan object with items contains the
		 * touch point, so a hit on any such rect makes it false.
		 */
		private boolean isDigOutOfScan(final float MotionEventX, final float MotionEventY) {
			boolean digOutOfScan = true;
			for (int i = 0; i < m_scanObjectsList.size(); i++) {
				ScanObject scanObject = m_scanObjectsList.get(i);
				if(scanObject.IsScanItems() && scanObject.IsVisisble() &&
						scanObject.GetDestRect().contains(MotionEventX, MotionEventY)) {
					digOutOfScan = false;
					break;
				}
			}
			return digOutOfScan;
		}

		/**
		 * Returns false only when the tutorial is running and its TAP_ON_MAP handler returns true;
		 * every other path, including a null teleport spell, returns true.
		 */
		private boolean handleTeleport(GeoPoint touchedGeoPoint) {
			boolean bProcessed = true;
			if (TutorialManager.GetInstance().IsRunning() && 
					TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bProcessed = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if(m_playerGameObject.GetHp() <= 0) {
				m_gameFrameView.CloseTeleportPanel();
				ShowDialog(1);
			}
			else {
				//Get the teleport user item
				UserItem teleport = m_gameFrameView.GetTeleportSpell();
				
				//trim the targets location.
				double targetLat = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLatitude());
				double targetLong = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLongitude());
				
				//Check if we are too far.
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
				// While a teleport is in progress, range is measured from its destination rather
				// than the player's current point.
				if (m_playerGameObject.IsTeleporting()) {
					myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
				}
				int distanceFromTarget = myGeoPoint.distanceTo(targetLat, targetLong);
				// When the player has no teleport spell, nothing is shown or sent.
				if (null != teleport) {
					if (distanceFromTarget >= teleport.getRange()) {
						m_stringBuilder.delete(0, m_stringBuilder.length());
						m_stringBuilder.append(m_resources.getString(R.string.teleport_out_of_range));
						TQToast.Show(m_stringBuilder, R.raw.error);
					}
					else {
					
						UseSpellRequest useSpell = UseSpellRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId()).setTargetUserId((int)m_playerGameObject.GetId()).
								setTargetLatitude(targetLat).setSpellType(SpellType.SpellTypeEnum.TELEPORTATION).
								setTargetLongitude(targetLong).setUserItemId(teleport.getUserItemId()).build();
						
						//Send the server the request.
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.USE_SPELL_REQUEST, useSpell)) {
							// The panel is closed and the item removed only after Send succeeds; a
							// failed send leaves the inventory unchanged.
							m_gameFrameView.CloseTeleportPanel();
							//Remove the spell from the local inventory.
							m_playerGameObject.GetInventory().RemoveUserItem(teleport.getUserItemId());
							// The spell's op value is scaled by 60 before being passed on, so an
							// op value of 5 gives 300.
							int teleportOperationValue = teleport.getSpellInfo().getOpValue() * 60;
							int teleportEpCost = teleport.getSpellInfo().getEnergyCost();
							startTeleport(targetLat, targetLong, teleportOperationValue, teleportEpCost);
						}	
						else {
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
			return bProcessed;
		}
		
		/**
		 * Returns false only when the tutorial is running and rejects the tap; the tap is then
		 * ignored.
		 */
		private boolean handleMiniTeleport(GeoPoint touchedGeoPoint, 
				boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if (m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < MINI_TELEPORT_EP_COST) {
				ShowDialog(2);
			}
			else {
				
				long cooldown = m_gameFrameView.GetTeleportCooldown();
				// A remaining cooldown of up to 1000 still lets the mini teleport proceed; above
				// that, only the timer toast is shown.
				if (cooldown > 1000) {
					ShowToastWithTimer(cooldown);
				}
				else {
					GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
					double newLatitude = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLatitude());
					double newLongitude = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLongitude());
					
					if (m_playerGameObject.IsTeleporting()) {
						myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
					}
					
					int distance = myGeoPoint.distanceTo(newLatitude, newLongitude);
					// Targets 500 or more away from the player, or from the teleport destination,
					// are rejected.
					if (distance >= 500) {
						m_gameFrameView.ShowDialog(4);
					}
					else {
						MiniTeleportationRequest miniTeleportRequest = MiniTeleportationRequest.newBuilder().
								setSessionId(m_connectionManager.GetSessionId()).setTargetLatitude(newLatitude).
								setTargetLongitude(newLongitude).build();
						
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.MINI_TELEPORTATION_REQUEST, miniTeleportRequest)) {
							// The cooldown is set only after a successful send, so a failed send
							// does not block a retry.
							m_gameFrameView.SetTeleportCoolDown(10);
							startTeleport(newLatitude, newLongitude, 1200, MINI_TELEPORT_EP_COST);
							if (!TutorialManager.GetInstance().IsRunning()) {
								Map<String, String> params = FlurryUtil.GetClearedMap();
								params.put("Action",  "Mini teleport.");
								params.put("From menu?", String.valueOf(fromMenuMode));
								FlurryUtil.LogEvent("Perform action on map.", params);
							}	
						}
						else {
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
			return bOnEvent;
		}
		
		private boolean handleScan(GeoPoint touchedGeoPoint, 
				boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if (m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < SCAN_EP_COST) {
				ShowDialog(2);
			}
			else {
			
				// The box spans scansize/2 = 0.25, in SetNewGeoPoint's distance units, to each
				// side of the touch point.
				float scansize = (float) 0.5;
				GeoPoint northNewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				// The touched point is cloned before each offset so that all four points start
				// from the same origin.
				northNewGeoPoint = LocationCalc.SetNewGeoPoint(northNewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.N));
				
				//southnewGeoPoint
				GeoPoint southnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				southnewGeoPoint = LocationCalc.SetNewGeoPoint(southnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.S));
				
				//eastnewGeoPoint
				GeoPoint eastnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				eastnewGeoPoint = LocationCalc.SetNewGeoPoint(eastnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.E));
				
				//westnewGeoPoint
				GeoPoint westnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				westnewGeoPoint = LocationCalc.SetNewGeoPoint(westnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.W));
				
				// "Top left" pairs the west longitude with the south latitude, and "bottom right"
				// pairs east with north; the request is sent with these values.
				double lonTopLeft = westnewGeoPoint.GetLongitude();
				double latTopLeft = southnewGeoPoint.GetLatitude();
				double lonBottomRight = eastnewGeoPoint.GetLongitude();
				double latBottomRight = northNewGeoPoint.GetLatitude();

				int scanRange = m_playerGameObject.GetScanRange();
				// The player's own point is used here even while a teleport is in progress.
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();

				// All four corners must be strictly inside the scan range; the first one outside
				// it stops the checks and shows dialog 1.
				int distBottomRight = myGeoPoint.distanceTo(latBottomRight, lonBottomRight);
				if (distBottomRight < scanRange) {
					int distTopLeft = myGeoPoint.distanceTo(latTopLeft, lonTopLeft);
					if (distTopLeft < scanRange) {
						int distBottomLeft = myGeoPoint.distanceTo(latBottomRight, lonTopLeft);
						if (distBottomLeft < scanRange) {
							int distTopRight = myGeoPoint.distanceTo(latTopLeft, lonBottomRight);
							if (distTopRight < scanRange) {
								ScanRequest scanRequest =ScanRequest.newBuilder().setLonTopLeft(lonTopLeft).
										 setLatTopLeft(latTopLeft).setLonBottomRight(lonBottomRight).setLatBottomRight(latBottomRight).
										 setSessionId(m_connectionManager.GetSessionId()).build();
								if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SCAN_REQUEST, scanRequest)) {
									// EP is deducted locally only after Send returns true.
									m_playerGameObject.AddEp(-SCAN_EP_COST, System.currentTimeMillis());
									MediaManager.GetInstance().PlaySound(R.raw.scan, false, null, true);
									ShowProgressAnimation(SCANINNG_TEXT, -1);
									if (!TutorialManager.GetInstance().IsRunning()) {
										Map<String, String> params = FlurryUtil.GetClearedMap();
										params.put("Action",  "Scan.");
										params.put("From menu?", String.valueOf(fromMenuMode));
										FlurryUtil.LogEvent("Perform action on map.", params);
									}	
								}
								else {
									m_gameFrameView.ShowDialog(6);
								}
							}
							else {
								m_gameFrameView.ShowDialog(1);
							}
						}
						else {
							m_gameFrameView.ShowDialog(1);
						}
					}
					else {
						m_gameFrameView.ShowDialog(1);
					}
				}
				else { //Dont send request
					m_gameFrameView.ShowDialog(1);
				}	
			}
			return bOnEvent;
		}
		
		private boolean handleDig(GeoPoint touchedGeoPoint, 
				float MotionEventX, float MotionEventY, boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if(m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < DIG_EP_COST) {
				ShowDialog(2);
			}
			else if (m_playerGameObject.IsInvisible()) {
				m_gameFrameView.ShowDialog(5);
			}
			else {
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
				if (m_playerGameObject.IsTeleporting()) {
					myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
				}
				// Digging uses the raw touched coordinates, not the trimmed ones used for
				// teleports.
				int touchedPointFromMyLocation = touchedGeoPoint.distanceTo(myGeoPoint);
				// The range is shrunk by 25 as a margin, so with a dig range of 100 the touched
				// point must be under 75 away.
				if (touchedPointFromMyLocation < m_playerGameObject.GetDigRange() - 25) { //do not include range calculations with error 
						DigRequest digRequest = DigRequest.newBuilder().setLatitude(touchedGeoPoint.GetLatitude()).
								setLongitude(touchedGeoPoint.GetLongitude()).
								setSessionId(m_connectionManager.GetSessionId()).build();
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.DIG_REQUEST, digRequest)) {
							m_playerGameObject.AddEp(-DIG_EP_COST, System.currentTimeMillis());
							ShowProgressAnimation(DIGGING_TEXT, -1);
							if (!TutorialManager.GetInstance().IsRunning()) {						
								Map<String, String> params = FlurryUtil.GetClearedMap();
								params.put("Action",  "Dig");
								params.put("From menu?", String.valueOf(fromMenuMode));
								FlurryUtil.LogEvent("Perform action on map.", params);
							}	
						}
						else {
							m_gameFrameView.ShowDialog(6);
						}
				}
				else {
					// When the touched point is out of range, m_gameFrameView.ShowDialog(2) is
					// used.
					m_gameFrameView.ShowDialog(2);
				}
			}
			return bOnEvent;
		}
		
		/**
		 * When the tutorial is running and rejects DRAG_MAP, the fling is consumed without moving
		 * the map.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean bOnEvent = true;
			TutorialManager tutManager =TutorialManager.GetInstance();
			// Any drag stops the automatic centering and shows the center button before the
			// gesture goes to the map's own listener.
			if (!tutManager.IsRunning() || tutManager.OnEvent(TutorialManager.Event.DRAG_MAP)) {
				m_isScrolling = true;
				if (!m_gameFrameView.CenterButtonIsVissible()) {
					m_gameFrameView.ToggleCenterButton(false);
				}
				GameActivity.m_centeringMap = false;
				bOnEvent = m_mapViewOnGestureListener.onFling(e1, e2, velocityX, velocityY);
			}
			return bOnEvent;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean bOnEvent = true;
			TutorialManager tutManager = TutorialManager.GetInstance();
			if (!tutManager.IsRunning() || tutManager.OnEvent(TutorialManager.Event.DRAG_MAP)) {
				m_isScrolling = true;
				if (!m_gameFrameView.CenterButtonIsVissible()) {
					m_gameFrameView.ToggleCenterButton(false);
				}
				if (GameActivity.m_centeringMap) {
					GameActivity.m_centeringMap = false;
					// The map listener is set back only when centering was active at the moment
					// the scroll began.
					m_mapView.setMapListener(GameActivity.m_mapListener);
				 }
				bOnEvent = m_mapViewOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
			}
			return bOnEvent;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}
}
