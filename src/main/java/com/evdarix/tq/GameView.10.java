package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Game overlay drawn above the osmdroid MapView. Above zoom 13 it draws fog, hot spots, arenas,
 * digs, items, game objects and pop-ups; at 13 or below it draws region stats. At every zoom it
 * draws the dark layer, progress, tween and red blink, and off-screen enemy markers are drawn only
 * above zoom 13.
 */
public class GameView extends View
{	

	private static final int HOT_SPOT_COLOR = Color.argb(45, 211, 103, 0);
	
	private static final int ARENA_COLOR = Color.argb(45, 28, 26, 25);
	
	/**
	 * Static, so it is shared by every GameView. onDraw sorts m_gameObjectsList once and clears
	 * it.
	 */
	static boolean m_needToSort;

	private boolean m_touchEnabled;

	// tween animation
	private TweenAnimation m_tweenAnimation;
	
	// progress animation
	private ProgressAnimation m_progressAnimation;
	
	private int m_maxZoomLevel;
	
	private StringBuilder m_stringBuilder;
	
	private boolean m_drawActionRadius;
	
	private boolean m_isScrolling;
	private boolean m_multitouchScaleFlag;

	private int m_blinkRedCounter;
	private int m_blinkRedColor;

	// members for fog

	private Bitmap m_fogOverlay;
	private Canvas m_fogCanvas;

	private Paint m_fogPaint;


	private RectF m_radiusRect;

	private ArrayList<GameObject> m_gameObjectsList;
	private ArrayList<GameObject> m_regionStatsObjectsList;

	private ArrayList<ScanObject> m_scanObjectsList;
	private ArrayList<HotSpotObject> m_hotSpotObjectsList;
	private ArrayList<ItemObject> m_itemObjectsList;
	private ArrayList<DigObject> m_digObjectsList;
	private ArrayList<GameObject> m_popUpObjectsList;
	private ArrayList<ArenaObject> m_arenaObjectsList;
	private ArrayList<EnemyObject> m_enemyObjectsList;

	private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;
	private HashMap<Long, UserObject> m_usersIndexMap;
	
	// multi touch members
	private float m_multitouchScale;

	private ResourceManager m_resourceManager;
	private Bitmap m_darkLayer;
	private Rect m_darkLayerRect;

	private Rect m_screenRect;
	private Point m_curScreenPoint;
	private org.osmdroid.views.MapView.Projection m_projection;

	private MultiTouchController<Object> m_multiTouchController;
	
	private long m_multitouchDelay;
	
	private MapView m_mapView;
	private GameFrameView m_gameFrameView;
	
	private GestureDetector m_gameViewGestureDetector;
	
	/**
	 * While the progress animation is showing, the results wait until it finishes, and then touch
	 * is turned back on. The scan object is added before DrawFog so the fog reflects the new scan.
	 */
	public void ScanCreaturesFinished(ScanCreaturesResponse response)
	{	
		final ScanObject scanObject = new ScanObject(new GeoPoint(response.getLatitude(), response.getLongitude()), false);
		if(m_progressAnimation.IsVisible())
		{
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener() {
				
				@Override
				public void OnFinish() {
					m_touchEnabled = true;
					m_gameFrameView.SetTouchEnabled(true);
					// add this scan object to the list
					m_scanObjectsList.add(scanObject);
					// redraw the fog
					DrawFog();
					// add the found creatures to the creatures list
					addScanCreatures(response.getCreatures());
					
					AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_CREATURES);
				}
			});
		}
		else
		{
			// add this scan object to the list
			m_scanObjectsList.add(scanObject);
			// redraw the fog
			DrawFog();
			// add the found creatures to the creatures list
			addScanCreatures(response.getCreatures());
			
			AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_CREATURES);
		}
	}

	/**
	 * Returns how many ids were not already known. That count includes creatures with no seconds
	 * left to deletion, which are counted but never added. Null or empty input returns 0.
	 */
	private int addScanCreatures(Vector<WorldCreature> worldCreatures)
	{
		int amount = 0;
		if (worldCreatures != null && worldCreatures.size() > 0)
		{
			for (WorldCreature creature : worldCreatures)
			{
				long id = creature.getWorldCreatureId();
				if (!IsWorldCreatureExists(id))
				{
					if (creature.getSecondsToDeletion() > 0)
					{
						WorldCreatureObject creatureObject = new WorldCreatureObject(creature);
						creatureObject.SetPersistent(true);
						AddGameObject(true, creatureObject);

						// If the open dialog shows this same creature, it is switched to the new
						// object.
						if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE)
						{
							if (m_gameFrameView.GetCurrentDialogGameObjectId() == id)
							{
								m_gameFrameView.UpdateDialogGameObject(creatureObject);
							}
						}
					}
					amount++;
				}
			}
		}
		return amount;
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While touch is disabled, events are still consumed, so nothing below this view receives
		// them.
		if (m_touchEnabled)
		{
			if (m_multiTouchController.onTouchEvent(event))
			{
				m_multitouchDelay = 200;
			}
			else
			{
				// A touch goes to the gesture detector only when the multitouch controller did not
				// take it.
				return m_gameViewGestureDetector.onTouchEvent(event);
			}
		}
		return true;
	}
	
	public void SetIsScrolling(boolean isScrolling)
	{
		m_isScrolling = isScrolling;
	}	
	
	public PopUpObject MakeEPDecrementPopUp(GeoPoint destinationGeoPoint, int destEP, int labelOffset)
	{
		Point screenCoords = new Point();
		m_projection = m_mapView.getProjection();
		m_screenRect = m_projection.getScreenRect();

		m_projection.toMapPixels(destinationGeoPoint, screenCoords);
		// fromPixels expects screen coordinates, so the screen rect origin is subtracted. The
		// point is then moved labelOffset pixels upward, so the label sits above the destination.
		GeoPoint geoPoint = m_projection.fromPixels(screenCoords.x - m_screenRect.left, screenCoords.y - m_screenRect.top - labelOffset);
		// The builder is reused, giving text such as "-5 EP" for destEP 5.
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append("-").append(destEP).append(" EP");
		PopUpObject popUpObject = new PopUpObject(geoPoint, m_stringBuilder.toString());
		popUpObject.SetColor(Consts.NEGATIVE_COLOR);
		return popUpObject;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			m_progressAnimation.SetPosition((right - left) / 2, (bottom - top) / 2);
			try
			{
				// The fog bitmap is built once, at the view's size. If memory runs out, it stays
				// null and onDraw skips the fog.
				if(this.isShown() && m_fogOverlay == null)
				{
					m_fogOverlay = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888); 
					m_fogCanvas = new Canvas(m_fogOverlay);
					DrawFog();
				}
			}
			catch(OutOfMemoryError e)
			{
				FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_fogOverlay bitmap. trying to load again after 1 second " + ExceptionUtil.GetStackTraceString(e), "GameView");
				System.gc();
			}
			// The dark layer is stretched over the whole view bounds.
			m_darkLayerRect.set(left, top, right, bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Only a real change does anything. GONE recycles both bitmaps and nulls them, so the load
		// path rebuilds them. The canvas is dropped too because it wraps the recycled bitmap.
		if (getVisibility() != visibility)
		{
			super.setVisibility(visibility);
			
			if (GONE == visibility)
			{	
				// make sure we free the memory
				// free fog overlay bitmap
				if (m_fogOverlay != null)
				{
					m_fogOverlay.recycle();
					m_fogOverlay = null;
					m_fogCanvas = null;
				}
				
				if (m_darkLayer != null)
				{
					m_darkLayer.recycle();
					m_darkLayer = null;
				}
			}
		}
	}
	
	/**
	 * Each bitmap gets one retry 1000 ms after a failure, and only if the view is still shown.
	 */
	public void LoadFogAndDarkLayer()
	{
		try
		{
			if(m_fogOverlay == null)
			{
				m_fogOverlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); 
				m_fogCanvas = new Canvas(m_fogOverlay);
			}
			
			// The fog is only drawn above zoom 13, matching onDraw.
			if (m_mapView.getZoomLevel() > 13)
			{
				DrawFog();
			}
		}
		catch(OutOfMemoryError e)
		{
			FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_fogOverlay bitmap. trying to load again after 1 second " + ExceptionUtil.GetStackTraceString(e), "GameView");
			System.gc();
			GameActivity.m_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(isShown())
					{
						try
						{
							m_fogOverlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); 
							m_fogCanvas = new Canvas(m_fogOverlay);
							if (m_mapView.getZoomLevel() > 13)
							{
								DrawFog();
							}
						}
						catch(OutOfMemoryError e)
						{
							FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - m_fogOverlay - failed to create fog bitmap for the second time " + ExceptionUtil.GetStackTraceString(e), "GameView");
							System.gc();
						}
					}
				}
			}, 1000);
		}
		// Below density scale 1 the image is loaded scaled; otherwise it is loaded at its own
		// size.
		if (ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0d)
		{
			m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
		}
		else
		{
			m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
		}
		// Null is treated as an out-of-memory failure.
		if(m_darkLayer == null)
		{
			FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_darkLayer bitmap. trying to load again after 1 second", "GameView");
			GameActivity.m_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(isShown())
					{
						if (ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0d)
						{
							m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
						}
						else
						{
							m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
						}
						if(m_darkLayer == null)
						{
							FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - m_darkLayer - failed to create layer bitmap for the second time", "GameView");
						}
					}
				}
			}, 1000);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		boolean creaturesNeedToBeUpdated = false;
		
		m_multitouchScale = m_mapView.GetMultiTouchScale();
		m_projection = m_mapView.getProjection();
		m_screenRect = m_projection.getScreenRect();		

		int zoomLevel = m_mapView.getZoomLevel();

		// During a pinch, the shape scale follows the finger offsets. It grows by their sum /100
		// when zooming in and shrinks by their sum /500 when zooming out. A sum of 50 gives 1.5 or
		// 0.9.
		float shapeScale = 1.0f;
		if (m_multitouchScale > 1.0f)
		{
			shapeScale += (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 100f;
		}
		else if (m_multitouchScale < 1.0f)
		{
			shapeScale -= (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 500f;
		}

		if (zoomLevel > 13)
		{
			// draw fog
			if (m_fogOverlay != null)
			{
				// The fog is redrawn every frame while scrolling or pinching. The frame where a
				// scroll or pinch ends marks creatures for an update.
				if (m_isScrolling)
				{
					DrawFog();
					// check if scrolling finished
					if (m_mapView.getScroller().isFinished())
					{
						creaturesNeedToBeUpdated = true;
						m_isScrolling = false;
						m_gameFrameView.OnMapScrolled();
					}
				}
				else if (m_multitouchScale != 1.0f)
				{
					m_multitouchScaleFlag = true;
					DrawFog();
				}
				else if (m_multitouchScaleFlag)
				{
					DrawFog();
					m_multitouchScaleFlag = false;
					creaturesNeedToBeUpdated = true;
				}
				
				canvas.drawBitmap(m_fogOverlay, 0, 0, m_fogPaint);
			}
		
			// draw action radius
			if (m_drawActionRadius)
			{
				drawActionRadius(canvas, shapeScale);
			}
			
			// draw hot spots
			int size = m_hotSpotObjectsList.size();
			if (size > 0)
			{
				m_radiusRect.setEmpty();
				for (int i = 0; i < size; i++)
				{
					HotSpotObject hotSpotObject = m_hotSpotObjectsList.get(i);
					GeoPoint gp = hotSpotObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						double radius = hotSpotObject.GetRadius();
						// The radius gets 25 meters of padding. It is then clamped between its
						// pixel size at zoom 14 and at max zoom.
						radius += 25;
						
						float radiusMax = m_projection.metersToEquatorPixels(lat, (float) radius, m_mapView.getMaxZoomLevel());
						float radiusMin = m_projection.metersToEquatorPixels(lat, (float) radius, 14);
						float radiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, (float) radius)));
						
						m_projection.toMapPixels(gp, m_curScreenPoint);
						
						if (m_multitouchScale != 1.0f)
						{
							setPosition(m_curScreenPoint);
							if (shapeScale < 1.0f)
							{
								// Pinching out shrinks hot spots a further 0.8.
								radiusPixels = Math.max(radiusMin, Math.min(radiusMax, 0.8f * shapeScale * m_projection.metersToEquatorPixels(lat, (float) radius)));
							}
						}

						// Map pixels become screen pixels by subtracting the visible rect origin.
						int curScreenX = m_curScreenPoint.x - m_screenRect.left;
						int curScreenY = m_curScreenPoint.y - m_screenRect.top;
						
						// skip when off screen or when covering the whole screen
						float left = curScreenX - radiusPixels;
						float right = curScreenX + radiusPixels;
						float top = curScreenY - radiusPixels;
						float bottom = curScreenY + radiusPixels;
						
						if (left > GameActivity.m_width || right < 0 || top > GameActivity.m_height || bottom < 0
								|| (left < 0 && right > GameActivity.m_width && top < 0 && bottom > GameActivity.m_height))
						{
							continue;
						}
						
						// Depth is 10 at max zoom and drops by one per level below it, never under
						// 1. With max 18 and zoom 15 it is 7.
						int depth = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
						drawRectangle(canvas, left, top, right, bottom, HOT_SPOT_COLOR, depth);
						
					}
				}
			}
			
			// draw arena 
			size = m_arenaObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					ArenaObject arenaObject = m_arenaObjectsList.get(i);
					GeoPoint gp = arenaObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						m_projection.toMapPixels(gp, m_curScreenPoint);
						
						// These hold meters until they are converted below.
						float longRadiusPixels = arenaObject.GetHalfWidth();
						float latRadiusPixels = arenaObject.GetHalfHeight();
						
						if (m_multitouchScale != 1.0f)
						{
							setPosition(m_curScreenPoint);
							
							float radiusMax = m_projection.metersToEquatorPixels(lat, longRadiusPixels, m_mapView.getMaxZoomLevel());
							float radiusMin = m_projection.metersToEquatorPixels(lat, longRadiusPixels, 14);
							longRadiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, longRadiusPixels)));
							
							radiusMax = m_projection.metersToEquatorPixels(lat, latRadiusPixels, m_mapView.getMaxZoomLevel());
							radiusMin = m_projection.metersToEquatorPixels(lat, latRadiusPixels, 14);
							latRadiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, latRadiusPixels)));
						}
						else
						{
							int zoomLevel2 = m_mapView.getZoomLevel();
							longRadiusPixels = m_projection.metersToEquatorPixels(lat, longRadiusPixels, zoomLevel2);
							latRadiusPixels = m_projection.metersToEquatorPixels(lat, latRadiusPixels, zoomLevel2);
						}
	
						int curScreenX = m_curScreenPoint.x - m_screenRect.left;
						int curScreenY = m_curScreenPoint.y - m_screenRect.top;
						
						// skip when off screen or when covering the whole screen
						float left = curScreenX - longRadiusPixels;
						float right = curScreenX + longRadiusPixels;
						float top = curScreenY - latRadiusPixels;
						float bottom = curScreenY + latRadiusPixels;
						
						if (left > GameActivity.m_width || right < 0 || top > GameActivity.m_height || bottom < 0
								|| (left < 0 && right > GameActivity.m_width && top < 0 && bottom > GameActivity.m_height))
						{
							continue;
						}
						
						int depth = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
						drawRectangle(canvas, left, top, right, bottom, ARENA_COLOR, depth);
					}
				}
			}
			
			// draw dig "messages"
			size = m_digObjectsList.size();
			if (size > 0)
			{
				// The width of the first dig object is used for all of them. Scale is capped at 1,
				// so a 50-meter dig image only ever shrinks.
				GameObject digObject = m_digObjectsList.get(0);
				int width = digObject.GetWidth();
				for (int i = 0; i < size; i++)
				{
					digObject = m_digObjectsList.get(i);
					GeoPoint gp = digObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						
						float radiusMax = m_projection.metersToEquatorPixels(lat, 50.0f, m_mapView.getMaxZoomLevel());
						float radiusMin = m_projection.metersToEquatorPixels(lat, 50.0f, 14);
						float radiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, 50.0f)));
						
						double scale = Math.min(radiusPixels / (double) width, 1);
						digObject.SetScale(scale);
						drawObject(canvas, digObject, false);
					}
				}
			}

			// draw items
			boolean needToDrawItemsOnTop = false;
			size = m_itemObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					ItemObject itemObject = m_itemObjectsList.get(i);
					if (!itemObject.IsDrawOnTopLayer())
					{
						drawObject(canvas, itemObject, true);
					}
					else
					{
						needToDrawItemsOnTop = true;
					}
				}
			}

			// draw game objects
			size = m_gameObjectsList.size();
			if (size > 0)
			{
				// Sorted in place by GameObject's own ordering, which sets the draw order.
				if (m_needToSort)
				{
					Collections.sort(m_gameObjectsList);
					m_needToSort = false;
				}

				for (int i = 0; i < size; i++)
				{
					GameObject gameObject = m_gameObjectsList.get(i);
					drawObject(canvas, gameObject, true);
				}
			}
			
			if (needToDrawItemsOnTop)
			{
				size = m_itemObjectsList.size();
				if (size > 0)
				{
					for (int i = 0; i < size; i++)
					{
						ItemObject itemObject = m_itemObjectsList.get(i);
						if (itemObject.IsDrawOnTopLayer())
						{
							drawObject(canvas, itemObject, true);
						}
					}
				}
			}
			
			// draw pop ups
			size = m_popUpObjectsList.size();
			for (int i = 0; i < size; i++)
			{
				GameObject gameObject = m_popUpObjectsList.get(i);
				drawObject(canvas, gameObject, true);
			}
		}
		else
		{
			// At zoom 13 or below, only a scroll ending is detected. The action radius shows only
			// in the teleport state.
			if (m_isScrolling)
			{
				// check if scrolling finished
				if (m_mapView.getScroller().isFinished())
				{
					m_isScrolling = false;
					m_gameFrameView.OnMapScrolled();
				}
			}
			
			// draw action radius
			if (m_drawActionRadius && m_gameFrameView.GetActionState() == GameFrameView.State.TELEPORT)
			{
				drawActionRadius(canvas, shapeScale);
			}
		
			// draw stats
			int size = m_regionStatsObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					GameObject gameObject = m_regionStatsObjectsList.get(i);
					drawObject(canvas, gameObject, true);
				}
			}
		}
		
		// always draw the dark layer
		if(null != m_darkLayer && !m_darkLayer.isRecycled())
		{
			canvas.drawBitmap(m_darkLayer, null, m_darkLayerRect, null);
		}
		
		// check if needs to draw enemies off screen
		if (!TutorialManager.GetInstance().IsRunning() && zoomLevel > 13 && m_enemyObjectsList.size() > 0)
		{
			int topBorder = m_gameFrameView.GetTopPanelVisibleHeight();
			int bottomBorder = GameActivity.m_height;
			long currentTime = System.currentTimeMillis();
			BoundingBoxE6 boundingBox = m_mapView.getBoundingBox();
			for (Iterator<EnemyObject> iter = m_enemyObjectsList.iterator(); iter.hasNext();)
			{
				EnemyObject enemyObject = iter.next();
				// Enemies older than 120000 ms (two minutes) are removed through the iterator and
				// recycled.
				if (currentTime - enemyObject.GetTime() >= 120000L)
				{
					iter.remove();
					enemyObject.Recycle();
					continue;
				}
				
				if (creaturesNeedToBeUpdated)
				{
					// Distances are refreshed only on the frame a scroll or pinch ends.
					enemyObject.UpdateDistance();
				}
				
				MultiBearingGameObject multiBearingGameObject = null;
				if (enemyObject.GetType() == GameObject.Type.CREATURE)
				{
					multiBearingGameObject = m_creaturesIndexMap.get(enemyObject.GetId());
				}
				else
				{
					multiBearingGameObject = m_usersIndexMap.get(enemyObject.GetId());
				}

				// With no object on the map, the marker shows only when the point lies outside the
				// visible bounds.
				if (multiBearingGameObject == null)
				{
					GeoPoint gp = enemyObject.GetGeoPoint();
					if (gp != null && !boundingBox.contains(gp))
					{
						enemyObject.Draw(canvas);
					}
				}
				else
				{
					// A hidden on-map object always gets a marker.
					if (!multiBearingGameObject.GetIsVisible())
					{
						enemyObject.Draw(canvas);
						continue;
					}
					
					Rect destRect = multiBearingGameObject.GetDestRect();
					int viewBottomBorder = m_gameFrameView.GetBottomBorder(destRect.left, destRect.right);
					// A marker is drawn when the object lies above the top panel or below the
					// frame's bottom border.
					if ((destRect.bottom < topBorder || destRect.top > viewBottomBorder))
					{
						enemyObject.Draw(canvas);
					}
				}
			}
		}
		
		// draw progress animation
		if (m_progressAnimation != null)
		{
			if(m_progressAnimation.IsVisible())
			{
				m_progressAnimation.Draw(canvas);
			}
		}
		
		// draw animation
		if (m_tweenAnimation != null)
		{
			// Scale is 1.0 at max zoom and drops 0.1 per level, kept within 0.5 to 1.0. Three
			// levels below max gives 0.7.
			double scale = 1.0 - (0.1 * (m_maxZoomLevel - m_mapView.getZoomLevel()));
			scale = Math.max(0.5, Math.min(1.0, scale));
			m_tweenAnimation.SetScale(scale);
			m_tweenAnimation.Draw(canvas);
		}
		
		// Each onDraw lowers the counter, and only even counts paint the color. A counter of 4
		// flashes on the frames where it is 4 and 2.
		if (m_blinkRedCounter > 0)
		{
			if( (m_blinkRedCounter % 2) == 0 )
			{
				canvas.drawColor(m_blinkRedColor);
			}
			--m_blinkRedCounter;
		}		
	}	
}
