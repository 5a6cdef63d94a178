/*
 * Counts RUN_AWAY events from the configured creature, or from any creature when the id is -1;
 * when inARow is set, running from another creature resets the count.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskRunAway extends Task {
	private int m_creatureId = -1;

	public boolean Init(org.w3c.dom.Element elm) {
		if (!super.Init(elm)) return false;
		// creatureId must be present here, unlike in the creature kill task.
		m_creatureId = Integer.parseInt(elm.getAttribute("creatureId"));
		return true;
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;

		if (ge == GameEvent.RUN_AWAY) {
			if (-1 != m_creatureId && Integer.parseInt(additionalInfo[0]) != m_creatureId) {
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
