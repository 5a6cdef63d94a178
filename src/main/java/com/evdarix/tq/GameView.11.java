package com.evdarix.tq;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.Iterator;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * All draw helpers share m_paintSimple, m_radiusRect and m_curScreenPoint. Each caller sets the
 * colour, alpha and bounds it needs before drawing.
 */
public class GameView extends View {

	private static final int ACTION_RADIUS_COLOR = Color.argb(45, 24, 70, 16);
	
	private MapView m_mapView;
	private MapView.Projection m_projection;
	private Player m_playerGameObject;
	private GameFrameView m_gameFrameView;
	private ArrayList<GameObject> m_gameObjectsList;
	private ArrayList<ScanObject> m_scanObjectsList;
	private ArrayList<ItemObject> m_itemObjectsList;
	private double m_actionRadius;
	private Point m_curScreenPoint;
	private Paint m_paint;
	private Paint m_paintSimple;
	private Paint m_teleportRadiusPaint;
	private Rect m_screenRect;
	private RectF m_radiusRect;
	private GameFrameView.State m_state;
	private float m_multitouchScale;
	private int m_maxZoomLevel;
	private Bitmap m_fogTileBitmap;
	private Canvas m_fogCanvas;
	private TQMapListener m_tqMapListener;
	private boolean m_touchEnabled;
	private Dialog m_youAreDeadDialog;
	private int m_lastTeleportEnergyCost;
	private ProgressAnimation m_progressAnimation;
	private TweenAnimation m_tweenAnimation;

	
	private void drawActionRadius(Canvas canvas, float scale) {

		m_paint.setColor(ACTION_RADIUS_COLOR);
		double radius = m_actionRadius;
		GeoPoint geoPoint = m_playerGameObject.GetGeoPoint();
		
		if (geoPoint != null && radius > 0) {
			double latitude = geoPoint.GetLatitude();
			// m_curScreenPoint is a shared scratch point that each projection call overwrites.
			m_projection.toMapPixels(geoPoint, m_curScreenPoint);
			
			if (m_multitouchScale != 1) {
				
				setPosition(m_curScreenPoint);
			}
			
			Paint paint;
			if (m_state != GameFrameView.State.TELEPORT) {
				radius = m_projection.metersToEquatorPixels(latitude,
						(float) m_actionRadius);
				paint = m_paint;
			} else {
				
				paint = m_teleportRadiusPaint;
				
				// The radius is measured on a copy, so the player's own point is not moved. The
				// offset point lies one action radius away toward the map centre. Its pixel
				// distance from the player becomes the drawn radius.
				GeoPoint geoPoint1 = (GeoPoint) geoPoint.clone();
				// m_actionRadius is used as metres elsewhere in this method. Here it is passed
				// divided by 1000.
				LocationCalc.SetNewGeoPoint(geoPoint1,
						m_actionRadius / 1000,
						geoPoint1.bearingTo(m_mapView.getMapCenter()));
				
				Point point2 = m_projection.toMapPixels(geoPoint1, null);
				
				double deltaX = m_curScreenPoint.x - point2.x;
				double deltaY = m_curScreenPoint.y - point2.y;
				radius = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)); 
			}

			float maxRadius = m_projection.metersToEquatorPixels(latitude,
					(float) m_actionRadius, m_mapView.getMaxZoomLevel());
			float minRadius = m_projection.metersToEquatorPixels(latitude,
					(float) m_actionRadius, m_mapView.getMinZoomLevel());
			
			// The pinch scale is applied first, then the radius is clamped to the pixel sizes it
			// has at the minimum and maximum zoom levels. This keeps a pinch from shrinking or
			// growing it past either limit.
			radius = Math.max(minRadius, Math.min(maxRadius, radius * scale));
			
			// Nothing is drawn when the circle's bounding box misses the screen entirely.
			if (!(m_screenRect.left > (m_curScreenPoint.x + radius) || m_screenRect.right < (m_curScreenPoint.x - radius)
					|| m_screenRect.top > (m_curScreenPoint.y + radius) || m_screenRect.bottom < (m_curScreenPoint.y - radius))) {
				
				// This is the half-side of the square inscribed in the circle. For example, a 1000
				// px radius gives about 707 px. If the screen fits inside that square, no part of
				// the edge can be visible.
				double innerRectRadius = (radius / Math.sqrt(2));
				
				// screen lies entirely inside the square inscribed in the action zone, nothing to draw
				if (m_screenRect.left >= (m_curScreenPoint.x - innerRectRadius)
						&& m_screenRect.right <= (m_curScreenPoint.x + innerRectRadius)
						&& m_screenRect.top >= (m_curScreenPoint.y - innerRectRadius)
						&& m_screenRect.bottom <= (m_curScreenPoint.y + innerRectRadius))
					
					return;
					
				// Below 9000 px a plain circle is drawn with fading inner rings. Larger circles
				// are drawn as a 60-segment outline whose off-screen segments are skipped.
				if (radius < 9000) {

					int outX = m_curScreenPoint.x - m_screenRect.left;
					int outY = m_curScreenPoint.y - m_screenRect.top;

					// The ring count drops by one for each zoom level below the maximum and never
					// goes below 1. For example, max zoom 18 at zoom 15 gives 7.
					int width = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
					drawCircle(canvas, outX, outY, (float)radius, ACTION_RADIUS_COLOR, width);
					
				} else {
					
					drawCircleOptimized(canvas, paint, radius,
							m_curScreenPoint.x - m_screenRect.left,
							m_curScreenPoint.y - m_screenRect.top,
							m_screenRect.left, m_screenRect.top,
							m_screenRect.right, m_screenRect.bottom);
					
				}
			}
		}
	}
	
	public void DrawFog() {
		
		if (m_fogCanvas != null) {
		
			int canvasWidth = m_fogCanvas.getWidth();
			int canvasHeight = m_fogCanvas.getHeight();

			int bitmapWidth = m_fogTileBitmap.getWidth();
			int bitmapHeight = m_fogTileBitmap.getHeight();

			// Start off-canvas
			int startY = 0 - (m_mapView.getScrollY() % bitmapHeight);
			int startX = 0 - (m_mapView.getScrollX() % bitmapWidth);

			// Make sure that we always tile an area larger than the view
			if (startY > 0)
				startY -= bitmapHeight;

			if (startX > 0)
				startX -= bitmapWidth;
			
			for (int y=startY; y<canvasHeight; y+=bitmapHeight) {
		        for (int x=startX; x<canvasWidth; x+=bitmapWidth) {
		            m_fogCanvas.drawBitmap(m_fogTileBitmap, x, y, null);
		        }
		    }

			float scale = 1;

			// A spread pinch grows the scale by the diff sum / 100, and a closing pinch shrinks it
			// by / 500. For example, a sum of 50 gives 1.5 or 0.9.
			if (m_multitouchScale > 1) {

				scale = 1 + ((m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 100.0F);

			} else if (m_multitouchScale < 1){

				scale = 1 - ((m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 500.0F);

			}

			// The projection is fetched again so scan objects are placed for the current map
			// state.
			m_projection = m_mapView.getProjection();

			int numObjects = m_scanObjectsList.size();

			if (numObjects > 0) {

				for (int i = 0; i < numObjects; i++) {

					ScanObject item = m_scanObjectsList.get(i);
					GeoPoint geoPoint = item.GetGeoPoint();
					if (geoPoint != null) {
						m_projection.toMapPixels(geoPoint, m_curScreenPoint);
						double latitude = geoPoint.GetLatitude();

						if (m_multitouchScale != 1) {

							setPosition(m_curScreenPoint);
						}

						// Scan objects use a fixed 275 m radius. It is clamped between its pixel
						// size at zoom 14 and at the maximum zoom.
						float maxRadius = m_projection.metersToEquatorPixels(latitude, (float)275, m_mapView.getMaxZoomLevel());
						float minRadius = m_projection.metersToEquatorPixels(latitude, (float)275, 14);

						float radius = Math.max(minRadius, Math.min(maxRadius, m_projection.metersToEquatorPixels(latitude, (float)275) * scale));

						if (!(m_screenRect.left > (m_curScreenPoint.x + radius) || m_screenRect.right < (m_curScreenPoint.x - radius)
								|| m_screenRect.top > (m_curScreenPoint.y + radius) || m_screenRect.bottom < (m_curScreenPoint.y - radius))) {

							item.Draw(m_fogCanvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top, radius);

						} else {

							// Off-screen scan objects are flagged invisible. On-screen ones are
							// passed to Draw instead.
							item.SetIsVisible(false);
						}
					}
				}
			}
		}
	}
	
	public void ShowProgressAnimation(String text, int soundId) {
		
		m_progressAnimation.Init(2000, text, soundId);
		// Touch is turned off both here and in the frame view.
		m_touchEnabled = false;
		m_gameFrameView.SetTouchEnabled(false);
	}
	
	public int GetLastTeleportEnergyCost() {
		
		return m_lastTeleportEnergyCost;
	}
	
	private void clearEnemiesAfterElfDeath(long elfId) {
		
		// When the player is the dead elf, all its enemies are dropped. Otherwise only that elf is
		// removed from the player's list, along with its map object.
		if (elfId == m_playerGameObject.GetId()) {

			m_playerGameObject.RemoveAllEnemies();
			
		} else {

			m_playerGameObject.RemoveElfEnemyId(elfId);
			removeEnemyObject(GameObject.Type.USER, elfId);
		}
		
		int numObjects = m_gameObjectsList.size();
		if (numObjects > 0) {
				
			for (int i = 0; i < numObjects; i++) {
				
				GameObject gameObject = m_gameObjectsList.get(i);
					
				// Among users, the dead one loses all enemies and every other user forgets the
				// dead id.
				if (gameObject.GetType() == GameObject.Type.USER) {
				
					UserObject userObject = (UserObject)gameObject;
					
					if (userObject.GetId() == elfId) 
					
						userObject.RemoveAllEnemies();
					else
						userObject.RemoveElfEnemyId(elfId);
				}
			}
		}
	}
	
	public Dialog GetYouAreDeadDialog() {
		
		return m_youAreDeadDialog;
	}
	
	public void RemoveYouAreDeadDialog() {
		m_youAreDeadDialog = null;
		
	}
	
	public boolean IsOutOfRegisterViewPort(double latitude, double longitude) {
		BoundingBoxE6 boundingBox = m_tqMapListener.GetBoundingBox();
		
		// BoundingBoxE6 works in microdegrees. The cast truncates toward zero, e.g. 55.7512345
		// becomes 55751234. A missing bounding box counts as outside.
		if (boundingBox == null || !boundingBox.contains((int)(latitude * 1E6), (int)(longitude * 1E6))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Функция рисует круг, имея его центр и радиус, используя метод построения на 60 точках
	 * 
	 * @param canvas
	 * @param paint
	 * @param radius
	 * @param outX
	 * @param outY
	 */
	private void drawCircleOptimized(Canvas canvas, Paint paint, 
			double radius, float outX, float outY, float scrLeft, float scrTop, float scrRight, float scrBottom) {

			float newX = outX;
			float newY = outY;
			// 60 points give one point every 6 degrees. Since i starts at 1, the first point is at
			// 6 degrees and the last at 360, and the closing segment joins them.
			int pointsNumber = 60;
			float prevX = 0;
			float prevY = 0;
			float startX = 0;
			float startY = 0;
			
			for (int i = 1; i <= pointsNumber; i++) {
	
				double angle = (2 * Math.PI / pointsNumber) * i;
				
				newX = (float) (outX + Math.cos(angle) * radius);
				newY = (float) (outY + Math.sin(angle) * radius);
				
				if (i == 1) {
					
					startX = newX;
					startY = newY;
				} else {
					
					drawLineOptimized(canvas, paint, newX, prevX, newY, prevY, scrRight, scrLeft, scrBottom, scrTop);
				}
				
				prevX = newX;
				prevY = newY;
			} 
			
			// замыкаем круг последним отрезком
			drawLineOptimized(canvas, paint, startX, prevX, startY, prevY, scrRight, scrLeft, scrBottom, scrTop);
			
	}

	private void drawLineOptimized(Canvas canvas, Paint paint, final float x1, final float x2, final float y1, final float y2, float scrRight,
			float scrLeft, float scrBottom, float scrTop) {
		
		float lineMaxX = Math.max(x1, x2);
		float lineMinX = Math.min(x1, x2);
		float lineMaxY = Math.max(y1, y2);
		float lineMinY = Math.min(y1, y2);
		
		// A segment is skipped only when its bounding box lies wholly outside the GameActivity
		// screen size.
		if (lineMinX > GameActivity.m_width || lineMaxX < 0 || lineMinY > GameActivity.m_height || lineMaxY < 0) {
			
			return;
		}
		
		drawLine(canvas, x1, y1, x2, y2, ACTION_RADIUS_COLOR);		

	}
	
	private void drawRectangle(Canvas canvas, float left, float top, float right, float bottom, int color, int width) {
		
		// m_paintSimple is shared by all drawing helpers, so its stroke width is saved here.
		float strokeWidth = m_paintSimple.getStrokeWidth();
		// The stroke width is scaled by width / 10. For example, width 5 with stroke 4 gives 2 px
		// per ring.
		float delta = width * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		m_radiusRect.set(left, top, right, bottom);

		canvas.drawRoundRect(m_radiusRect, width * 25.0F / 10, width * 25.0F / 10, m_paintSimple);

		int newAlpha;
		
		for (int i = 1; i < width; i++) {

			// Inner rings fade from alpha 50 toward 0. For example, width 5 gives 40, 30, 20 and
			// 10, after an outer ring of 120.
			newAlpha = 50 - (i * 50 / width);
			m_paintSimple.setAlpha(newAlpha);

			m_radiusRect.inset(delta, delta);

			canvas.drawRoundRect(m_radiusRect, width * 25.0F / 10 - i * 5, width * 25.0F / 10 - i * 5, m_paintSimple);
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Специально для оптимизации отрисовки приблеженным только попадающих в вид частей прямоугольника
	 * @param canvas
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param color
	 * @param width
	 */
	private void drawRectangleOptimized(Canvas canvas, float left, float top, float right, float bottom, int color, int width) {
		
		float strokeWidth = m_paintSimple.getStrokeWidth();
		float delta = width * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		m_radiusRect.set(left, top, right, bottom);

		
		// When the whole rectangle is on screen, nested rectangles are drawn. Otherwise only the
		// sides that lie on screen are drawn, clipped to the screen.
		if (left >= 0 && top >= 0 && right < GameActivity.m_width && bottom <= GameActivity.m_height) {

			canvas.drawRect(m_radiusRect, m_paintSimple);
		
			int newAlpha;
			
			for (int i = 1; i < width; i++) {
	
				newAlpha = 50 - (i * 50 / width);
				m_paintSimple.setAlpha(newAlpha);
	
				m_radiusRect.inset(delta, delta);
	
				canvas.drawRect(m_radiusRect, m_paintSimple);
			}
		} else {
			
			// Левый блок
			if (left >= 0) {
				
				int newAlpha;
				
				if (top < 0)
					m_radiusRect.top = 0;
				
				if (bottom > GameActivity.m_height) {
					
					m_radiusRect.bottom = GameActivity.m_height;
				}
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.left, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.left += delta;
					
					canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.left, m_radiusRect.bottom, m_paintSimple);
				}
							
				// Each side moves the shared rect and alpha, so both are reset before the next
				// side starts from the original bounds.
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Нижний блок
			if (bottom <= GameActivity.m_height) {
				
				int newAlpha;
				
				if (right > GameActivity.m_width) {
					
					m_radiusRect.right = GameActivity.m_width;
				}
				
				if (left < 0)
					m_radiusRect.left = 0;
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.bottom, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.bottom -= delta;

					canvas.drawLine(m_radiusRect.left, m_radiusRect.bottom, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Правый блок
			if (right < GameActivity.m_width) {
				
				int newAlpha;
				
				if (top < 0)
					m_radiusRect.top = 0;
				
				if (bottom > GameActivity.m_height) {
					
					m_radiusRect.bottom = GameActivity.m_height;
				}
				
				canvas.drawLine(m_radiusRect.right, m_radiusRect.top, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.right -= delta;
					
					canvas.drawLine(m_radiusRect.right, m_radiusRect.top, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Верхний блок
			if (top >= 0) {
				
				int newAlpha;
				
				if (left < 0)
					m_radiusRect.left = 0;
				
				if (right > GameActivity.m_width) {
					
					m_radiusRect.right = GameActivity.m_width;
				}
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.right, m_radiusRect.top, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.top += delta;
					
					canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.right, m_radiusRect.top, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}

	private void drawCircle(Canvas canvas, float outX, float outY, float radius, int color, int w) {
		
		float strokeWidth = m_paintSimple.getStrokeWidth();
		float delta = w * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		canvas.drawCircle(outX, outY, radius, m_paintSimple);

		int newAlpha;
		
		for (int i = 1; i < w; i++) {

			newAlpha = 50 - (i * 50 / w);
			m_paintSimple.setAlpha(newAlpha);

			// Each ring moves inward by one stroke, so the rings sit edge to edge.
			radius -= delta;

			canvas.drawCircle(outX, outY, radius, m_paintSimple);
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}

	private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
		
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		canvas.drawLine(x1, y1, x2, y2, m_paintSimple);
	}

	private void onPickGold(final long worldItemId, final int gold) {

		// Ищем подобранный предмет по ид
		int size = m_itemObjectsList.size();
		if (size > 0) {

			Iterator<ItemObject> iter = m_itemObjectsList.iterator();

			while (iter.hasNext()) {

				ItemObject itemObject = iter.next();

				if (itemObject.GetId() == worldItemId) {

					// Нашли, удаляем
					iter.remove();

					// The projection and screen rect are refreshed here because this runs outside
					// drawing.
					m_projection = m_mapView.getProjection();
					m_screenRect = m_projection.getScreenRect();
					m_projection.toMapPixels(itemObject.GetGeoPoint(), m_curScreenPoint);
					
					// The picked item's sprite is animated from its screen position to the origin.
					// The gold sound plays only once the animation finishes.
					m_tweenAnimation = new TweenAnimation(itemObject.GetSprite(), m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top, 0, 0);
					m_tweenAnimation.SetOnFinishListener(new TweenAnimation.OnFinishListener() {

						@Override
						public void OnFinish() {
							
							m_tweenAnimation = null;
							PlayGameViewSound(R.raw.gold, false, null, true);
						}
					});
				}
			}
		}
	}

	private void drawObject(Canvas canvas, GameObject gameObject, boolean canScale) {
		
		GeoPoint geoPoint = gameObject.GetGeoPoint();
		if (geoPoint != null) {
			
			m_projection.toMapPixels(geoPoint, m_curScreenPoint);

			if (m_multitouchScale != 1) {

				setPosition(m_curScreenPoint);
			}

			if (canScale) {

				double modifier = 0;

				if (m_multitouchScale < 1) {

					modifier = -(m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 1500.0F;

				} else {

					if (m_multitouchScale > 1)
						modifier = (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 1000.0F;
				}

				// The base scale shrinks by 0.1 per zoom level below the maximum, the pinch offset
				// is added, and the result is held in [0.5, 1]. For example, 3 levels below gives
				// 0.7.
				modifier = Math.max(0.5, Math.min(1, 1 - 0.1 * (m_maxZoomLevel - m_mapView.getZoomLevel()) + modifier));
				gameObject.SetScale(modifier);
			}

			int widthHalf = gameObject.GetScaledWidth() / 2;
			int height = gameObject.GetScaledHeight();
			GameObject.Type type = gameObject.GetType();

			if (GameObject.Type.HOT_SPOT == type || GameObject.Type.HOME_ICON == type ||
					GameObject.Type.POPUP == type || GameObject.Type.ARENA == type) {
				
				// These types are anchored at their bottom centre, so they extend upward by their
				// full height. They are drawn half a height above the point.
				if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
						&& m_screenRect.top <= (m_curScreenPoint.y + 0)
						&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
						&& m_screenRect.bottom >= (m_curScreenPoint.y - height)) {

					gameObject.SetVisible(true);
					gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top - (height / 2));

				} else {

					gameObject.SetVisible(false);
				}
				
			} else {

				if ((GameObject.Type.PLAYER == type) || (GameObject.Type.USER == type)
						|| (GameObject.Type.CREATURE == type) || (GameObject.Type.MOVING_OBJECT == type)) {

					// These types are anchored one fifth above their bottom edge. For example,
					// height 50 spans point.y-40 to point.y+10, and the sprite centre is drawn at
					// point.y-15.
					final int fifthOfHeight = height / 5;

					if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
							&& m_screenRect.top <= (m_curScreenPoint.y + fifthOfHeight)
							&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
							&& m_screenRect.bottom >= (m_curScreenPoint.y - height * 4 / 5)) {

						gameObject.SetVisible(true);
						gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top + fifthOfHeight - (height / 2));

					} else {

						gameObject.SetVisible(false);
					}
				} else {
					
					// All other types are centred on their point.
					if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
							&& m_screenRect.top <= (m_curScreenPoint.y + height / 2)
							&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
							&& m_screenRect.bottom >= (m_curScreenPoint.y - height / 2)) {
						
						gameObject.SetVisible(true);
						gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top);
						
					} else {
						
						gameObject.SetVisible(false);
					}
				}
			}
		}
	}
}
