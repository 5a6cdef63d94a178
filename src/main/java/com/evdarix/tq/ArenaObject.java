/*
 * Builds a map object for an arena. It is placed at the centre of the arena's latitude/longitude
 * box. Its half extents are ground distances from that centre to the west edge and to the north
 * edge. It also keeps the name and a looping flag animation.
 */
package com.evdarix.tq;

import com.evdarix.tq.protocol.Arena;

import org.osmdroid.util.GeoPoint;

public class ArenaObject extends GameObject
{
	private int	m_arenaId;
	private int	m_halfWidth;
	private int	m_halfHeight;
	private String	m_name;
	
	public ArenaObject(Arena arena)
	{
		super(null);
		
		m_type = Type.ARENA;
		m_arenaId = arena.getArenaId();
		
		double minLon = arena.getMinLon();
		double maxLat = arena.getMaxLat();
		        
		// Box midpoints, e.g. latitudes 10 and 12 give 11.
		double lat = (maxLat + arena.getMinLat()) * 0.5;
		double lon = (minLon + arena.getMaxLon()) * 0.5;
		
		m_geoPoint = new GeoPoint(lat, lon);
		GeoPoint temp = new GeoPoint(lat, minLon);
		m_halfWidth = temp.distanceTo(m_geoPoint);

		temp = new GeoPoint(maxLat, lon);
		m_halfHeight = temp.distanceTo(m_geoPoint);
		
		m_name = arena.getName();
		
		AnimatedSprite sprite = new AnimatedSprite();
		// 5 frames at 5 fps, so each frame shows for 200 ms.
		sprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.flag_dark, true), 5, 5);
		sprite.SetLoopAnimation(true);
		
		m_sprite = sprite;				
	}
	
	public int GetArenaId()
	{
		return m_arenaId;
	}
	
	public int GetHalfWidth()
	{
		return m_halfWidth;
	}
	
	public int GetHalfHeight()
	{
		return m_halfHeight;
	}
	
	@Override
	public String GetName()
	{
		return m_name;
	}
}
