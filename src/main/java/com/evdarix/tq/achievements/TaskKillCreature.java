/*
 * Counts creature kills that match optional creature id, creature image id and item type filters,
 * with -1 accepting any value. Only KILL_CREATURE is handled, so attacks neither count nor break a
 * streak; when inARow is set, a non-matching kill resets progress to zero.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskKillCreature extends Task {
	private int m_creatureId = -1, m_creatureImageId = -1, m_itemType = -1;

	public boolean Init(org.w3c.dom.Element elm) {
		if (!super.Init(elm)) return false;
		if (elm.hasAttribute("creatureId")) m_creatureId = Integer.parseInt(elm.getAttribute("creatureId"));
		if (elm.hasAttribute("creatureImageId")) m_creatureImageId = Integer.parseInt(elm.getAttribute("creatureImageId"));
		// the creature image id takes precedence over the creature id
		if (-1 != m_creatureId && -1 != m_creatureImageId) m_creatureId = -1;
		// Unlike the two creature filters, itemType must be present or parseInt throws.
		m_itemType = Integer.parseInt(elm.getAttribute("itemType"));
		return true;
	}
	
	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;

		if (ge == GameEvent.KILL_CREATURE) {
			// Info order is creature id, image id, item type.
			if ((-1 == m_creatureId || Integer.parseInt(additionalInfo[0]) == m_creatureId) &&
				(-1 == m_creatureImageId || Integer.parseInt(additionalInfo[1]) == m_creatureImageId) &&
				(-1 == m_itemType || Integer.parseInt(additionalInfo[2]) == m_itemType)) {
				++m_progress;
				retVal = true;
			} else if (m_inARow && m_progress > 0) {
				m_progress = 0;
				retVal = true;
			}
		}
		return retVal;
	}
}
