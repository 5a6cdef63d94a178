// Stand-in for org.osmdroid.views.MapController of the modified osmdroid 3.0.x the game was built
// against (not published); it shadows the osmdroid 3.0.10 class. It moves and zooms the stand-in
// MapView. Only the members the game calls.
package org.osmdroid.views;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class MapController
{
	private final MapView m_mapView;

	public MapController(MapView mapView)
	{
		m_mapView = mapView;
	}

	public int setZoom(int zoomLevel)
	{
		return m_mapView.SetZoomLevel(zoomLevel);
	}

	public boolean zoomIn()
	{
		int zoomLevel = m_mapView.getZoomLevel();
		return setZoom(zoomLevel + 1) != zoomLevel;
	}

	public boolean zoomOut()
	{
		int zoomLevel = m_mapView.getZoomLevel();
		return setZoom(zoomLevel - 1) != zoomLevel;
	}

	// Centres the map on point, then zooms in one level.
	public boolean zoomInFixing(GeoPoint point)
	{
		setCenter(point);
		return zoomIn();
	}

	public void setCenter(GeoPoint point)
	{
		m_mapView.SetMapCenter(point);
	}

	// Scrolls there through the map's scroller (getScroller().isFinished() tells when it is done).
	public void animateTo(GeoPoint point)
	{
		m_mapView.AnimateTo(point);
	}

	// Zooms to the deepest level at which the whole box fits in the view, and returns it.
	public int zoomToSpanAndGetTargetZoomLevel(BoundingBoxE6 boundingBox)
	{
		int zoomLevel = m_mapView.getMaxZoomLevel();
		while (zoomLevel > m_mapView.getMinZoomLevel()
				&& (m_mapView.ToMapX(boundingBox.getLongitudeSpanE6() / 1E6, zoomLevel) > m_mapView.getWidth()
				|| m_mapView.ToMapY(boundingBox.getLatSouthE6() / 1E6, zoomLevel) - m_mapView.ToMapY(boundingBox.getLatNorthE6() / 1E6, zoomLevel) > m_mapView.getHeight()))
		{
			zoomLevel--;
		}
		return setZoom(zoomLevel);
	}
}
