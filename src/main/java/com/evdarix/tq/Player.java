/*
 * Holds the single local player's state, filled from a user-info response by Init and kept current
 * by the setters, which apply server updates. It tracks hit points, energy, experience, gold,
 * gems, ranges, home, arena and death timing, and caches display strings that each setter
 * recomputes. Teleport state from the base class is extended so that a teleport made while already
 * teleported can be undone by CancelLastTeleport. A circle sprite is drawn under the avatar, and
 * every update, fade and scale call is forwarded to it alongside the base sprite. Init must run
 * before the gameplay getters return meaningful values.
 */
package com.evdarix.tq;

import android.graphics.Canvas;

import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;

import org.osmdroid.util.GeoPoint;

public class Player extends MultiBearingGameObject
{
	
	/**
	 * Static, so race and gender are shared by every Player; they are overwritten on each Init and
	 * read by GetRaceType and GetGender.
	 */
	public static int m_raceType;
	public static int m_gender;
	
	private int m_energyFactor;
	private int m_healingFactor;
	private int m_homeRange;
	private int m_scanRange;
	private int m_digRange;
	
	private int m_maxEp;
	private int m_ep;
	private int m_gold;
	private int m_gems;
	
	private int m_xp;
	
	/**
	 * Experience at the start of the current level; Init forces it to 0 at level 1, and
	 * SetNextLevelXp shifts the old next-level value into it.
	 */
	private int m_prevLevelXp;
	
	private int m_nextLevelXp;
	
	private int m_attackRange;
	
	private Inventory m_inventory;
	
	private long m_timeOfDeath;
	
	/**
	 * Raw device position; it differs from m_geoPoint while teleported.
	 */
	private GeoPoint m_realLocationGeoPoint;
	private GeoPoint m_homeGeoPoint;
	
	private Gender m_genderObject;
	private RaceType m_raceTypeObject;
	
	private int m_secondsToWaitForResurrect;

	private String m_epPercStr;
	private String m_goldStr;
	private String m_xpStr;
	private String m_levelStr;
	
	private long m_lastSetXpTimeStamp;
	
	private Sprite m_circleSprite;
	
	/**
	 * Set only when a teleport starts while another is active; holds the earlier teleport spot so
	 * CancelLastTeleport can return to it.
	 */
	private GeoPoint m_lastGeoPointBeforeTeleport;
	
	private boolean m_canChangeHome;
	
	private static final String TAG = "Player";
	
	private static Player m_instance;
	
	private long m_lastTeleportStartTime;
	
	private long m_lastTeleportTimer;
	
	private int m_arenaId;

	/**
	 * Created lazily at (0, 0), since Init sets the real position later; FreeInstance drops it so
	 * the next call builds a fresh player.
	 */
	public static Player GetInstance()
	{
		if (null == m_instance)
		{
			m_instance = new Player(new GeoPoint(0, 0));
		}

		return m_instance;
	}

	public static void FreeInstance()
	{
		m_instance = null;
	}
	
	private Player(GeoPoint geoPoint)
	{
		super(geoPoint);
		
		// -1 until SetId assigns the server id.
		m_id = -1;
		
		m_type = Type.PLAYER;
		
		m_persistent = true;
		
		m_circleSprite = new Sprite();
		m_circleSprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.circle_blue));
		m_circleSprite.SetNeedToScale(false);
		
		// -1 means not in an arena, as tested by IsInArena.
		m_arenaId = -1;
	}

	/**
	 * Order matters here: the sprite is created from race and gender before visible items or
	 * animation state are applied, and the hit points are clamped before the alive flag can zero
	 * them.
	 */
	public void Init(Inventory inventory, GetUserInfoResponse userInfoMsg)
	{	
		if (userInfoMsg.hasArenaId())
		{
			m_arenaId = userInfoMsg.getArenaId();
		}
		else
		{
			m_arenaId = -1;
		}
		
		m_geoPoint = new GeoPoint(userInfoMsg.getLatitude(), userInfoMsg.getLongitude());
		
		// A positive timer means the player is still teleported; the teleportation coordinates
		// become the position to return to, and the current point becomes the teleport
		// destination.
		if (userInfoMsg.hasTeleportedUntil())
		{
			// Update timing multiplies by 1000
			m_teleportTimer = userInfoMsg.getTeleportedUntil() * 1000L;
			
			if (m_teleportTimer > 0)
			{
				m_lastTeleportUpdateTime = System.currentTimeMillis();
				
				// An already active client-side teleport keeps its own origin and destination.
				if (null == m_teleportGeoPoint)
				{
					m_originalGeoPoint = new GeoPoint(userInfoMsg.getTeleportationLatitude(),
							userInfoMsg.getTeleportationLongitude());
					m_teleportGeoPoint = m_geoPoint;
				}
			}
			else
			{
				// An expired timer leaves the player at the teleportation coordinates.
				if (userInfoMsg.hasTeleportationLatitude() && userInfoMsg.hasTeleportationLongitude())
				{
					m_geoPoint.SetCoords(userInfoMsg.getTeleportationLatitude(),
								userInfoMsg.getTeleportationLongitude());
				}
			}
		}
		else
		{
			// No teleport in the message clears all teleport state and restores full opacity if an
			// animation was running.
			m_teleportTimer = 0;
			m_teleportGeoPoint = null;
			m_originalGeoPoint = null;
			if (m_isTeleporting)
			{
				if (null != m_sprite)
				{
					m_sprite.FadeIn(255);
				}
				m_isTeleporting = false;
				m_teleportBack = false;
			}
		}
		
		m_attackRange = 250;
		if (userInfoMsg.hasAttackRange())
		{
			m_attackRange = userInfoMsg.getAttackRange();
		}
		
		m_bearingEnum = userInfoMsg.getBearing().getBearing();
		
		m_currentBearingRow = bearingToRow(m_bearingEnum);

		m_genderObject = userInfoMsg.getGender();
		m_raceTypeObject = userInfoMsg.getRaceType();

		m_raceType = m_raceTypeObject.getRaceType();
	
		m_gender = m_genderObject.getGender();
		
		m_inventory = inventory;
		
		m_name = StringTable.GetInstance().GetString(userInfoMsg.getUserName());
		m_level = userInfoMsg.getLevel();
		m_levelStr = String.valueOf(m_level);
		
		m_nextLevelXp = userInfoMsg.getNextLevelXp();
		
		m_prevLevelXp = userInfoMsg.getPrevLevelXp();
		// Level 1 has no previous threshold, so progress is measured from zero.
		if (1 == m_level)
		{
			m_prevLevelXp = 0;
		}		

		m_digRange = userInfoMsg.getDigRange();
		m_scanRange = userInfoMsg.getScanRange();
		m_homeRange = userInfoMsg.getHomeRange();
		m_healingFactor = userInfoMsg.getHealingFactor();
		m_energyFactor = userInfoMsg.getEnergyFactor();
		
		long time = System.currentTimeMillis();
		
		m_hp = userInfoMsg.getHp();
		m_maxHp = userInfoMsg.getMaxHp();	
		
		// Just to make sure
		if (m_hp > m_maxHp)
		{
			m_hp = m_maxHp;
		}
		
		m_lastSetHpTimeStamp = time;
		
		m_ep = userInfoMsg.getEp();
		m_maxEp = userInfoMsg.getMaxEp();
	
		if (m_ep > m_maxEp)
		{
			m_ep = m_maxEp;
		}
		
		// Percentage with one decimal, for example 45 of 60 gives "75.0 %".
		m_epPercStr = String.format("%.1f", (double)m_ep / m_maxEp * 100.0) + " %";
		
		m_lastSetEpTimeStamp = time;
		
		m_xp = userInfoMsg.getXp();
		m_xpStr = Formatter.ConvertXpToString(m_xp);
		
		m_lastSetXpTimeStamp = time;
		
		m_gold = userInfoMsg.getGold();
		// Gold above 100000 is reported through FlurryUtil but still accepted.
		if (m_gold > 100000)
		{
			FlurryUtil.OnGoldError("userInfo.getGold.");
		}
		
		m_goldStr = Formatter.ConvertAmountToString(m_gold);
		
		m_gems = userInfoMsg.getGems();
		
		m_isAlive = userInfoMsg.getIsAlive();
		
		if (userInfoMsg.hasSecondsFromDeathTime())
		{
			// Converts the server's seconds since death into an absolute millisecond time; 12
			// seconds gives now minus 12000.
			m_timeOfDeath = System.currentTimeMillis() - userInfoMsg.getSecondsFromDeathTime() * 1000L;
		}
		
		if (userInfoMsg.hasSecondsAfterDeathForResurrect())
		{
			m_secondsToWaitForResurrect = userInfoMsg.getSecondsAfterDeathForResurrect();
		}
		
		m_homeGeoPoint = new GeoPoint(userInfoMsg.getHome_latitude(), userInfoMsg.getHome_longitude());
		
		m_canChangeHome = userInfoMsg.getCanChangeHome();
		
		// A dead player is forced to 0 hit points and the dying state, whatever hp the message
		// carried.
		if (!m_isAlive)
		{
			m_hp = 0;
			m_state = DYING;
		}
		else
		{
			m_state = STANDING;
		}
		
		// The sprite is built only on the first Init, so a later change of race or gender does not
		// rebuild it.
		if (null == m_sprite)
		{
			initElfSprite(m_gender, m_raceType);
		}
		
		if (null == m_visibleItemIds)
		{
			SetVisibleItems(userInfoMsg.getItemsIds());
		}
		else
		{
			setAnimationState(m_state);
		}
		
		// Invisibility from the message is applied; without it, any running invisibility is
		// cleared with SetInvisible(0).
		if (userInfoMsg.hasInvisibleUntil())
		{
			SetInvisible(userInfoMsg.getInvisibleUntil());
		}
		else if (m_invisibleTimer > 0)
		{			
			SetInvisible(0);	
		}
	}
	
	public void UpdateTeleportTimer(long teleportTimer)
	{
		// Seconds to milliseconds
		m_teleportTimer = teleportTimer * 1000;
		m_lastTeleportUpdateTime = System.currentTimeMillis();
		
		m_teleportationSucceeded = true;
	}
	
	public GeoPoint GetLastGeoPointBeforeTeleport()
	{
		return m_lastGeoPointBeforeTeleport;
	}
	
	public GeoPoint GetOriginalGeoPoint()
	{
		return m_originalGeoPoint;
	}
		
	/**
	 * When already teleported, the current spot, start time and duration are saved before the base
	 * class moves the player, so the earlier teleport can be resumed.
	 */
	@Override
	public void TeleportToNewLocation(GeoPoint newPoint, long timeToStay)
	{
		m_lastGeoPointBeforeTeleport = null;
		
		// If we are getting double tele
		if (null != m_teleportGeoPoint)
		{
			m_lastGeoPointBeforeTeleport = m_geoPoint;
			m_lastTeleportStartTime = m_lastTeleportUpdateTime;
			m_lastTeleportTimer = m_teleportTimer;
		}
		
		super.TeleportToNewLocation(newPoint, timeToStay);
	}
	
	/**
	 * Resumes the earlier teleport if time remains, otherwise returns to the original point. For
	 * example, a 60000 ms timer started 20000 ms ago leaves 40000 ms at the saved spot.
	 */
	public void CancelLastTeleport()
	{
		if (null != m_lastGeoPointBeforeTeleport)
		{
			long timeNow = System.currentTimeMillis();
			
			m_teleportTimer = m_lastTeleportTimer - (timeNow - m_lastTeleportStartTime);
			
			if (m_teleportTimer > 0)
			{
				m_lastTeleportUpdateTime = timeNow;
			
				m_geoPoint = m_lastGeoPointBeforeTeleport;
				m_teleportGeoPoint = m_lastGeoPointBeforeTeleport;
			}
			else
			{
				m_teleportGeoPoint = null;
				m_geoPoint = m_originalGeoPoint;
				
				// A living player sends the original position to the server; a failed send, or a
				// dead player, sets m_needsToUpdateLocation instead.
				if (m_hp > 0)
				{
					if(!ConnectionManager.GetInstance().UpdateLocation(m_originalGeoPoint.GetLatitude(),
							m_originalGeoPoint.GetLongitude(), m_bearingEnum))
					{
						m_needsToUpdateLocation = true;
					}
				}
				else
				{
					m_needsToUpdateLocation = true;
				}
			}		

			m_lastGeoPointBeforeTeleport = null;
		}
		else
		{
			m_teleportTimer = 0;
			m_teleportGeoPoint = null;
			m_geoPoint = m_originalGeoPoint;
		}
		
		// Restores full opacity if a teleport animation was running.
		if (m_isTeleporting)
		{
			FadeIn(255);
			m_isTeleporting = false;
			m_teleportBack = false;
		}
	}

	@Override
	public boolean Update(long msElapsed)
	{
		m_circleSprite.Update(msElapsed);
		
		return super.Update(msElapsed);
	}
	
	@Override
	public void FadeOut(int alpha)
	{
		super.FadeOut(alpha);

		m_circleSprite.FadeOut(alpha);
	}

	@Override
	public void FadeIn(int alpha)
	{
		super.FadeIn(alpha);

		m_circleSprite.FadeIn(alpha);

	}

	
	@Override
	public boolean Draw(Canvas canvas, int xPos, int yPos)
	{
		// The circle is shifted down by half the avatar's height less half its own; an avatar 80
		// high with a 20-high circle gives yPos + 30.
		m_circleSprite.Draw(canvas, xPos, yPos + GetScaledHeight() / 2 - m_circleSprite.GetScaledHeight() / 2);
		
		return super.Draw(canvas, xPos, yPos);
	}

	@Override
	public void SetScale(double scale)
	{
		super.SetScale(scale);
		
		m_circleSprite.SetScale(scale);
	}

	public long GetTimeOfDeath()
	{
		return m_timeOfDeath;
	}
	
	/**
	 * Returns milliseconds, not seconds, left before resurrection, never below zero; a 30 second
	 * wait with death 12000 ms ago returns 18000.
	 */
	public long GetSecondsToWaitForResurrect()
	{
		long currentTime = System.currentTimeMillis();
		
		long timePassedFromDeath = currentTime - m_timeOfDeath;
		
		long secondsToWait = m_secondsToWaitForResurrect * 1000 - timePassedFromDeath;
		
		secondsToWait = Math.max(0, secondsToWait);
		
		return secondsToWait;
	}
	
	public boolean IsInArena()
	{
		return -1 != m_arenaId;
	}
	
	public int GetArenaId()
	{
		return m_arenaId;
	}
	
	public void SetArenaId(int arenaId)
	{
		m_arenaId = arenaId;
	}
	
	public void SetSecondsToWaitForResurrect(int secondsToWaitForResurrect)
	{
		m_secondsToWaitForResurrect = secondsToWaitForResurrect;
	}
	
	/**
	 * Updates no newer than the last applied one are ignored. Crossing to zero records the death
	 * time and plays dying, and crossing back above zero revives the player. The final value is
	 * clamped to 0..max, so 150 with a max of 120 becomes 120.
	 */
	@Override
	public void SetHp(int hp, long updateTime)
	{
		// To avoid old messages
		if (updateTime > m_lastSetHpTimeStamp)
		{
			m_lastSetHpTimeStamp = updateTime;
			
			if (m_hp > 0 && hp <= 0)
			{
				m_timeOfDeath = System.currentTimeMillis();
				setAnimationState(DYING);
			}
			
			if (m_hp <= 0 && hp > 0)
			{
				m_isAlive = true;
				setAnimationState(STANDING);
			}
			
			m_hp = hp;
			
			m_hp = Math.max(0, Math.min(hp, m_maxHp));
		}
	}
	
	public void SetRealLocation(GeoPoint geoPoint)
	{
		m_realLocationGeoPoint = geoPoint;
				
		// The dead-elf pin follows the real location only while not teleported, or while animating
		// the teleport back.
		if (!IsTeleported() && (!m_isTeleporting || m_teleportBack))
		{
			GameActivity.m_gameView.SetDeadElfPinGeoPoint(m_realLocationGeoPoint);
		}
	}
	
	public GeoPoint GetRealLocation()
	{
		return m_realLocationGeoPoint;
	}	
	
	public Inventory GetInventory()
	{
		return m_inventory;
	}
	
	public boolean CanChangeHome()
	{
		return m_canChangeHome;
	}
	
	public GeoPoint GetHomeGeoPoint()
	{
		return m_homeGeoPoint;
	}
	
	public void SetCanChangeHome(boolean canHe)
	{
		m_canChangeHome = canHe;		
	}
	
	/**
	 * The new home is copied from the current position by value, and home changes are then
	 * disabled.
	 */
	public void ChangedHomeLocation()
	{
		m_canChangeHome = false;
		m_homeGeoPoint.SetCoords(m_geoPoint.GetLatitude(), m_geoPoint.GetLongitude());		
	}
	
	public void SetId(int id)
	{
		m_id = id;
	}
	
	public int GetAttackRange()
	{
		return m_attackRange;
	}
	
	public void SetAttackRange(int range)
	{
		m_attackRange = range;
	}
	
	public int GetScanRange()
	{
		return m_scanRange;		
	}
	
	public int GetHomeRange()
	{
		return m_homeRange;
	}
	
	public int GetDigRange()
	{
		return m_digRange;
	}
	
	public int GetHealingFactor()
	{
		return m_healingFactor;
	}
	
	public int GetEnergyFactor()
	{
		return m_energyFactor;
	}
	
	public int GetRaceType()
	{
		return m_raceType;		
	}
	
	public int GetGender()
	{
		return m_gender;
	}
	
	public Gender GetGenderObject()
	{
		return m_genderObject;
	}
	
	public RaceType GetRaceTypeObject()
	{
		return m_raceTypeObject;
	}
	
	@Override
	public int GetEp()
	{
		return m_ep;
	}
	
	/**
	 * Applies a delta only if it is newer than the last SetEp. The timestamp is left unchanged, so
	 * several deltas in a row are all applied.
	 */
	@Override
	public void AddEp(int ep, long updateTime)
	{
		if (updateTime > m_lastSetEpTimeStamp)
		{
			m_ep += ep;
			
			m_ep = Math.max(0, Math.min(m_ep, m_maxEp));
			
			m_epPercStr = String.format("%.1f", (double)m_ep / m_maxEp * 100.0) + " %";
			
			// A negative delta is passed to GameActivity while it is waiting for energy.
			if (GameActivity.m_waitingforEP && ep < 0)
			{
				GameActivity.m_epToSubstract = ep;
			}
		}
	}
	
	@Override
	public int GetMaxEp()
	{
		return m_maxEp;
	}
	
	public String GetEpPercStr()
	{
		return m_epPercStr;
	}
	
	/**
	 * Replaces energy, clamped to 0..max, and advances the timestamp so older updates are dropped.
	 */
	@Override
	public void SetEp(int ep, long updateTime)
	{
		if (updateTime > m_lastSetEpTimeStamp)
		{
			m_lastSetEpTimeStamp = updateTime;
			
			m_ep = Math.max(0, Math.min(ep, m_maxEp));
			
			m_epPercStr = String.format("%.1f", (double)m_ep / m_maxEp * 100.0) + " %";
		}
	}
	
	public void SetMaxHp(int maxHp)
	{
		m_maxHp = maxHp;		
	}
	
	public void SetMaxEp(int maxEp)
	{
		m_maxEp = maxEp;	
	}
	
	public int GetGold()
	{
		return m_gold;
	}
	
	public String GetGoldStr()
	{
		return m_goldStr;
	}
	
	/**
	 * Negative totals are clamped to 0, and the cached display string is refreshed with the value.
	 */
	public void SetGold(int gold)
	{
		m_gold = Math.max(0, gold);
		
		m_goldStr = Formatter.ConvertAmountToString(m_gold);
	}
	
	public void AddGold(int gold)
	{
		m_gold = Math.max(0, m_gold + gold);
		
		m_goldStr = Formatter.ConvertAmountToString(m_gold);
	}
	
	public int GetGems()
	{
		return m_gems;
	}

	public void SetGems(int gems)
	{
		m_gems = Math.max(0, gems);
	}
	
	public void AddGems(int gems)
	{
		m_gems = Math.max(0, m_gems + gems);
	}
	
	public int GetXP()
	{
		return m_xp;
	}
	
	public String GetXPStr()
	{
		return m_xpStr;
	}
	
	/**
	 * Like AddEp, it is gated on the last SetXp time without advancing it.
	 */
	public void AddXp(int xp, long updateTime)
	{
		if (updateTime > m_lastSetXpTimeStamp)
		{
			m_xp += xp;
			m_xpStr = Formatter.ConvertXpToString(m_xp);
		}
	}

	public void SetXp(int xp, long updateTime)
	{
		if (updateTime > m_lastSetXpTimeStamp)
		{
			m_lastSetXpTimeStamp = updateTime;
			m_xp = xp;
			m_xpStr = Formatter.ConvertXpToString(m_xp);
		}
	}
	
	public void SetLevel(int level)
	{
		m_level = level;
		m_levelStr = String.valueOf(m_level);
	}
	
	public void SetScanRange(int range)
	{
		m_scanRange = range;
	}
	
	public void SetDigRange(int range)
	{
		m_digRange = range;
	}
	
	/**
	 * Must be called once per level-up: the previous next-level threshold becomes the new lower
	 * bound.
	 */
	public void SetNextLevelXp(int xp)
	{
		m_prevLevelXp = m_nextLevelXp;
		m_nextLevelXp = xp;
	}
	
	public int GetNextLevelXp()
	{
		return m_nextLevelXp;
	}
	
	public int GetPrevLevelXp()
	{
		return m_prevLevelXp;
	}
	
	public String GetLevelStr()
	{
		return m_levelStr;
	}

	/**
	 * Drops any teleport so the player is treated as at its own position.
	 */
	public void OnStop()
	{
		m_teleportTimer = 0;
		m_teleportGeoPoint = null;
	}
		
}
