/*
 * Draws an edge-of-screen compass marker pointing from the map centre toward another object's
 * location, showing that object's icon and its distance from the player. UpdateDistance recomputes
 * distance and bearing. When the bearing moves by a degree or more, it either loads the compass
 * background for a new eight-way sector through setBackgroundAndPosition or just reruns
 * SetPosition. SetPosition maps the bearing to a point along one screen edge using the frame
 * view's borders. On first placement it snaps there; otherwise it sets up a three-step glide that
 * Update advances on each call, with setDestRects turning the current centre into the rectangles
 * Draw uses.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;

import org.osmdroid.util.GeoPoint;

public class EnemyObject
{   
    private GameObject.Type     m_type;
    private long                m_id;
    private GeoPoint            m_geoPoint;
    /**
     * Preformatted text drawn under the icon, refreshed by every UpdateDistance call.
     */
    private String              m_distance;
    private Bitmap              m_icon;
    
    private long                m_time;

    private GameFrameView       m_gameFrameView;
    private Bitmap              m_background;
    private Rect                m_backgroundRect;
    private Rect                m_iconRect;
    private Paint               m_paint;
    
    /**
     * Exact bearing in degrees from the map centre; m_bearing holds the eight-way sector
     * LocationCalc derives from it, which selects the background image and the placement branch.
     */
    private double              m_bearingDegree;
    private int                 m_bearing;
    /**
     * Current centre of the marker in screen pixels; m_x of -1 means it has not been placed yet,
     * which makes SetPosition snap instead of glide.
     */
    private int                 m_x;
    private int                 m_y;
    /**
     * Destination centre set by SetPosition, approached by m_stepX and m_stepY pixels per Update
     * call.
     */
    private int                 m_targetX;
    private int                 m_targetY;
    private int                 m_stepX;
    private int                 m_stepY;
    
    private int m_margin;
    private int m_textSize;

    public EnemyObject(GameFrameView gameFrameView, GameObject.Type type, long id, GeoPoint geoPoint, String icon, long colorOverlay, int embosFactor)
    {
        m_gameFrameView = gameFrameView;
        m_geoPoint = geoPoint;
        m_type = type;
        m_id = id;
        
        ResourceManager resourceManager = ResourceManager.GetInstance();
        double scaleFactor = resourceManager.GetDensityScaleFactor();
        
        // Density-scaled sizes rounded to the nearest pixel: with a scale factor of 1.5 the margin
        // is (int)(22.5 + 0.5) = 23 and the text size set below is (int)(15 + 0.5) = 15.
        m_margin = (int)(15 * scaleFactor + 0.5);
        
        Bitmap emptyIcon = resourceManager.LoadImage(R.drawable.ava_icon_place);
        // The loaded placeholder is copied into a mutable bitmap so the Canvas below can draw onto
        // it, and the original is recycled once copied.
        m_icon =  emptyIcon.copy(Bitmap.Config.ARGB_4444, true);
        emptyIcon.recycle();
        
        Rect rect = new Rect(0, 0, m_icon.getWidth(), m_icon.getHeight());
        Bitmap iconBitmap = resourceManager.LoadImage(icon);
        
        Canvas canvas = new Canvas(m_icon);
        // Passing the whole placeholder rectangle as the destination scales the object's icon to
        // the placeholder's size.
        canvas.drawBitmap(iconBitmap, null, rect, null);
        iconBitmap.recycle();
        
        // -1 for both parameters means no change; any other value in either one replaces m_icon
        // with a modified copy.
        if(-1 != colorOverlay || -1 != embosFactor)
        {
            m_icon = ResourceManager.CreateModifiedBitmap(m_icon, colorOverlay, embosFactor);
        }
        
        m_time = System.currentTimeMillis();
        
        m_backgroundRect = new Rect();
        m_iconRect = new Rect();
        
        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_paint.setColor(Color.WHITE);
        
        m_textSize = (int) (10 * scaleFactor + 0.5);
        m_paint.setTextSize(m_textSize);
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_paint.setTypeface(Fonts.ROMAN);
        
        // Starting at -1 makes the first UpdateDistance pass the one-degree test for any bearing
        // of 0 or more, and compares the first sector against -1.
        m_bearingDegree = -1;
        m_bearing = -1;
        
        m_x = -1;
        // Performs the first placement; SetPosition and setDestRects read m_background's size, so
        // they rely on this call having loaded a background.
        UpdateDistance();
    }
    
    public Rect GetDrawingRect()
    {
        return m_backgroundRect;
    }
    
    public void SetTime(long time)
    {
        m_time = time;
    }
    
    public long GetTime()
    {
        return m_time;
    }

    public GameObject.Type GetType()
    {
        return m_type;
    }
    
    public long GetId()
    {
        return m_id;
    }
    
    public GeoPoint GetGeoPoint()
    {
        return m_geoPoint;
    }
    
    public String GetDistance()
    {
        return m_distance;
    }
    
    public Bitmap GetIcon()
    {
        return m_icon;
    }
    
    public void SetGeoPoint(GeoPoint geoPoint)
    {
        m_geoPoint = geoPoint;
        UpdateDistance();
    }
    
    public void UpdateDistance()
    {
        Player player = Player.GetInstance();
        GeoPoint myGeoPoint = player.GetGeoPoint();
        // Distance is measured from the player's position, while the bearing below is taken from
        // the map centre, so panning the map turns the marker without changing the distance text.
        int distance = myGeoPoint.distanceTo(m_geoPoint);
        m_distance = Formatter.ConvertDistanceToString(distance);
        
        GeoPoint myCantroGeoPoint = GameActivity.m_mapView.getMapCenter();
        double bearingDegree = myCantroGeoPoint.bearingTo(m_geoPoint);
        
        // Changes under one degree leave the marker where it is; a new sector swaps the
        // background, which in turn repositions, while the same sector only repositions.
        if(Math.abs(bearingDegree - m_bearingDegree) >= 1.0)
        {
            m_bearingDegree = bearingDegree;
            int bearing = LocationCalc.GetBearing(bearingDegree);
            if(bearing != m_bearing)
            {
                m_bearing = bearing;
                setBackgroundAndPosition();
            }
            else
            {
                SetPosition();
            }
        }
    }
    
    public void Recycle()
    {
        // Draw checks isRecycled on both bitmaps, so after this call it draws nothing.
        if(null != m_icon)
        {
            m_icon.recycle();
        }
        if(null != m_background)
        {
            m_background.recycle();
        }
    }
    
    public void Draw(Canvas canvas)
    {
        // The icon and distance text are drawn only on top of a live background.
        if(null != m_background && !m_background.isRecycled())
        {
            canvas.drawBitmap(m_background, null, m_backgroundRect, null);
            if(null != m_icon && !m_icon.isRecycled())
            {
                canvas.drawBitmap(m_icon, null, m_iconRect, null);
                // The paint is centre-aligned, so the text is centred on the background, with its
                // baseline one text size below the icon.
                canvas.drawText(m_distance, m_backgroundRect.centerX(), m_iconRect.bottom + m_textSize, m_paint);
            }
        }
    }
    
    /**
     * Moves the centre one step toward the target on each axis and clamps so it never passes it:
     * going from 100 toward 110 with a step of 3 gives 103, 106, 109, then 110.
     */
    public void Update(long timeDelta)
    {
        boolean needToUpdateRect  = false;
        
        if(m_x != m_targetX)
        {
            m_x += m_stepX;
            if(m_stepX > 0)
            {
                m_x = Math.min(m_x, m_targetX);
            }
            else
            {
                m_x = Math.max(m_x, m_targetX);
            }
            
            needToUpdateRect = true;
        }
        
        if(m_y != m_targetY)
        {
            m_y += m_stepY;
            
            if(m_stepY > 0)
            {
                m_y = Math.min(m_y, m_targetY);
            }
            else
            {
                m_y = Math.max(m_y, m_targetY);
            }
            
            needToUpdateRect = true;
        }
        
        if(needToUpdateRect)
        {
            setDestRects();
        }
    }
    
    /**
     * Places the marker on the screen edge facing its bearing: the top edge covers 315 through 45
     * degrees, the right 45 through 135, the bottom 135 through 225 and the left 225 through 315.
     * Each range is spread linearly over 90 degrees, and the diagonal sectors are split between
     * two edges at 45, 135, 225 and 315. m_background must already be loaded, since its size sets
     * the inset from each border.
     */
    public void SetPosition()
    {
        int x = 0;
        int y = 0;
        
        int halfBgWidth = m_background.getWidth() / 2;
        int halfBgHeight = m_background.getHeight() / 2;
        
        if(Bearing.bearingEnum.N == m_bearing)
        {
            // Horizontal range for the top edge: the frame's left and right borders over the top
            // strip one background high, inset by half a background width.
            int left = m_gameFrameView.GetLeftBorder(0, halfBgHeight*2) + halfBgWidth;
            int right = m_gameFrameView.GetRightBorder(0, halfBgHeight*2) - halfBgWidth;
            
            if(m_bearingDegree >= 315)
            {
                // Left-to-right position along the top edge: 330 degrees gives (330 - 315) / 90,
                // one sixth of the range, and 0 degrees in the other branch gives 45 / 90, the
                // middle.
                x = left + (int)(((m_bearingDegree - 315)/90)*(right - left));
            }
            else
            {
                x = left + (int)(((m_bearingDegree + 360 - 315)/90)*(right - left));
            }
            
            // The marker centre sits half a background below the top border found over the
            // marker's own horizontal span.
            int top = m_gameFrameView.GetTopBorder(x - halfBgWidth, x + halfBgWidth) + halfBgHeight;
            y = top;
        }
        else if(Bearing.bearingEnum.NE == m_bearing)
        {
            if(m_bearingDegree > 45)
            {
                // A strip one background wide along the right screen edge, used to find the top
                // and bottom limits there.
                int left = GameActivity.m_width - (halfBgWidth*2);
                int right = GameActivity.m_width;
                
                int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
                int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
                
                // Top-to-bottom position along the right edge: 90 degrees gives 45 / 90, halfway
                // down.
                y = top + (int)(((m_bearingDegree - 45)/90)*(bottom - top));
                
                // x comes from the right border over the marker's vertical span, inset by half a
                // background width.
                int leftPos = m_gameFrameView.GetRightBorder(y - halfBgHeight, y + halfBgHeight) - halfBgWidth;
                x = leftPos;
            }
            else
            {
                int left = m_gameFrameView.GetLeftBorder(0, halfBgHeight*2) + halfBgWidth;
                int right = m_gameFrameView.GetRightBorder(0, halfBgHeight*2) - halfBgWidth;
                
                x = left + (int)(((m_bearingDegree + 360 - 315)/90)*(right - left));
                
                int top = m_gameFrameView.GetTopBorder(x - halfBgWidth, x + halfBgWidth) + halfBgHeight;
                y = top;
            }
        }
        else if(Bearing.bearingEnum.E == m_bearing)
        {
            int left = GameActivity.m_width - (halfBgWidth*2);
            int right = GameActivity.m_width;
            
            int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
            int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
            
            y = top + (int)(((m_bearingDegree - 45)/90)*(bottom - top));
            
            int leftPos = m_gameFrameView.GetRightBorder(y - halfBgHeight, y + halfBgHeight) - halfBgWidth;
            x = leftPos;
        }
        else if(Bearing.bearingEnum.SE == m_bearing)
        {
            if(m_bearingDegree > 135)
            {
                // The bottom edge's horizontal range is read from the borders at the screen
                // height.
                int left = m_gameFrameView.GetLeftBorder(GameActivity.m_height, GameActivity.m_height) + halfBgWidth;
                int right = m_gameFrameView.GetRightBorder(GameActivity.m_height, GameActivity.m_height) - halfBgWidth;
                
                int widthPos = right - left;
                // Along the bottom edge the position runs from right to left as the bearing grows:
                // 180 degrees gives 45 / 90, the middle.
                int rightPos = right - (int)(((m_bearingDegree-135)/90) * widthPos);
                
                // Despite their names, top and bottom here hold the horizontal span around
                // rightPos, which GetBottomBorder receives.
                int top = rightPos - halfBgWidth;
                int bottom  = rightPos + halfBgWidth;
                int bottomPos = m_gameFrameView.GetBottomBorder(top, bottom) - halfBgHeight;
                
                x = rightPos;
                y = bottomPos;
            }
            else
            {
                int left = GameActivity.m_width - (halfBgWidth*2);
                int right = GameActivity.m_width;
                
                int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
                int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
                
                y = top + (int)(((m_bearingDegree - 45)/90)*(bottom - top));
                
                int leftPos = m_gameFrameView.GetRightBorder(y - halfBgHeight, y + halfBgHeight) - halfBgWidth;
                x = leftPos;
            }
        }
        else if(Bearing.bearingEnum.S == m_bearing)
        {
            int left = m_gameFrameView.GetLeftBorder(GameActivity.m_height, GameActivity.m_height) + halfBgWidth;
            int right = m_gameFrameView.GetRightBorder(GameActivity.m_height, GameActivity.m_height) - halfBgWidth;
            
            int widthPos = right - left;
            int rightPos = right - (int)(((m_bearingDegree-135)/90) * widthPos);
            
            int top = rightPos - halfBgWidth;
            int bottom  = rightPos + halfBgWidth;
            int bottomPos = m_gameFrameView.GetBottomBorder(top, bottom) - halfBgHeight;
            
            x = rightPos;
            y = bottomPos;
        }
        else if(Bearing.bearingEnum.SW == m_bearing)
        {
            if(m_bearingDegree > 225)
            {
                int left = 0;
                int right = halfBgWidth*2;
                
                int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
                int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
                int heightPos = bottom - top;
                
                // Along the left edge the position runs from bottom to top: 270 degrees gives 45 /
                // 90, the middle, and 300 degrees puts it 75 / 90 of the way up.
                int topPos = bottom - (int)(((m_bearingDegree - 225)/90)*heightPos);
                int leftPos = m_gameFrameView.GetLeftBorder(topPos - halfBgHeight, topPos + halfBgHeight) + halfBgWidth;
                
                x = leftPos;
                y = topPos;
            }
            else
            {
                int left = m_gameFrameView.GetLeftBorder(GameActivity.m_height, GameActivity.m_height) + halfBgWidth;
                int right = m_gameFrameView.GetRightBorder(GameActivity.m_height, GameActivity.m_height) - halfBgWidth;
                
                int widthPos = right - left;
                int rightPos = right - (int)(((m_bearingDegree-135)/90) * widthPos);
                
                int top = rightPos - halfBgWidth;
                int bottom  = rightPos + halfBgWidth;
                int bottomPos = m_gameFrameView.GetBottomBorder(top, bottom) - halfBgHeight;
                
                x = rightPos;
                y = bottomPos;
            }
        }
        else if(Bearing.bearingEnum.W == m_bearing)
        {
            int left = 0;
            int right = halfBgWidth*2;
            
            int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
            int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
            int heightPos = bottom - top;
            
            int topPos = bottom - (int)(((m_bearingDegree - 225)/90)*heightPos);
            int leftPos = m_gameFrameView.GetLeftBorder(topPos - halfBgHeight, topPos + halfBgHeight) + halfBgWidth;
            
            x = leftPos;
            y = topPos;
        }
        else
        {
            //NW
            if(m_bearingDegree > 315)
            {
                int left = m_gameFrameView.GetLeftBorder(0, halfBgHeight*2) + halfBgWidth;
                int right = m_gameFrameView.GetRightBorder(0, halfBgHeight*2) - halfBgWidth;
                
                x = left + (int)(((m_bearingDegree - 315)/90)*(right - left));
                
                int top = m_gameFrameView.GetTopBorder(x - halfBgWidth, x + halfBgWidth) + halfBgHeight;
                
                y = top;
            }
            else
            {
                int left = 0;
                int right = halfBgWidth*2;
                
                int top = m_gameFrameView.GetTopBorder(left, right) + halfBgHeight;
                int bottom = m_gameFrameView.GetBottomBorder(left, right) - halfBgHeight;
                int heightPos = bottom - top;
                
                int topPos = bottom - (int)(((m_bearingDegree - 225)/90)*heightPos);
                int leftPos = m_gameFrameView.GetLeftBorder(topPos - halfBgHeight, topPos + halfBgHeight) + halfBgWidth;
                
                x = leftPos;
                y = topPos;
            }
        }
        
        // First placement snaps straight to the computed point.
        if(-1 == m_x)
        {
            m_targetX = x;
            m_targetY = y;
            
            m_x = x;
            m_y = y;            
            setDestRects();
        }
        else
        {
            // Otherwise the move is split into three integer steps for Update; truncation leaves a
            // remainder that the final clamped step covers. A gap under 3 pixels gives a step of
            // 0, which would never advance, so that axis jumps to the target at once.
            int maxUpdates = 3;
            m_stepX = (x - m_x) / maxUpdates;
            m_stepY = (y - m_y) / maxUpdates;
            
            m_targetX = x;
            m_targetY = y;
            
            if(m_stepX == 0)
            {
                m_x = x;
            }
            if(m_stepY == 0)
            {
                m_y = y;
            }
            setDestRects();
        }
    }
    
    /**
     * Rebuilds both rectangles from the current centre, with the background rectangle centred on
     * (m_x, m_y).
     */
    private void setDestRects()
    {
        int halfBgWidth = m_background.getWidth() / 2;
        int halfBgHeight = m_background.getHeight() / 2;

        m_backgroundRect.set(m_x - halfBgWidth, m_y - halfBgHeight, m_x + halfBgWidth, m_y + halfBgHeight);
        
        // The icon is drawn as a square whose side is half the icon's width, so an 80-pixel-wide
        // icon gets a 40 by 40 rectangle, centred horizontally and inset from the background's top
        // by m_margin.
        int halfIconWidth = m_icon.getWidth() / 2;
        
        m_iconRect.left = m_backgroundRect.centerX() - (halfIconWidth /2)  ; 
        m_iconRect.top = m_backgroundRect.top  + m_margin;
        
        m_iconRect.right = m_iconRect.left + (halfIconWidth);
        m_iconRect.bottom = m_iconRect.top + halfIconWidth;
    }
    
    private void setBackgroundAndPosition()
    {
        ResourceManager resourceManager = ResourceManager.GetInstance();
        
        // The old bitmap is recycled only after the new one is assigned, so m_background never
        // refers to a recycled image.
        Bitmap oldBackground = m_background;
        
        if(Bearing.bearingEnum.N == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_n);
        }
        else if(Bearing.bearingEnum.NE == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_ne);
        }
        else if(Bearing.bearingEnum.E == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_e);
        }
        else if(Bearing.bearingEnum.SE == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_se);
        }
        else if(Bearing.bearingEnum.S == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_s);
        }
        else if(Bearing.bearingEnum.SW == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_sw);
        }
        else if(Bearing.bearingEnum.W == m_bearing)
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_w);
        }
        else
        {
            m_background = resourceManager.LoadImage(R.drawable.compass_nw);
        }
        
        if(null != oldBackground)
        {
            oldBackground.recycle();
        }
        // Repositions because the new image's size changes the insets used to place it.
        SetPosition();
    }
}
