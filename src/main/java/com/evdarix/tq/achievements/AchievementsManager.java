/*
 * Singleton that holds the parsed achievements XML document and the list of currently active
 * Achievement objects. One of the Init overloads has to load the document before the lookup,
 * activation and listing methods, which all read m_doc. Achievements are chosen by comparing their
 * priority attribute with two thresholds: the highest priority activated so far and the priority
 * of the last finished achievement; a priority below the activation threshold counts as awarded.
 * Game events fan out to every active achievement, and a registered callback receives a
 * per-achievement flag array whenever any of them made progress.
 */
package com.evdarix.tq.achievements;

import android.content.res.Resources;

import com.evdarix.tq.Player;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AchievementsManager
{
	private static final String TAG = "AchievementsManager";

	public static final int ACTIVE_ACHIEVEMENTS_COUNT = 4;

	/**
	 * These names match the taskType strings Achievement.createTask accepts, though createTask
	 * compares raw strings rather than using this enum.
	 */
	public enum TaskType
	{
		KILL_CREATURE, KILL_ELF, SCAN, FIND_ITEM, DIG, ATTACK_CREATURE, ATTACK_ELF, USE_ITEM, BUY_ITEM, SELL_ITEM, DROP_ITEM, WALK, TELEPORT, MINI_TELEPORT, RUN_AWAY;
	}

	public enum GameEvent
	{
		SCAN_CREATURES, SCAN_ITEMS, SCAN, DIG, FIND_ITEM, PICK_ITEM, USE_ITEM, BUY_ITEM, SELL_ITEM, DROP_ITEM, ATTACK_CREATURE, ATTACKED_BY_CREATURE, ESCAPED_FROM_CREATURE, KILL_CREATURE, ATTACK_ELF, ATTACKED_BY_ELF, ESCAPED_FROM_ELF, KILL_ELF, WALK, MINI_TELEPORT, TELEPORTATION, INVISIBILITY, RUN_AWAY;
	}

	protected static AchievementsManager m_instance = null;
	private ArrayList<Achievement> m_achievements;
	private Document m_doc;
	/**
	 * Highest priority among activated achievements, -1 until one is activated or set;
	 * GetAchievement and IsAchievementAwarded treat lower priorities as awarded.
	 */
	private int m_activeAchievementsLastPriority;
	private int m_lastFinishedAchievementId;
	/**
	 * Priority of the achievement given to SetLastFinishedAchievementId, -1 when unknown;
	 * GetAllAchievements lists only priorities at or below it, and ActivateNextAchievement
	 * searches above it.
	 */
	private int m_lastFinishedAchievementPriority;
	private AchievementCallback m_achievementCallback;

	/**
	 * The check runs after field setup and throws when an instance already exists, so only
	 * GetInstance, which constructs just when the field is null, creates the singleton.
	 */
	protected AchievementsManager()
	{
		m_achievements = new ArrayList<Achievement>();
		m_doc = null;
		m_activeAchievementsLastPriority = -1;
		m_lastFinishedAchievementId = -1;
		m_lastFinishedAchievementPriority = -1;

		if( m_instance != null ) {
			throw new IllegalStateException( "Already instantiated" );
		}
	}

	public static AchievementsManager GetInstance()
	{
		if( m_instance == null ) {
			m_instance = new AchievementsManager();
		}
		return m_instance;
	}

	/**
	 * The next GetInstance builds a fresh manager with no document, no active achievements and all
	 * thresholds back at -1.
	 */
	public static void FreeInstance()
	{
		m_instance = null;
	}

	/**
	 * On a parse or I/O failure the error is logged and false is returned with m_doc unchanged;
	 * the finally block closes the stream on every path.
	 */
	public boolean Init( Resources res, int id )
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		InputStream is = null;
		try {
			db = dbf.newDocumentBuilder();
			is = res.openRawResource( id );
			InputSource isource = new InputSource( is );
			m_doc = db.parse( isource );
		}
		catch( ParserConfigurationException e1 ) {
			FlurryUtil.OnError( "Error.", "Init(Resources res, int id) " + ExceptionUtil.GetStackTraceString( e1 ), TAG );
			return false;
		}
		catch( SAXException e ) {
			FlurryUtil.OnError( "Error.", "Init(Resources res, int id) " + ExceptionUtil.GetStackTraceString( e ), TAG );
			return false;
		}
		catch( IOException e ) {
			FlurryUtil.OnError( "Error.", "Init(Resources res, int id) " + ExceptionUtil.GetStackTraceString( e ), TAG );
			return false;
		}
		finally {
			if( is != null ) {
				try {
					is.close();
				}
				catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * External entities are switched off where the parser supports it; a parser without those
	 * features still parses the string.
	 */
	public boolean Init( String xml )
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch( ParserConfigurationException e ) {
			// The parser doesn't support these features.
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream( new StringReader( xml ) );
			m_doc = db.parse( is );
			return true;
		}
		catch( ParserConfigurationException e ) {
			FlurryUtil.OnError( "Error.", "Init( String xml ) " + ExceptionUtil.GetStackTraceString( e ), TAG );
		}
		catch( SAXException e ) {
			FlurryUtil.OnError( "Error.", "Init( String xml ) " + ExceptionUtil.GetStackTraceString( e ), TAG );
		}
		catch( IOException e ) {
			FlurryUtil.OnError( "Error.", "Init( String xml ) " + ExceptionUtil.GetStackTraceString( e ), TAG );
		}
		return false;
	}

	public void SetAchievementCallback( AchievementCallback callback )
	{
		m_achievementCallback = callback;
	}

	/**
	 * Inactive ids are resolved through GetAchievement, which needs m_doc; an unknown id sets the
	 * priority to -1, so GetAllAchievements then lists only achievements with priority -1 or
	 * lower.
	 */
	public void SetLastFinishedAchievementId( int achievementId )
	{
		m_lastFinishedAchievementId = achievementId;
		Achievement achievement = GetAchievement( achievementId );
		if( achievement != null ) {
			m_lastFinishedAchievementPriority = achievement.GetPriority();
		}
		else {
			m_lastFinishedAchievementPriority = -1;
		}
	}

	public int GetLastFinishedAchievementId()
	{
		return m_lastFinishedAchievementId;
	}

	public int GetActiveAchievementsCount()
	{
		return m_achievements.size();
	}

	public Achievement GetActiveAchievement( final int index )
	{
		if( index >= 0 && index < m_achievements.size() ) {
			return m_achievements.get( index );
		}
		return null;
	}

	/**
	 * Builds new Achievement objects marked awarded (every task filled) for each XML achievement
	 * whose priority is at or below the last finished priority and whose minLevel the player has
	 * reached, skipping active ones and elements that fail Init. Example: last finished priority 3
	 * and player level 5 list an element with priority 2 and minLevel 4 but not one with priority
	 * 4. An exception stops the scan, is logged, and the entries collected so far are returned.
	 */
	public ArrayList<Achievement> GetAllAchievements()
	{
		ArrayList<Achievement> achievementsList = new ArrayList<Achievement>();
		int userLevel = Player.GetInstance().GetLevel();
		try {
			Element e;
			NodeList nl = m_doc.getElementsByTagName( "achievement" );
			int c = 0;
			for( c = 0; c < nl.getLength(); c++ ){
				e = (Element) nl.item( c );

				if( m_lastFinishedAchievementPriority >= Integer.parseInt( e.getAttribute( "priority" ) ) && userLevel >= Integer.parseInt( e.getAttribute( "minLevel" ) ) ) {
					int id = Integer.parseInt( e.getAttribute( "id" ) );
					if( id != 0 && !isActiveAchievement( id ) ) {
						Achievement achievement = new Achievement();
						if( achievement.Init( e, 0, true, false ) ) {
							achievementsList.add( achievement );
						}
					}
				}
			}
		}
		catch( Exception e ) {
			FlurryUtil.OnError( "Error.", "GetAllAchievements() GetFinishedAchievements caught exception: " + ExceptionUtil.GetStackTraceString( e ), TAG );
		}
		return achievementsList;
	}

	/**
	 * Returns the manager's own list, so changes made by the caller change the active set.
	 */
	public ArrayList<Achievement> GetActiveAchievements()
	{
		return m_achievements;
	}

	/**
	 * An active match is returned as the same object; otherwise a new instance is built from the
	 * XML, marked awarded when its priority is below the activation threshold. Returns null when
	 * the id is absent, Init fails, or anything throws, including a null m_doc.
	 */
	public Achievement GetAchievement( int achievementId )
	{
		Achievement achievement;
		try {
			// First look in active achievements.
			int tasksCount = m_achievements.size();
			int c = 0;
			for( c = 0; c < tasksCount; c++ ) {
				achievement = m_achievements.get( c );
				if( achievement.GetId() == achievementId ) {
					return achievement;
				}
			}

			// If not found, look in XML file.
			Element e;
			NodeList nl = m_doc.getElementsByTagName( "achievement" );
			int length = nl.getLength();
			for( c = 0; c < length; c++ ){
				e = (Element) nl.item( c );
				if( achievementId == Integer.parseInt( e.getAttribute( "id" ) ) ) {
					int priority = Integer.parseInt( e.getAttribute( "priority" ) );
					achievement = new Achievement();
					boolean isAwarded = false;
					if( priority < m_activeAchievementsLastPriority ) {
						isAwarded = true;
					}
					if( !achievement.Init( e, 0, isAwarded, false ) ) {
						achievement = null;
					}
					return achievement;
				}
			}
		}
		catch( Exception e ) {
			return null;
		}
		return null;
	}

	/**
	 * An unknown id leaves the threshold unchanged.
	 */
	public void SetActiveAchievementsLastPriority( int achievementId )
	{
		Achievement achievement = GetAchievement( achievementId );
		if( achievement != null ) {
			m_activeAchievementsLastPriority = achievement.GetPriority();
		}
	}

	/**
	 * The argument is compared as a priority: with a threshold of 5, priority 4 returns true and 5
	 * returns false.
	 */
	public boolean IsAchievementAwarded( int achievementPriority )
	{
		if( achievementPriority < m_activeAchievementsLastPriority ) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first match is removed, and the activation threshold is not lowered.
	 */
	public boolean RemoveAchievement( int achievementId )
	{
		// Look in active achievements.
		int tasksCount = m_achievements.size();
		int c = 0;
		for( c = 0; c < tasksCount; c++ ) {
			Achievement achievement = m_achievements.get( c );
			if( achievement.GetId() == achievementId ) {
				m_achievements.remove( c );
				return true;
			}
		}
		return false;
	}

	public void RemoveAllAchivements()
	{
		m_achievements.clear();
	}

	public boolean ActivateAchievement( String achievementId, int progress, boolean activatedOnServer )
	{
		// DOM getElementById matches only attributes the document declares as ID type, so this
		// lookup depends on the XML declaring its id attribute that way.
		Element e = m_doc.getElementById( achievementId );
		if( e == null ) {
			return false;
		}
		return activateAchievement( e, progress, activatedOnServer );
	}

	public boolean ActivateAchievement( String achievementId, String taskProgress, boolean activatedOnServer )
	{
		Element e = m_doc.getElementById( achievementId );
		if( e == null ) {
			return false;
		}
		return activateAchievement( e, taskProgress, activatedOnServer );
	}

	/**
	 * The threshold is the larger of the last finished priority and every active priority; the
	 * first element in document order above it whose minLevel is met is activated with empty
	 * progress. Example: last finished 2 and actives 3 and 5 give 5; elements ordered with
	 * priorities 4, 7, 6 select 7, not 6. Returns false when nothing qualifies or anything throws.
	 */
	public boolean ActivateNextAchievement( int userLevel, boolean activatedOnServer )
	{
		try {
			int lastPriority = m_lastFinishedAchievementPriority;

			int tasksCount = m_achievements.size();
			int c = 0;
			for( c = 0; c < tasksCount; c++ ) {
				Achievement achievement = m_achievements.get( c );
				if( achievement.GetPriority() > lastPriority ) {
					lastPriority = achievement.GetPriority();
				}
			}

			Element e;
			NodeList nl = m_doc.getElementsByTagName( "achievement" );
			int length = nl.getLength();
			for( c = 0; c < length; c++ ){
				e = (Element) nl.item( c );

				if( lastPriority < Integer.parseInt( e.getAttribute( "priority" ) ) && userLevel >= Integer.parseInt( e.getAttribute( "minLevel" ) ) ) {
					return activateAchievement( e, "", activatedOnServer );
				}
			}
		}
		catch( Exception e ) {
			return false;
		}
		return false;
	}

	// Returns achievement id for activation.
	public int GetNextAchievementId( int userLevel, int lastFinishedAchievementId, int lastActivatedAchievementId )
	{
		// Uses the same selection as ActivateNextAchievement without activating, and also folds in
		// the last activated achievement's priority; returns -1 when the last finished id cannot
		// be resolved, nothing qualifies, or anything throws, and Achievement.GetAchievementId
		// turns an id of 0 into -1.
		try {
			Achievement achievement = GetAchievement( lastFinishedAchievementId );
			if( achievement == null ) {
				return -1;
			}

			int lastPriority = achievement.GetPriority();
			if( lastActivatedAchievementId != -1 ) {
				achievement = GetAchievement( lastActivatedAchievementId );
				if( achievement != null ) {
					lastPriority = Math.max( lastPriority, achievement.GetPriority() );
				}
			}

			int tasksCount = m_achievements.size();
			int c = 0;
			for( c = 0; c < tasksCount; c++ ) {
				achievement = m_achievements.get( c );
				lastPriority = Math.max( lastPriority, achievement.GetPriority() );
			}

			Element e;
			NodeList nl = m_doc.getElementsByTagName( "achievement" );
			int length = nl.getLength();
			for( c = 0; c < length; c++ ){
				e = (Element) nl.item( c );

				if( lastPriority < Integer.parseInt( e.getAttribute( "priority" ) ) && userLevel >= Integer.parseInt( e.getAttribute( "minLevel" ) ) ) {
					return Achievement.GetAchievementId( e );
				}
			}
		}
		catch( Exception e ) {
			return -1;
		}
		return -1;
	}

	public boolean OnGameEvent( GameEvent event, String... vars )
	{
		boolean result = false;
		int tasksCount = m_achievements.size();
		// Indexes of this array line up with positions in the active list at the time of the call.
		boolean updatedAchievements[] = new boolean[tasksCount];

		for( int i = 0; i < tasksCount; i++ ) {
			Achievement achievement = m_achievements.get( i );
			if( achievement.OnGameEvent( event, vars ) ) {
				result = true;
				updatedAchievements[i] = true;
			}
			else {
				updatedAchievements[i] = false;
			}
		}

		// If progress was made, call achievement handler.
		if( result && m_achievementCallback != null ) {
			m_achievementCallback.OnAchievementsProgress( updatedAchievements );
		}
		return result;
	}


	// PRIVATE:
	private boolean activateAchievement( Element e, int progress, boolean activatedOnServer )
	{
		if( e != null ) {
			Achievement achievement = new Achievement();
			if( achievement.Init( e, progress, false, activatedOnServer ) ) {
				m_achievements.add( achievement );
				if( achievement.GetPriority() > m_activeAchievementsLastPriority ) {
					m_activeAchievementsLastPriority = achievement.GetPriority();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as the int overload, but seeds task progress from the ':'-separated string.
	 */
	private boolean activateAchievement( Element e, String taskProgress, boolean activatedOnServer )
	{
		if( e != null ) {
			Achievement achievement = new Achievement();
			if( achievement.Init( e, taskProgress, false, activatedOnServer ) ) {
				m_achievements.add( achievement );
				if( achievement.GetPriority() > m_activeAchievementsLastPriority ) {
					m_activeAchievementsLastPriority = achievement.GetPriority();
				}
				return true;
			}
		}
		return false;
	}

	private boolean isActiveAchievement( int achievementId )
	{
		int tasksCount = m_achievements.size();
		for( int i = 0; i < tasksCount; i++ ) {
			if( m_achievements.get( i ).GetId() == achievementId ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Entry i of updatedAchievements refers to GetActiveAchievement(i) as it stood during the
	 * event.
	 */
	public interface AchievementCallback
	{
		void OnAchievementsProgress( boolean[] updatedAchievements );
	}

}
