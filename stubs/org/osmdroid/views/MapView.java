// Stand-in for org.osmdroid.views.MapView (with its nested Projection) of the modified osmdroid
// 3.0.x the game was built against (not published); it shadows the osmdroid 3.0.10 class. A plain
// view that draws no tiles (there is no network), only a background. It keeps the map centre and
// zoom level, maps GeoPoints to pixels and back in Web Mercator (tiles of tileSizePixels), scrolls
// and flings through the gesture listener that GameView forwards drags to, zooms by pinch through
// the MultiTouchController that GameView feeds, and tells its MapListener of scroll and zoom.
// Map pixels are relative to the world centre; the scroll position is the map pixel at the view
// centre. Only the members the game calls.
package org.osmdroid.views;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class MapView extends View implements MultiTouchObjectCanvas<Object>
{
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137; // metres

	private final int m_tileSize;
	private final Scroller m_scroller;
	private final MapController m_controller;
	private final Projection m_projection = new Projection();
	private MultiTouchController<Object> m_multiTouchController;
	private MapListener m_listener;
	private GeoPoint m_center = new GeoPoint(0.0, 0.0);
	private int m_zoomLevel;
	private int m_minZoomLevel;
	// The pinch in progress: its scale and the scales of its width and height (1 when none).
	private float m_multiTouchScale = 1f;
	private float m_scaleX = 1f;
	private float m_scaleY = 1f;

	// Holds the tile source, whose zoom range the map keeps; no tile is ever fetched.
	private final MapTileProviderBase m_tileProvider = new MapTileProviderBase(TileSourceFactory.DEFAULT_TILE_SOURCE)
	{
		public Drawable getMapTile(MapTile tile)
		{
			return null;
		}

		public void detach()
		{
		}

		public int getMinimumZoomLevel()
		{
			return getTileSource().getMinimumZoomLevel();
		}

		public int getMaximumZoomLevel()
		{
			return getTileSource().getMaximumZoomLevel();
		}
	};

	// Moves the map along the scroller (fling, animateTo) until it finishes.
	private final Runnable m_scrollStep = new Runnable()
	{
		public void run()
		{
			if (m_scroller.computeScrollOffset())
			{
				scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
				postDelayed(this, 16);
			}
		}
	};

	private final GestureDetector.OnGestureListener m_gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			m_scroller.forceFinished(true);
			scrollBy((int) distanceX, (int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			int halfMapSize = (int) (MapSize(m_zoomLevel) / 2);
			m_scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, -halfMapSize, halfMapSize);
			startScrolling();
			return true;
		}
	};

	public MapView(Context context, int tileSizePixels)
	{
		super(context);
		m_tileSize = tileSizePixels;
		m_scroller = new Scroller(context);
		m_controller = new MapController(this);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController()
	{
		return m_controller;
	}

	public Projection getProjection()
	{
		return m_projection;
	}

	public Scroller getScroller()
	{
		return m_scroller;
	}

	public MapTileProviderBase getTileProvider()
	{
		return m_tileProvider;
	}

	public void setTileSource(ITileSource tileSource)
	{
		m_tileProvider.setTileSource(tileSource);
	}

	// No zoom buttons: the game zooms with its own buttons and by pinch.
	public void setBuiltInZoomControls(boolean on)
	{
	}

	public void setMultiTouchControls(boolean on)
	{
		m_multiTouchController = on ? new MultiTouchController<Object>(this, false) : null;
	}

	public void setMapListener(MapListener listener)
	{
		m_listener = listener;
	}

	public int getZoomLevel()
	{
		return m_zoomLevel;
	}

	public int getMaxZoomLevel()
	{
		return m_tileProvider.getMaximumZoomLevel();
	}

	public int getMinZoomLevel()
	{
		return Math.max(m_minZoomLevel, m_tileProvider.getMinimumZoomLevel());
	}

	public void SetMinZoomLevel(int zoomLevel)
	{
		m_minZoomLevel = zoomLevel;
	}

	public GeoPoint getMapCenter()
	{
		return (GeoPoint) m_center.clone();
	}

	public BoundingBoxE6 getBoundingBox()
	{
		Rect rect = m_projection.getScreenRect();
		GeoPoint northWest = FromMapPixels(rect.left, rect.top);
		GeoPoint southEast = FromMapPixels(rect.right, rect.bottom);
		return new BoundingBoxE6(northWest.GetLatitude(), southEast.GetLongitude(), southEast.GetLatitude(), northWest.GetLongitude());
	}

	public float GetMultiTouchScale()
	{
		return m_multiTouchScale;
	}

	// How far the pinch has stretched or squeezed its width and height, in percent.
	public float GetDiffX()
	{
		return Math.abs(m_scaleX - 1) * 100;
	}

	public float GetDiffY()
	{
		return Math.abs(m_scaleY - 1) * 100;
	}

	public MultiTouchController<Object> GetMultiTouchController()
	{
		return m_multiTouchController;
	}

	public GestureDetector.OnGestureListener GetOnGestureListner()
	{
		return m_gestureListener;
	}

	// Drags and flings end here: the centre follows the scroll position.
	@Override
	public void scrollTo(int x, int y)
	{
		SetMapCenter(FromMapPixels(x, y));
	}

	void SetMapCenter(GeoPoint center)
	{
		m_center = (GeoPoint) center.clone();
		Point point = m_projection.toMapPixels(m_center, null);
		super.scrollTo(point.x, point.y);
		if (m_listener != null)
			m_listener.onScroll(new ScrollEvent(this, point.x, point.y));
	}

	int SetZoomLevel(int zoomLevel)
	{
		zoomLevel = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoomLevel));
		if (zoomLevel != m_zoomLevel)
		{
			m_scroller.forceFinished(true);
			m_zoomLevel = zoomLevel;
			super.scrollTo((int) Math.round(ToMapX(m_center.GetLongitude(), zoomLevel)), (int) Math.round(ToMapY(m_center.GetLatitude(), zoomLevel)));
			if (m_listener != null)
				m_listener.onZoom(new ZoomEvent(this, zoomLevel));
		}
		return m_zoomLevel;
	}

	void AnimateTo(GeoPoint point)
	{
		Point target = m_projection.toMapPixels(point, null);
		m_scroller.startScroll(getScrollX(), getScrollY(), target.x - getScrollX(), target.y - getScrollY());
		startScrolling();
	}

	private void startScrolling()
	{
		removeCallbacks(m_scrollStep);
		post(m_scrollStep);
	}

	double MapSize(int zoomLevel)
	{
		return (double) m_tileSize * (1 << zoomLevel);
	}

	double ToMapX(double longitude, int zoomLevel)
	{
		return longitude / 360 * MapSize(zoomLevel);
	}

	double ToMapY(double latitude, int zoomLevel)
	{
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 - sin) / (1 + sin)) / (4 * Math.PI) * MapSize(zoomLevel);
	}

	private GeoPoint FromMapPixels(double x, double y)
	{
		double mapSize = MapSize(m_zoomLevel);
		double longitude = x / mapSize * 360;
		longitude -= Math.floor((longitude + 180) / 360) * 360;
		return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(-2 * Math.PI * y / mapSize))), longitude);
	}

	// MultiTouchObjectCanvas: the whole map is the one object a pinch scales; the zoom level
	// follows when the fingers lift.
	public Object getDraggableObjectAtPoint(PointInfo touchPoint)
	{
		return this;
	}

	public void getPositionAndScale(Object object, PositionAndScale positionAndScale)
	{
		positionAndScale.set(0, 0, true, m_multiTouchScale, true, m_scaleX, m_scaleY, false, 0);
	}

	public boolean setPositionAndScale(Object object, PositionAndScale positionAndScale, PointInfo touchPoint)
	{
		m_multiTouchScale = positionAndScale.getScale();
		m_scaleX = positionAndScale.getScaleX();
		m_scaleY = positionAndScale.getScaleY();
		postInvalidate();
		return true;
	}

	public void selectObject(Object object, PointInfo touchPoint)
	{
		if (object == null && m_multiTouchScale != 1f)
		{
			int zoomLevel = m_zoomLevel + Math.round((float) (Math.log(m_multiTouchScale) / Math.log(2)));
			m_multiTouchScale = m_scaleX = m_scaleY = 1f;
			SetZoomLevel(zoomLevel);
			postInvalidate();
		}
	}

	public class Projection
	{
		// Visible area in map pixels.
		public Rect getScreenRect()
		{
			int left = getScrollX() - getWidth() / 2;
			int top = getScrollY() - getHeight() / 2;
			return new Rect(left, top, left + getWidth(), top + getHeight());
		}

		// Map pixels of geoPoint; across the 180th meridian, the copy of the world nearest the view.
		public Point toMapPixels(GeoPoint geoPoint, Point out)
		{
			if (out == null)
				out = new Point();
			double mapSize = MapSize(m_zoomLevel);
			double x = ToMapX(geoPoint.GetLongitude(), m_zoomLevel);
			x -= Math.round((x - getScrollX()) / mapSize) * mapSize;
			out.set((int) Math.round(x), (int) Math.round(ToMapY(geoPoint.GetLatitude(), m_zoomLevel)));
			return out;
		}

		// x and y are view pixels.
		public GeoPoint fromPixels(float x, float y)
		{
			Rect rect = getScreenRect();
			return FromMapPixels(rect.left + x, rect.top + y);
		}

		public float metersToEquatorPixels(double latitude, float meters)
		{
			return metersToEquatorPixels(latitude, meters, m_zoomLevel);
		}

		// meters at latitude, in pixels at zoomLevel.
		public float metersToEquatorPixels(double latitude, float meters, int zoomLevel)
		{
			return (float) (meters * MapSize(zoomLevel) / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))));
		}
	}
}
