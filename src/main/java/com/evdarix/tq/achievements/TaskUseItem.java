/*
 * Counts USE_ITEM events for the configured item type, or any use when it is -1; when inARow is
 * set, using another type resets progress.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskUseItem extends Task {
	private int m_itemType = -1;

	public boolean Init(org.w3c.dom.Element elm) {
		if (!super.Init(elm)) return false;
		// itemType is required; -1 in the XML accepts any item.
		m_itemType = Integer.parseInt(elm.getAttribute("itemType"));
		return true;
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;
		
		if (ge == GameEvent.USE_ITEM) {
			if (-1 != m_itemType && Integer.parseInt(additionalInfo[0]) != m_itemType) {
				if (m_inARow && m_progress > 0) {
					m_progress = 0;
					retVal = true;
				}				
			} else {
				++m_progress;
				retVal = true;
			}
		}
		return retVal;
	}
}
