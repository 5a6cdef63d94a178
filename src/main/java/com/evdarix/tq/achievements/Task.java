/*
 * Holds one achievement task's settings and counter. Init fills index, amount, name, icon and the
 * inARow flag from an XML element, and subclasses override OnGameEvent to raise or reset
 * m_progress as game events arrive. IsFinished reports whether progress has reached the amount,
 * and SetProgress lets callers restore a saved count.
 */
package com.evdarix.tq.achievements;

import com.evdarix.tq.achievements.AchievementsManager.GameEvent;

public class Task {
	protected String m_taskType;
	protected String m_name;
	protected String m_icon;
	protected int m_index = 0;
	protected int m_progress = 0;
	protected int m_amount = 0;
	protected boolean m_inARow = false;

	public Task () { }

	/**
	 * Any parse failure returns false; a missing numeric attribute yields an empty string that
	 * Integer.parseInt rejects.
	 */
	public boolean Init(org.w3c.dom.Element elm) {
		try {
			m_index = Integer.parseInt(elm.getAttribute("index"));
			if (m_index == 0) return false;
			m_amount = Integer.parseInt(elm.getAttribute("amount"));
			if (m_amount == 0) return false;
			m_name = elm.getAttribute("name");
			if ("".equals(m_name)) return false;
			m_icon = elm.getAttribute("icon");
			m_inARow = Boolean.parseBoolean(elm.getAttribute("inARow"));
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public String GetName() { return m_name; }
	public String GetIcon() { return m_icon; }
	
	public boolean OnGameEvent(GameEvent ge, String... additionalInfo) { return false; }
	
	public boolean IsFinished() { return m_progress >= m_amount; }
	
	public int GetAmount() { return m_amount; }
	
	public int GetProgress() { return m_progress; }
	
	public void SetProgress( int progress ) { m_progress = progress; }
	
	public boolean GetInARow() { return m_inARow; }

	public void SetTaskType(String taskType) {m_taskType = taskType;}

	public String GetTaskType(){return m_taskType;}
}
