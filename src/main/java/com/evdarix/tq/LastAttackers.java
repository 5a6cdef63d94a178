/*
 * Keeps one shared list of up to five recent opponents, either creatures or users, built from
 * attack messages or from world objects the player attacked. Each Add method first asks
 * updateAttackerIfExists to refresh the timestamp of a matching entry. Only when nothing matches
 * does it evict the oldest entry, if the list is full, and then append a new Attacker. Entries are
 * keyed by the creature flag together with the id, so a creature and a user with the same id are
 * kept apart. GetLastAttackers sorts the shared list newest first before returning it.
 */
package com.evdarix.tq;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.WorldCreatureAttack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LastAttackers 
{
	/**
	 * One opponent as shown to the player: name, id, icon path and tint values, plus the time it
	 * was last seen, which drives ordering and eviction.
	 */
	public class Attacker 
	{
		public String GetIconString()
		{
			return m_iconString;
		}
		private String m_iconString;
		private boolean m_isCreature;
		private String m_name;
		private long m_id;
		/**
		 * A value of -1 means no overlay was given; both user constructors always set -1.
		 */
		private long m_colorOverlay;
		private int m_hslModifier;
		/**
		 * Milliseconds from System.currentTimeMillis, set at construction and refreshed by
		 * updateAttackerIfExists; the comparator sorts on it.
		 */
		private long m_updateTime;
		
		public Attacker(WorldCreatureAttack data)
		{
			m_isCreature = true;
			// The message carries a string-table key rather than display text, so the name is
			// resolved here.
			m_name = StringTable.GetInstance().GetString(data.getName());
			m_id = data.getWorldCreatureId();
			m_updateTime = System.currentTimeMillis();
			if (data.hasColorOverlay() == true)
				m_colorOverlay = data.getColorOverlay();							
			else
				m_colorOverlay = -1;
			if (data.hasHslModifier() == true)
				m_hslModifier = data.getHslModifier();
			else
				m_hslModifier = -1;			
			// Uses the explicit image id when present and otherwise falls back to the creature id
			// for the icon path.
			if (data.hasImageId() == true)
				m_iconString = "images/icons/creatures/" + data.getImageId();
			else
				m_iconString = "images/icons/creatures/" + data.getCreatureId();
		}
		public Attacker(WorldCreatureObject data)
		{
			m_isCreature = true;
			m_name = data.GetName();
			m_id = data.GetId();
			m_updateTime = System.currentTimeMillis();
			m_colorOverlay = data.GetColorOverlay();
			m_hslModifier = data.GetHslmodifier();					
			m_iconString = "images/icons/creatures/" + data.GetImageId();
		}
		public Attacker(AttackUserResponse data)
		{
			m_isCreature = false;
			m_id = data.getAttackerId();
			m_updateTime = System.currentTimeMillis();
			m_colorOverlay = -1;
			m_hslModifier = -1;
			if( data.hasAttackerUserName()== true)
			{
				m_name = data.getAttackerUserName();
			}
			else
			{
				m_name = "";
			}
			
			
			// An elf icon needs both gender and race, so if either is missing a fixed male day
			// icon is used.
			if(data.hasAttackerGender() == true && data.hasAttackerRaceType() == true)
			{												
				m_iconString = Consts.GetElfIconString(data.getAttackerGender().getGender(), data.getAttackerRaceType().getRaceType());
			}
			else
			{
				m_iconString = "images/icons/elves/elf_male_day";
			}
			
			
		}
		public Attacker(UserObject userObject)
		{
			m_isCreature = false;
			m_id = userObject.GetId();
			m_updateTime = System.currentTimeMillis();
			m_colorOverlay = -1;
			m_hslModifier = -1;
			m_name = userObject.GetName();					
			m_iconString = Consts.GetElfIconString(userObject.GetGender(), userObject.GetRaceType());
		}
		public void SetUpdateTime(long time)
		{
			m_updateTime = time;
		}
		public long GetUpdateTime()
		{
			return m_updateTime;
		}
		public boolean IsCreature()
		{
			return m_isCreature;
		}
		public String GetName()
		{
			return m_name;
		}
		public long GetId()
		{
			return m_id;
		}
		public long GetColorOverlay() 
		{
			return m_colorOverlay;
		}
		public int GetHslModifier()
		{
			return m_hslModifier;
		}
	}	
	private ArrayList<Attacker> m_attackers;
	

	public static LastAttackers GetInstance()
	{
		if (m_instance == null)
			m_instance = new LastAttackers();
		return m_instance;
	}
	private static LastAttackers m_instance;
	/**
	 * The Add methods evict only when the size equals this value, so the list never grows past
	 * five entries.
	 */
	private final static int MAX_NUMBER_OF_ATTACKERS = 5;
	private final static String TAG = "LastAttackers";
	
	private LastAttackers()
	{
		m_attackers = new ArrayList<Attacker>();
	}
	
	// Orders the most recently updated attackers first
	Comparator<Attacker> m_comparator = new Comparator<Attacker>() {
	    public int compare(Attacker src, Attacker dst) {
	    	// Returning 1 when src is older places it later, so after sorting index 0 is the
	    	// newest entry and the last index is the oldest.
	    	if( src.GetUpdateTime() < dst.GetUpdateTime())
	    	{
	    		return 1;
	    	}
	    	else if( src.GetUpdateTime() > dst.GetUpdateTime() )
	    	{ 
	    		return -1;
	    	}
	    	return 0;
	    }
	};
	
	public void AddCreatureAttacker(WorldCreatureAttack data)
	{
		if (updateAttackerIfExists(true, data.getWorldCreatureId()) == false)
		{
			// Sorting first moves the oldest entry to the end, so removing the last index evicts
			// it. With five entries at times 10 to 50, the one at 10 goes before the new one is
			// appended.
			if (m_attackers.size() == MAX_NUMBER_OF_ATTACKERS)
			{
				Collections.sort(m_attackers, m_comparator);
				m_attackers.remove(m_attackers.size() - 1);
			}
			m_attackers.add(new Attacker(data));
		}

	}
	
	
	public void AddCreatureAttacked( WorldCreatureObject worldCreatureObject)
	{
		if (updateAttackerIfExists(true, worldCreatureObject.GetId()) == false)
		{
			if (m_attackers.size() == MAX_NUMBER_OF_ATTACKERS)
			{
				Collections.sort(m_attackers, m_comparator);
				m_attackers.remove(m_attackers.size() - 1);
			}
			m_attackers.add(new Attacker(worldCreatureObject));
		}
	}
	
	public void AddUserAttack(AttackUserResponse data)
	{
		// Users are matched with the creature flag false, so a user id equal to a creature's id
		// does not refresh the creature entry.
		if (updateAttackerIfExists(false, data.getAttackerId()) == false)
		{
			if (m_attackers.size() == MAX_NUMBER_OF_ATTACKERS)
			{
				Collections.sort(m_attackers, m_comparator);
				m_attackers.remove(m_attackers.size() - 1);
			}
			m_attackers.add(new Attacker(data));

		}
	}
	public void AddUserAttacked(UserObject userObject)
	{
		if (updateAttackerIfExists(false, userObject.GetId()) == false)
		{
			if (m_attackers.size() == MAX_NUMBER_OF_ATTACKERS)
			{
				Collections.sort(m_attackers, m_comparator);
				m_attackers.remove(m_attackers.size() - 1);
			}
			m_attackers.add(new Attacker(userObject));
		}
	}

	public ArrayList<Attacker> GetLastAttackers()
	{
		// Returns the stored list itself, so callers see and can change the live entries; sorting
		// is skipped when the list is empty.
		if (m_attackers.size() != 0)
		{
			Collections.sort(m_attackers, m_comparator);
		}
		return m_attackers;
	}
	
	public void Clear()
	{
		if (m_attackers != null)
		{
			m_attackers.clear();
		}
	}
	private boolean updateAttackerIfExists(boolean isCreature, long id)
	{
		// Scans linearly; the first entry whose flag and id both match gets the current time, and
		// the scan stops there.
		int numberOfAttackers = m_attackers.size();
		if (numberOfAttackers > 0)
		{
			for (int i = 0; i < numberOfAttackers; ++i)
			{
				Attacker attacker = m_attackers.get(i);
				if (attacker.IsCreature() == isCreature && attacker.GetId() == id)
				{
					attacker.SetUpdateTime(System.currentTimeMillis());
					return true;
				}
			}
		}
		return false;
	}
}
