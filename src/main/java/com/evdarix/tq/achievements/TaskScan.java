/*
 * Counts SCAN events toward the amount; when inARow is set, the listed player actions break the
 * streak.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

import org.w3c.dom.Element;

public class TaskScan extends Task{

	public TaskScan() { }

	public boolean Init(Element elm) {
		return super.Init(elm);
	}

	@Override
	public boolean OnGameEvent(GameEvent ge, String... additionalInfo) {
		boolean retVal = false;
						
		if(m_progress >= m_amount) return retVal;
		
		if(GameEvent.SCAN == ge) {
			++m_progress;
			retVal = true;
		} else if (m_inARow && m_progress > 0) {
			// SCAN_CREATURES and SCAN_ITEMS are separate events from SCAN and do reset it; WALK,
			// teleports and RUN_AWAY are not listed and leave progress unchanged, e.g. SCAN, WALK,
			// SCAN gives 2.
			if (ge == GameEvent.SCAN_CREATURES || ge == GameEvent.SCAN_ITEMS ||
				ge == GameEvent.DIG || ge == GameEvent.PICK_ITEM ||
				ge == GameEvent.USE_ITEM || ge == GameEvent.BUY_ITEM ||
				ge == GameEvent.SELL_ITEM || ge == GameEvent.DROP_ITEM ||
				ge == GameEvent.ATTACK_CREATURE || ge == GameEvent.ESCAPED_FROM_CREATURE ||
				ge == GameEvent.KILL_CREATURE || ge == GameEvent.ATTACK_ELF ||
				ge == GameEvent.ESCAPED_FROM_ELF || ge == GameEvent.KILL_ELF) {
				m_progress = 0;
				retVal = true;
			}
		}
		return retVal;
	}
}
