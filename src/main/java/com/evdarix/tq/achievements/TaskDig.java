/*
 * Counts each DIG event toward the target amount.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class TaskDig extends Task {

	public boolean Init(org.w3c.dom.Element elm) {
		return super.Init(elm);
	}

	public boolean OnGameEvent( GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
		
		// Returns early at the target, so a finished task is never reset.
		if (m_progress >= m_amount) return retVal;

		if (ge == GameEvent.DIG) {
			++m_progress;
			retVal = true;
		} else if (m_inARow && m_progress > 0) {
			// When inARow is set, only the listed player actions break the streak; events such as
			// WALK, SCAN or teleports leave progress untouched, e.g. DIG, WALK, DIG gives progress
			// 2.
			if (ge == GameEvent.SCAN_CREATURES || ge == GameEvent.SCAN_ITEMS ||
				ge == GameEvent.PICK_ITEM || ge == GameEvent.USE_ITEM || ge == GameEvent.BUY_ITEM ||
				ge == GameEvent.SELL_ITEM || ge == GameEvent.DROP_ITEM || ge == GameEvent.ATTACK_CREATURE ||
				ge == GameEvent.ESCAPED_FROM_CREATURE || ge == GameEvent.KILL_CREATURE || ge == GameEvent.ATTACK_ELF ||
				ge == GameEvent.ESCAPED_FROM_ELF || ge == GameEvent.KILL_ELF) {
				m_progress = 0;
				retVal = true;
			}
		}
		return retVal;
	}
}
