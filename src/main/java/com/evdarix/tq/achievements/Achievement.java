/*
 * Models one achievement read from an XML "achievement" element: its attributes give priority,
 * level gate, dependency and rewards, and its nested "task" elements become Task objects built by
 * a factory keyed on a type string. Either Init overload parses the element, builds the tasks,
 * then seeds their progress, from one total spread over the tasks in order or from a ':'-separated
 * list of per-task values; an awarded achievement has every task filled to its amount. OnGameEvent
 * forwards events to unfinished tasks, and totals and the progress string are read back by summing
 * or joining the tasks. Calling Init twice on one instance appends a second set of tasks, because
 * AddTask never clears the list.
 */
package com.evdarix.tq.achievements;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Achievement
{
	private int m_id;
	private int m_priority;

	private String m_name;
	private String m_icon;
	private int m_minimumLevel;
	/**
	 * -1 means no dependency, in which case OnGameEvent skips the dependency check.
	 */
	private int m_dependency;
	/**
	 * When true, OnGameEvent hands each event only to the first unfinished task, so tasks advance
	 * one after another.
	 */
	private boolean m_isSync;

	private int m_xpReward;
	private int m_goldReward;
	private int m_gemsReward;
	private boolean m_isActivatedOnServer;

	private boolean m_isAwarded;

	/**
	 * Task order follows the order of "task" elements in the XML; progress seeding and
	 * GetTasksProgress both rely on this order.
	 */
	private ArrayList<Task> m_tasks;


	public Achievement()
	{
		m_id = 0;
		m_priority = 0;
		m_minimumLevel = 0;
		m_dependency = -1;
		m_isSync = false;
		m_xpReward = 0;
		m_goldReward = 0;
		m_gemsReward = 0;

		m_isActivatedOnServer = false;
		m_isAwarded = false;

		m_tasks = new ArrayList<Task>();
	}

	public int GetId()
	{
		return m_id;
	}

	public int GetPriority()
	{
		return m_priority;
	}

	public String GetName()
	{
		return m_name;
	}

	public String GetIcon()
	{
		return m_icon;
	}

	public int GetMinimumLevel()
	{
		return m_minimumLevel;
	}

	public int GetDependency()
	{
		return m_dependency;
	}

	public boolean GetIsSync()
	{
		return m_isSync;
	}

	public int GetXpReward()
	{
		return m_xpReward;
	}

	public int GetGoldReward()
	{
		return m_goldReward;
	}

	public int GetGemsReward()
	{
		return m_gemsReward;
	}

	public int GetTasksCount()
	{
		return m_tasks.size();
	}

	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public Task GetTask( final int index )
	{
		if( index >= 0 && index < m_tasks.size() ) {
			return m_tasks.get( index );
		}
		return null;
	}

	public boolean GetIsAwarded()
	{
		return m_isAwarded;
	}

	public boolean GetIsActivatedOnServer()
	{
		return m_isActivatedOnServer;
	}

	public void SetIsActivatedOnServer( boolean isActivatedOnServer )
	{
		m_isActivatedOnServer = isActivatedOnServer;
	}

	/**
	 * Returns false when id, priority or minLevel parse as 0, the name is empty, any numeric
	 * attribute fails to parse (the exception is caught), or any task cannot be created; fields
	 * and tasks set before the failure stay set.
	 */
	public boolean Init( Element elm, int progress, boolean isAwarded, boolean isActivatedOnServer )
	{
		try {
			// Each assignment both stores a field and tests it, and short-circuiting leaves later
			// fields at their defaults once one test fails.
			if( (m_id = Integer.parseInt( elm.getAttribute( "id" ) )) != 0 &&
					(m_priority = Integer.parseInt( elm.getAttribute( "priority" ) )) != 0 &&
					!"".equals( m_name = elm.getAttribute( "name" ) ) &&
					(m_minimumLevel = Integer.parseInt( elm.getAttribute( "minLevel" ) )) != 0 ) {
				m_icon = elm.getAttribute( "icon" );
				m_dependency = Integer.parseInt( elm.getAttribute( "dependency" ) );
				m_isSync = Boolean.parseBoolean( elm.getAttribute( "isSync" ) );
				m_xpReward = Integer.parseInt( elm.getAttribute( "xpReward" ) );
				m_goldReward = Integer.parseInt( elm.getAttribute( "goldReward" ) );
				m_gemsReward = Integer.parseInt( elm.getAttribute( "gemsReward" ) );

				// getElementsByTagName searches all descendants, not only direct children.
				NodeList nl = elm.getElementsByTagName( "task" );
				int c = 0;
				for( c = 0; c < nl.getLength(); c++ ){
					Task t = createTask( (Element) nl.item( c ) );
					if( t != null ) {
						AddTask( t );
					}
					else {
						return false;
					}
				}
				m_isAwarded = isAwarded;
				m_isActivatedOnServer = isActivatedOnServer;
				if( m_isAwarded ) {
					for( int i = 0; i < m_tasks.size(); i++ ) {
						Task task = m_tasks.get( i );
						task.SetProgress( task.GetAmount() );
					}
				}
				else {
					c = 0;
					Task t;
					// Example: task amounts 5, 3 and 4 with progress 7; the first gets min(5,7)=5
					// and progress drops to 2, the second gets min(3,2)=2 and progress drops to
					// -1, so the loop ends and the third keeps its initial progress.
					while( c < m_tasks.size() && progress > 0 ) {
						t = m_tasks.get( c );
						t.SetProgress( Math.min( t.GetAmount(), progress ) );
						progress -= t.GetAmount();
						c++;
					}
				}
				return true;
			}
		}
		catch( Exception e ) {
			return false;
		}
		return false;
	}

	/**
	 * An id of 0 maps to -1, the same value Init treats as invalid; a non-numeric id throws
	 * NumberFormatException to the caller.
	 */
	public static int GetAchievementId( Element elm )
	{
		int id = Integer.parseInt( elm.getAttribute( "id" ) );
		return id == 0 ? -1 : id;
	}

	// taskProgress holds the progress of each task, separated by ':'.
	public boolean Init( Element elm, String taskProgress, boolean isAwarded, boolean isActivatedOnServer )
	{
		// Attribute parsing and task building match the int overload; only the progress seeding
		// below differs.
		try {
			if( ( m_id = Integer.parseInt( elm.getAttribute( "id" ) ) ) != 0
					&& ( m_priority = Integer.parseInt( elm.getAttribute( "priority" ) ) ) != 0
					&& !"".equals( m_name = elm.getAttribute( "name" ) )
					&& ( m_minimumLevel = Integer.parseInt( elm.getAttribute( "minLevel" ) ) ) != 0 ) {
				m_icon = elm.getAttribute( "icon" );
				m_dependency = Integer.parseInt( elm.getAttribute( "dependency" ) );
				m_isSync = Boolean.parseBoolean( elm.getAttribute( "isSync" ) );
				m_xpReward = Integer.parseInt( elm.getAttribute( "xpReward" ) );
				m_goldReward = Integer.parseInt( elm.getAttribute( "goldReward" ) );
				m_gemsReward = Integer.parseInt( elm.getAttribute( "gemsReward" ) );

				NodeList nl = elm.getElementsByTagName( "task" );
				int c = 0;
				for( c = 0; c < nl.getLength(); c++ ){
					Task t = createTask( (Element) nl.item( c ) );
					if( t != null ) {
						AddTask( t );
					}
					else {
						return false;
					}
				}
				m_isAwarded = isAwarded;
				m_isActivatedOnServer = isActivatedOnServer;
				if( m_isAwarded ) {
					for( int i = 0; i < m_tasks.size(); i++ ) {
						Task task = m_tasks.get( i );
						task.SetProgress( task.GetAmount() );
					}
				}
				else if( !"".equals( taskProgress ) ) {
					int tasksCount = m_tasks.size();
					String[] progress = taskProgress.split( ":" );
					boolean allFinish = true;
					for( int i = 0; i < tasksCount; i++ ) {
						Task task = m_tasks.get( i );
						// With fewer values than tasks the trailing tasks stay untouched, extra
						// values are ignored, and a non-numeric value throws so Init returns false
						// with the tasks already added.
						if( i < progress.length ) {
							task.SetProgress( Math.min( task.GetAmount(), Integer.parseInt( progress[i] ) ) );
						}
						if( task.GetProgress() < task.GetAmount() ) {
							allFinish = false;
						}
					}
					// Example: amounts 2 and 3 with "2:5" give progress 2 and 3 (capped), so all
					// are finished and the last task is set back to 2.
					if( allFinish ) {
						// Set _one_ task progress to value (amount - 1) to prevent updating achievement status if it's finished.
						Task t = m_tasks.get( tasksCount - 1 );
						t.SetProgress( t.GetAmount() - 1 );
					}
				}
				return true;
			}
		}
		catch( Exception e ) {
			return false;
		}
		return false;
	}

	public void AddTask( Task task )
	{
		m_tasks.add( task );
	}

	/**
	 * Returns true when any task reported progress for this event.
	 */
	public boolean OnGameEvent( AchievementsManager.GameEvent event, String... vars )
	{
		if( -1 != m_dependency && !AchievementsManager.GetInstance().IsAchievementAwarded( m_dependency ) ) {
			// If achievement is dependent on another one and it's not awarded,
			// we don't need to call its "OnGameEvent" method.
			return false;
		}
		boolean result = false;
		for( int i = 0; i < m_tasks.size(); i++ ) {
			Task task = m_tasks.get( i );
			// If task is finished, we don't need to call its "OnGameEvent" method.
			if( task.IsFinished() ) {
				continue;
			}
			if( task.OnGameEvent( event, vars ) ) {
				result = true;
			}
			// Returning after the first unfinished task means a later task is only reached once
			// every earlier task is finished.
			if( m_isSync ) {
				return result;
			}
		}
		return result;
	}

	/**
	 * An achievement with no tasks counts as finished.
	 */
	public boolean IsFinished()
	{
		for( int i = 0; i < m_tasks.size(); i++ ) {
			Task task = m_tasks.get( i );
			if( !task.IsFinished() ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sum of all task amounts; paired with GetProgress it gives overall completion.
	 */
	public int GetAmount()
	{
		int amount = 0;
		for( int i = 0; i < m_tasks.size(); i++ ) {
			Task task = m_tasks.get( i );
			amount += task.GetAmount();
		}
		return amount;
	}

	public int GetProgress()
	{
		int progress = 0;
		for( int i = 0; i < m_tasks.size(); i++ ) {
			Task task = m_tasks.get( i );
			progress += task.GetProgress();
		}
		return progress;
	}

	/**
	 * Writes the same format the String Init overload parses, e.g. progress 5, 2, 0 becomes
	 * "5:2:0"; no tasks gives "".
	 */
	public String GetTasksProgress()
	{
		StringBuilder sb = new StringBuilder();
		int tasksCount = m_tasks.size();
		for( int i = 0; i < tasksCount; i++ ) {
			Task task = m_tasks.get( i );
			sb.append( task.GetProgress() );
			if( i < tasksCount - 1 ) {
				sb.append( ":" );
			}
		}
		return sb.toString();
	}

	/**
	 * Maps the taskType string to a Task subclass; an unknown type, a failed Task.Init or any
	 * exception yields null, which makes the caller's Init fail the whole achievement.
	 */
	private Task createTask( Element e )
	{
		try {
			Task task = null;

			String taskType = e.getAttribute( "taskType" );

			if( "KILL_CREATURE".equals( taskType ) ) {
				task = new TaskKillCreature();
			}
			else if( "KILL_ELF".equals( taskType ) ) {
				task = new TaskKillElf();
			}
			else if( "SCAN".equals( taskType ) ) {
				task = new TaskScan();
			}
			else if( "FIND_ITEM".equals( taskType ) ) {
				task = new TaskFindItem();
			}
			else if( "DIG".equals( taskType ) ) {
				task = new TaskDig();
			}
			else if( "ATTACK_CREATURE".equals( taskType ) ) {
				task = new TaskAttackCreature();
			}
			else if( "ATTACK_ELF".equals( taskType ) ) {
				task = new TaskAttackElf();
			}
			else if( "USE_ITEM".equals( taskType ) ) {
				task = new TaskUseItem();
			}
			else if( "BUY_ITEM".equals( taskType ) ) {
				task = new TaskBuyItem();
			}
			else if( "SELL_ITEM".equals( taskType ) ) {
				task = new TaskSellItem();
			}
			else if( "DROP_ITEM".equals( taskType ) ) {
				task = new TaskDropItem();
			}
			else if( "WALK".equals( taskType ) ) {
				task = new TaskWalk();
			}
			else if( "TELEPORT".equals( taskType ) ) {
				task = new TaskTeleport();
			}
			else if( "MINI_TELEPORT".equals( taskType ) ) {
				task = new TaskMiniTeleport();
			}
			else if( "RUN_AWAY".equals( taskType ) ) {
				task = new TaskRunAway();
			}

			if( task != null && task.Init( e ) ) {
				// The type string is stored only after Task.Init accepts the element.
				task.SetTaskType( taskType );
			}
			else {
				task = null;
			}
			return task;
		}
		catch( Exception ex ) {
			return null;
		}
	}
}
