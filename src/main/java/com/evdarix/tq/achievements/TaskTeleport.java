/*
 * Adds the value in additionalInfo[0] of each TELEPORTATION event to progress, capped at the
 * amount, e.g. 9 plus 3 with amount 10 gives 10.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskTeleport extends Task {

	public boolean Init(org.w3c.dom.Element elm) {
		return super.Init(elm);
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;
		
		if (ge == GameEvent.TELEPORTATION) {
			m_progress += Integer.parseInt(additionalInfo[0]);
			if (m_progress > m_amount) m_progress = m_amount;
			retVal = true;
		}
		else if (m_inARow && m_progress > 0) {
			m_progress = 0;
			retVal = true;
		}
		return retVal;
	}
}
