/*
 * Counts found items of the configured type, or any non-gold item when the type is -1, and can add
 * a quantity per event.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.ItemObject;
import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskFindItem extends Task {
	private int m_itemType = -1;

	public boolean Init(org.w3c.dom.Element elm) {
		if (!super.Init(elm)) return false;
		m_itemType = Integer.parseInt(elm.getAttribute("itemType"));
		return true;
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;

		if (ge == GameEvent.FIND_ITEM) {
			// any item type except gold counts when no item type is set
			if ((-1 == m_itemType && Integer.parseInt(additionalInfo[0]) != ItemObject.GOLD_ID) ||
				Integer.parseInt(additionalInfo[0]) == m_itemType ) {
				// With a second info entry the quantity is added and capped at the amount, e.g.
				// progress 8 plus count 5 with amount 10 gives 10; otherwise one is added.
				if (additionalInfo.length == 2)
					m_progress = Math.min(m_progress+Integer.parseInt(additionalInfo[1]), m_amount);
				else
					++m_progress;
				retVal = true;
			}
			else if (m_inARow && m_progress > 0) {
				m_progress = 0;
				retVal = true;
			}
		}
		return retVal;
	}
}
