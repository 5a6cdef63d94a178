/*
 * Counts elf kills matching gender, race type and item type filters, with -1 meaning any; attacks
 * are ignored, and when inARow is set a non-matching kill resets progress.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskKillElf extends Task {
	private int m_gender = -1, m_raceType = -1, m_itemType = -1;

	public boolean Init(org.w3c.dom.Element elm) {
		if (!super.Init(elm)) return false;
		// Every filter attribute is required; parseInt throws on a missing one.
		m_gender = Integer.parseInt(elm.getAttribute("gender"));
		m_raceType = Integer.parseInt(elm.getAttribute("raceType"));
		m_itemType = Integer.parseInt(elm.getAttribute("itemType"));
		return true;
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		if (m_progress >= m_amount) return retVal;

		if (ge == GameEvent.KILL_ELF) {
			// Info order is gender, race type, item type.
			if ((-1 == m_gender || Integer.parseInt(additionalInfo[0]) == m_gender) &&
				(-1 == m_raceType || Integer.parseInt(additionalInfo[1]) == m_raceType) &&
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
