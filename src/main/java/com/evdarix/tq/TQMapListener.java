/*
 * Keeps the game server's data request in step with the osmdroid map view. When a scroll settles
 * outside the last requested area, or on any zoom, it asks for an area twice the visible span:
 * region statistics at zoom levels up to 13, or a viewport registration above 13.
 * m_previousBoundingBox holds the last area sent and m_registerViewPortFlag whether a registration
 * is outstanding, so UnregisterViewPort sends only after a successful registration. Both fields
 * are set only after ConnectionManager.Send reports success.
 */
package com.evdarix.tq;

import com.evdarix.tq.protocol.GetRegionStatsRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RegisterViewportRequest;
import com.evdarix.tq.protocol.UnregisterViewportRequest;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TQMapListener implements MapListener
{
    private static final String TAG = "TQMapListener";

    /**
     * Last enlarged area requested, or null to force the next settled scroll to request again.
     */
    private BoundingBoxE6 m_previousBoundingBox;
    private MapView m_mapView;
    private GameView m_gameView;
    private ConnectionManager m_connectionManager = ConnectionManager.GetInstance();
    private boolean m_registerViewPortFlag;
    /**
     * Zoom level of the last successful zoom request, passed to GameView.OnZoomChanged as the old
     * level.
     */
    private int m_currentZoomLevel;
    /**
     * Raised by every scroll event, finished or not, and cleared only by Reset.
     */
    private boolean m_scrolled;
    public TQMapListener(GameView gameView, MapView mapView)
    {
        super();
        m_gameView = gameView;
        m_mapView = mapView;
        m_registerViewPortFlag = false;
        m_currentZoomLevel = m_mapView.getZoomLevel();
    }

    public void SetCurrentZoomLevel(int currentZoomLevel)
    {
        m_currentZoomLevel = currentZoomLevel;
    }

    public BoundingBoxE6 GetBoundingBox()
    {
        return m_previousBoundingBox;
    }

    @Override
    public boolean onScroll(ScrollEvent event)
    {
        m_scrolled = true;
        // Only the scroll's final position is acted on; intermediate events just mark m_scrolled.
        boolean isScrollingFinished = event.getSource().getScroller().isFinished();
        if (isScrollingFinished)
        {
            int newZoomLevel = event.getSource().getZoomLevel();
            BoundingBoxE6 newBoundingBox = m_mapView.getBoundingBox();
            // Requests again when either the north-west or the south-east corner of the visible
            // box lies outside the last requested box; a scroll that stays inside sends nothing
            // and returns false.
            if (m_previousBoundingBox == null || (!m_previousBoundingBox.contains(new GeoPoint(newBoundingBox.getLatNorthE6(), newBoundingBox.getLonWestE6()))) ||
                    (!m_previousBoundingBox.contains(new GeoPoint(newBoundingBox.getLatSouthE6(), newBoundingBox.getLonEastE6()))))
            {
                // Doubling the span around the same centre leaves room for later scrolls; e.g. a
                // visible latitude span of 0.02 degrees becomes 0.04.
                newBoundingBox = newBoundingBox.increaseByScale(2.0f);
                // E6 values are microdegrees, so 52520000 becomes 52.52.
                double latitudeNorth = (double)(newBoundingBox.getLatNorthE6()) / 1E6;
                double latitudeSouth = (double)(newBoundingBox.getLatSouthE6()) / 1E6;
                double longitudeEast = (double)(newBoundingBox.getLonEastE6()) / 1E6;
                double longitudeWest = (double)(newBoundingBox.getLonWestE6()) / 1E6;
                if (newZoomLevel <= 13)
                {
                    GetRegionStatsRequest getRegionStatistics = GetRegionStatsRequest.newBuilder().setLonTopLeft(longitudeWest).setLatTopLeft(latitudeSouth).setLonBottomRight(
                            longitudeEast).setLatBottomRight(latitudeNorth).setZoomLevel(
                            newZoomLevel).setSessionId(m_connectionManager.GetSessionId()).build();
                    
                    // On a failed send the stored box is left unchanged, so the next settled
                    // scroll retries.
                    if (!m_connectionManager.Send(ProtocolMessagesIdsEnum.GET_REGION_STATS_REQUEST, getRegionStatistics))
                    {
                        return false;
                    }
                    // The old statistics objects are removed only once the new request has gone
                    // out.
                    m_gameView.RemoveRegionStatsObjects();
                    m_previousBoundingBox = newBoundingBox;
                }
                else
                {
                    RegisterViewportRequest registerViewport = RegisterViewportRequest.newBuilder().setLonTopLeft(longitudeWest).setLatTopLeft(latitudeSouth).setLonBottomRight(
                            longitudeEast).setLatBottomRight(latitudeNorth).setSessionId(
                            m_connectionManager.GetSessionId()).build();
                    if (!m_connectionManager.Send(ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_REQUEST, registerViewport))
                    {
                        return false;
                    } 
                    m_registerViewPortFlag = true;
                    m_previousBoundingBox = newBoundingBox;
                }
                return true;
            }
        }
        return false;
    }   

    @Override
    public boolean onZoom(ZoomEvent event)
    {
        // Every zoom sends a request, with no check against the previously requested box.
        int currentZoomLevel = event.getZoomLevel();

        m_gameView.OnZoomChanged(m_currentZoomLevel, currentZoomLevel);

        BoundingBoxE6 newBoundingBox = m_mapView.getBoundingBox().increaseByScale(2.0f);
        double latitudeNorth = (double)(newBoundingBox.getLatNorthE6()) / 1E6;
        double latitudeSouth = (double)(newBoundingBox.getLatSouthE6()) / 1E6;
        double longitudeEast = (double)(newBoundingBox.getLonEastE6()) / 1E6;
        double longitudeWest = (double)(newBoundingBox.getLonWestE6()) / 1E6;
        
        if (currentZoomLevel <= 13)
        {
            // Crossing down from above 13 drops the viewport registration before switching to
            // statistics.
            if (m_currentZoomLevel > 13)
            {
                UnregisterViewPort();
            } 

            GetRegionStatsRequest getRegionStatistics = GetRegionStatsRequest.newBuilder().setLonTopLeft(longitudeWest).setLatTopLeft(latitudeSouth).setLonBottomRight(
                    longitudeEast).setLatBottomRight(latitudeNorth).setZoomLevel(
                    currentZoomLevel).setSessionId(m_connectionManager.GetSessionId()).build();
            
            if (!m_connectionManager.Send(ProtocolMessagesIdsEnum.GET_REGION_STATS_REQUEST, getRegionStatistics))
            {
                return false;
            }
         
            m_gameView.RemoveRegionStatsObjects();
            m_previousBoundingBox = newBoundingBox;
        }
        else
        {
            RegisterViewportRequest registerViewport = RegisterViewportRequest.newBuilder().setLonTopLeft(longitudeWest).setLatTopLeft(latitudeSouth).setLonBottomRight(
                    longitudeEast).setLatBottomRight(latitudeNorth).setSessionId(m_connectionManager.GetSessionId()).build();
            if (!m_connectionManager.Send(ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_REQUEST, registerViewport))
            {
                return false;
            }
            m_registerViewPortFlag = true;
            m_previousBoundingBox = newBoundingBox;
        }
        // A failed send returns before this line, so the next zoom still reports the older level
        // as the previous one.
        m_currentZoomLevel = currentZoomLevel;
        return true;
    }

    /**
     * Registers the current doubled area only above zoom 13; below that, or on a failed send, the
     * state is unchanged.
     */
    public void RegisterViewPort()
    {
        if (m_mapView.getZoomLevel() > 13)
        {
            BoundingBoxE6 newBoundingBox = m_mapView.getBoundingBox().increaseByScale(2.0f);
            double latitudeNorth = (double)(newBoundingBox.getLatNorthE6()) / 1E6;
            double latitudeSouth = (double)(newBoundingBox.getLatSouthE6()) / 1E6;
            double longitudeEast = (double)(newBoundingBox.getLonEastE6()) / 1E6;
            double longitudeWest = (double)(newBoundingBox.getLonWestE6()) / 1E6;
            RegisterViewportRequest registerViewport = RegisterViewportRequest.newBuilder().setLonTopLeft(longitudeWest).setLatTopLeft(latitudeSouth).setLonBottomRight(
                    longitudeEast).setLatBottomRight(latitudeNorth).setSessionId(m_connectionManager.GetSessionId()).build();
            
            if (m_connectionManager.Send(ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_REQUEST, registerViewport))
            {
                m_registerViewPortFlag = true;
                m_previousBoundingBox = newBoundingBox;
            }
        }
    }

    public void UnregisterViewPort()
    {
        // The flag is cleared only if the unregister message goes out, so a later call retries;
        // the stored box is dropped either way, forcing a fresh request on the next settled
        // scroll.
        if (m_registerViewPortFlag)
        {
            UnregisterViewportRequest unregisterViewPort = UnregisterViewportRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId()).build();
            
            if (m_connectionManager.Send(ProtocolMessagesIdsEnum.UNREGISTER_VIEWPORT_REQUEST, unregisterViewPort))
            {
                m_registerViewPortFlag = false;
            }
        }
        m_previousBoundingBox = null;
    }

    public void ResetBoundingBox()
    {
        m_previousBoundingBox = null;
    }

    public boolean IsScrolled()
    {
        return m_scrolled;
    }

    /**
     * Clears only the scroll mark; the stored box and the registration are kept.
     */
    public void Reset()
    {
        m_scrolled = false;
    }
}
