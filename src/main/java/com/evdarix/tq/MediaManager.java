/*
 * Plays the game's audio: one looping background music player and a pool of four sound-effect
 * players, with volume, vibration and mute settings read from DatabaseManager in Init. PlayMusic
 * and playSound do nothing until Init has run. Combat mode chooses the music track.
 * StartCombatMode switches to battle music, and the periodic Update counts down a cooldown and
 * switches back once the player is no longer in combat. A positional sound is faded by its
 * distance from the map center and panned by its bearing, then placed on a pool player picked by
 * chooseMp.
 */
package com.evdarix.tq;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.utils.FlurryUtil;

import org.osmdroid.util.GeoPoint;

public class MediaManager 
{
	private static final String TAG = "MediaManager";
	private static final int COMBAT_COUNTER_CHECK = 10;
	private static final long VIBRATION_DURATION = 500; // 500 millis.
	/**
	 * With 1.0, a sound at the view's half-diagonal from the center gets volume 0: a ratio of 1
	 * gives reducedVolume = v - v*1.
	 */
	private static final float REDUCE_VOLUME_RATIO = 1.0f; // At the far end from the center of the map, the multiplication
	// factor for the screen volume will be multiplied by this number. 
	private static final int MAX_MEDIA_PLAYERS_NUMBER = 4;
	/**
	 * Milliseconds of combat music left. Update subtracts elapsed wall-clock time from
	 * m_combatTimer and checks the player's combat state again when it reaches zero.
	 */
	private static final long STOP_COMBAT_COOLDOWM = 5000;
	
		
	/**
	 * Set only by GetInstance and cleared by FreeInstance.
	 */
	private static MediaManager m_instance = null;
	private MediaPlayer m_musicMediaPlayer;
	
	private int m_musicVolume;
	private int m_soundVolume;
	
	private boolean m_init = false;
	
	/**
	 * Slot i of this array and of the next two arrays describe the same pool player.
	 */
	private MediaPlayer[] m_mediaPlayersArray;
	/**
	 * Time the current sound was started in each slot, or -1 before first use. chooseMp evicts the
	 * smallest value.
	 */
	private long[] m_mediaPlayersLastUpdateTime;
	/**
	 * Marks a slot whose sound a non-critical request may not evict.
	 */
	private boolean[] m_mediaPlayerCriticalFlags;
	
	private Context m_context;
	private Vibrator m_vibrator;
	private boolean m_vibrate;
	private boolean m_muteMusic;
	private boolean m_muteSounds;
	/**
	 * Set by PauseMusic. Cleared by ResumeMusic and by every music start. While set, playSound
	 * drops all sound effects.
	 */
	private boolean m_pauseSounds;
	/**
	 * Set when StopMusic releases the player. While set, Update will not start music again.
	 * PlayMusic clears it.
	 */
	private boolean m_musicStopped;
	// music states
	private long m_combatTimer; 
	private boolean m_combatMode = false;
	private boolean m_isCombatMusicPlaying = false;
	private boolean m_musicStarted = false;
	private boolean m_musicPaused = false;
	
	/**
	 * Wall-clock base for the combat countdown. Update measures elapsed time from here and then
	 * moves it forward.
	 */
	private long m_lastCombatUpdateTime; 
	
	private DatabaseManager m_databaseManager;
	
	/**
	 * The check only throws once GetInstance has stored an instance, so GetInstance is the
	 * intended way in.
	 */
	public MediaManager()
	{
		// Enforce the Singleton behavior.
		if (m_instance != null)
			throw new IllegalStateException("Already instantiated");
		
		// The countdown starts full, so a first combat keeps its music for 5000 ms before the
		// first check.
		m_combatTimer = STOP_COMBAT_COOLDOWM;
	}
	
	public static MediaManager GetInstance()
	{
		if (m_instance == null)
			m_instance = new MediaManager();
		return m_instance;
	}
	
	/**
	 * Drops only the reference. Players are released by RealeseAllMediaPlayers, not here.
	 */
	public static void FreeInstance()
	{
		m_instance = null;	
	}
	
	/**
	 * Missing keys default to volume 100, vibration on and no mutes. A stored volume that is not
	 * numeric makes Integer.valueOf throw NumberFormatException.
	 */
	public void Init(Context context)
	{
		m_context = context;
		m_mediaPlayersArray = new MediaPlayer[MAX_MEDIA_PLAYERS_NUMBER];
		m_mediaPlayerCriticalFlags = new boolean[MAX_MEDIA_PLAYERS_NUMBER];
		m_mediaPlayersLastUpdateTime = new long[MAX_MEDIA_PLAYERS_NUMBER];
		
		for (int i=0; i<m_mediaPlayersLastUpdateTime.length; i++)
		{
			m_mediaPlayersLastUpdateTime[i] = -1;
			m_mediaPlayerCriticalFlags[i] = false;
		}

		m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		m_databaseManager = DatabaseManager.GetInstance();
		String musicVolume = m_databaseManager.Select("music");
		if (musicVolume != null)
			m_musicVolume = Integer.valueOf(musicVolume);
		else
			m_musicVolume = 100;
		
		String soundVolume = m_databaseManager.Select("sound");
		if (soundVolume != null)
			m_soundVolume = Integer.valueOf(soundVolume);
		else
			m_soundVolume = 100;
		
		String vibrate = m_databaseManager.Select("vibrate");
		if (vibrate != null)
		{
			// Any stored value other than "true" counts as false.
			if ("true".equals(vibrate))
				m_vibrate = true;
			else 
				m_vibrate = false;
		}
		else
			m_vibrate = true;
		
		String mutemusic = m_databaseManager.Select("mute_music");
		if (mutemusic != null)
		{
			if ("true".equals(mutemusic))
				m_muteMusic = true;
			else 
				m_muteMusic = false;
		}
		else
			m_muteMusic = false;
		
		String muteSounds = m_databaseManager.Select("mute_sounds");
		if (muteSounds != null)
		{
			if ("true".equals(muteSounds))
				m_muteSounds = true;
			else 
				m_muteSounds = false;
		}
		else
			m_muteSounds = false;
	
		m_init = true;
	}
	
	/**
	 * Each call moves the countdown base forward but does not refill m_combatTimer;
	 * ResetCombatMusicTimer does that. Only the call that turns combat mode on restarts the music.
	 */
	public void StartCombatMode() 
	{
		m_lastCombatUpdateTime = System.currentTimeMillis();
				
		if (m_combatMode == false) 
		{
			m_combatMode = true;				
			PlayMusic(); // It will play combat music.
		}
	}
	
	public void ResetCombatMusicTimer()
	{
		m_combatTimer = STOP_COMBAT_COOLDOWM;
		m_lastCombatUpdateTime = System.currentTimeMillis();
	}
		
	/**
	 * Music is restarted only if battle music is the current track, so calling this outside combat
	 * leaves normal music alone.
	 */
	public void StopCombatMusic() 
	{
		StopCombat();
		if (m_isCombatMusicPlaying == true) 
		{
			m_isCombatMusicPlaying = false;						
			PlayMusic(); // It will play non-combat music.
		}			
	}	
	
	public void StopCombat()
	{
		m_combatMode = false;
	}

	
	/**
	 * Elapsed time comes from System.currentTimeMillis, not from the argument. Example: timer
	 * 5000, called 300 ms after the last step, gives 4700.
	 */
	public void Update(long mainTimerInterval)
	{
		if (m_combatMode == true)
		{
			long currentTime = System.currentTimeMillis();
			long timePassed = currentTime - m_lastCombatUpdateTime; 
			m_lastCombatUpdateTime = currentTime;
			m_combatTimer = (long)(m_combatTimer - timePassed); 
			
			if (m_combatTimer <= 0)
	   		{
				// When the timer runs out while the player is still fighting, it is refilled and
				// combat mode stays on.
				if (!Player.GetInstance().IsInCombat())
					m_combatMode = false;
				else
					m_combatTimer = STOP_COMBAT_COOLDOWM;
   				
   				// The track changes only when mode and track disagree. This happens once combat
   				// has ended and battle music is still playing. It is skipped after StopMusic.
   				if (m_combatMode != m_isCombatMusicPlaying)
	        	{
   					if (!m_musicStopped)
   						PlayMusic();
	        	}
   			}
		}
	}
	
	/**
	 * Replaces any current player with a new looping one: the battle track if combat mode is on,
	 * otherwise the normal track.
	 */
	public void PlayMusic()
	{
		if (m_init == false)
			return;
		
		if (m_muteMusic)
			return;
		
		if (m_musicMediaPlayer != null)
			StopMusic();
		
		m_musicStopped = false;
		int soundId;
		
		if (m_combatMode == true)
		{
			soundId = R.raw.battle;
			m_isCombatMusicPlaying = true;
			// Restarts the countdown base so that time before the battle track began is not
			// subtracted by Update.
			m_lastCombatUpdateTime = System.currentTimeMillis();
		}
		else
		{
			soundId = R.raw.music;
			m_isCombatMusicPlaying = false;
		}
		
		m_musicMediaPlayer = MediaPlayer.create(m_context, soundId);
		
		if (m_musicMediaPlayer != null)
			m_musicMediaPlayer.setLooping(true); // Music shall always loop.
		else
		{
			// Builds a resource name for the error report without dereferencing a null context or
			// null resources.
			String resourceName = m_context != null && m_context.getResources() != null ? 
								  m_context.getResources().getResourceName(soundId) : 
								  m_context == null ? "null == m_context" : "null == m_context.getResources()";
			FlurryUtil.OnError("MediaManager error", 
					"PlayMusic - failed to create MediaPlayer. soundId: " + resourceName, TAG);
		}
		// setVolumeAndStartMusic checks for a null player itself, so a failed create only gets
		// logged.
		setVolumeAndStartMusic();
	}
	
	public int GetMusicVolume()
	{
		return m_musicVolume;
	}
	
	public int GetSoundVolume()
	{
		return m_soundVolume;
	}
	
	public boolean GetVibration()
	{
		return m_vibrate;
	}
	
	/**
	 * The stored value is clamped to 0..100, but the pause test uses the raw argument. Example: 5
	 * pauses the music, and 150 stores 100 and plays at 1.0f. When the player is not playing,
	 * raising the volume starts it again.
	 */
	public void SetMusicVolume(int volume)
	{
		m_musicVolume = Math.max(0, Math.min(volume, 100));
		
		if (m_musicMediaPlayer != null)
		{
			if (volume < 10)
				m_musicMediaPlayer.pause();
			else if (m_musicMediaPlayer.isPlaying())
				m_musicMediaPlayer.setVolume(m_musicVolume/100.0f, m_musicVolume/100.0f);
			else
				setVolumeAndStartMusic();
		}
	}
	
	
	
	/**
	 * playSound drops every effect at 1 or below.
	 */
	public void SetSoundVolume(int volume)
	{
		m_soundVolume = Math.max(0, Math.min(volume, 100));
	}
	
	public void SetVibraion(boolean vibrate)
	{
		m_vibrate = vibrate;
	}
	
	
	/**
	 * The candidate time starts above any slot's time, so the oldest eligible busy slot wins.
	 * Ties go to the later index. Returns -1 when every slot is busy and none may be
	 * taken, which drops the sound.
	 */
	public int chooseMp(boolean criticalSound)
	{
		long lowestUpdateTime=Long.MAX_VALUE;
		int chosenMPIndex=-1;
		
		// A free media player is returned right away. Otherwise the oldest busy one is chosen,
		// skipping players with critical sounds unless the new sound is critical too.
		
		for (int i=0;i<m_mediaPlayersArray.length;i++)
		{
			// A stopped or never-created player counts as free, so a finished sound's slot is
			// reused before anything is evicted.
			if (m_mediaPlayersArray[i]==null || !m_mediaPlayersArray[i].isPlaying())
			{ 
				return i;
			}
			else
			{
				if (m_mediaPlayersLastUpdateTime[i]<=lowestUpdateTime)
				{
					if (criticalSound)
					{ 
						lowestUpdateTime=m_mediaPlayersLastUpdateTime[i];
						chosenMPIndex=i;
					}
					else
						if (!m_mediaPlayerCriticalFlags[i])
						{	
							lowestUpdateTime=m_mediaPlayersLastUpdateTime[i];
							chosenMPIndex=i;
						}
				}
			}
		}
		// Example: four busy slots with times 100, 50, 80, 50, where slot 3 is critical. A
		// non-critical request gets slot 1 and a critical one gets slot 3.
		return chosenMPIndex;
	}

	
	
	/**
	 * With a null geoPoint the sound plays at the stored volume on both channels. Looping is
	 * always off here.
	 */
	public void PlaySound(int soundId, boolean vibrate, GeoPoint geoPoint, boolean criticalSound)
	{
		playSound(soundId, vibrate, geoPoint, criticalSound, null, false);
	}
	
	public void PlaySound(int soundId, boolean vibrate, GeoPoint geoPoint, boolean criticalSound, MediaPlayer.OnCompletionListener onCompliationListener)
	{
		playSound(soundId, vibrate, geoPoint, criticalSound, onCompliationListener, false);
	}
	
	public boolean IsMusicPlaying()
	{
		return m_musicMediaPlayer != null && m_musicMediaPlayer.isPlaying();
	}
	
	/**
	 * Maps item type and allowed slot to a raw sound resource. Example: a weapon for the right
	 * ring gives R.raw.ring. The result -1 means silence; playSound can still vibrate for it.
	 */
	public int GetItemSound(int itemType, int allowedItemSlot, SpellInfo spellinfo)
	{
		int soundId;
		
		if (itemType == GetStoreItemsRequest.ItemType.ARMOR) // Armor
		{
			if (allowedItemSlot == ItemSlot.ItemSlotEnum.LEFT_HAND) // Shield
			{
				soundId = R.raw.armor;
			}
			else if (allowedItemSlot == ItemSlot.ItemSlotEnum.LEFT_RING)
			{
				soundId = R.raw.ring;
			}
			else if (allowedItemSlot == ItemSlot.ItemSlotEnum.LEFT_WRIST || allowedItemSlot == ItemSlot.ItemSlotEnum.NECK)
			{
				soundId = R.raw.bracelet;
			}
			else
				soundId = R.raw.leather;
		}
		else if (itemType == GetStoreItemsRequest.ItemType.WEAPON) // Weapon
		{
			if (allowedItemSlot == ItemSlot.ItemSlotEnum.RIGHT_RING)
			{
				soundId = R.raw.ring;
			}
			else if (allowedItemSlot == ItemSlot.ItemSlotEnum.RIGHT_WRIST)
			{
				soundId = R.raw.bracelet;
			}
			else
				soundId = R.raw.weapon;
		}
		else if (itemType == GetStoreItemsRequest.ItemType.SPELL) // Spell
		{
			if (spellinfo != null)
			{
				int spellTypeId = spellinfo.getSpellType().getType();
				if (spellTypeId == SpellType.SpellTypeEnum.INVISIBILITY || spellTypeId == SpellType.SpellTypeEnum.TELEPORTATION)
					soundId = R.raw.magic;
				else
					soundId = R.raw.spell_sound;
			}
			else
				soundId = R.raw.spell_sound;
		}
		else
		{
			soundId = -1; // meaning - no sound.
		}
		
		return soundId;
	}
	
	/**
	 * Resets the player before releasing it. m_musicStopped keeps Update from starting the music
	 * again.
	 */
	public void StopMusic()
	{
		if (m_musicMediaPlayer != null)
		{
			m_musicMediaPlayer.reset();
			m_musicMediaPlayer.release();
			m_musicMediaPlayer = null;	
			m_musicStarted = false;
			m_musicStopped = true;
		}
	}
	
	/**
	 * Also sets m_pauseSounds, which blocks sound effects until ResumeMusic or the next music
	 * start.
	 */
	public void PauseMusic()
	{
		if (m_musicMediaPlayer != null)
		{
			m_musicMediaPlayer.pause();
			m_pauseSounds = true;
			m_musicPaused = true;
		}
	}
	
	public void ResumeMusic()
	{
		if (m_musicMediaPlayer != null)
		{
			m_pauseSounds = false;
			m_musicPaused = false;
			setVolumeAndStartMusic();
		}
	}
	
	public boolean IsMusicStarted()
	{
		return m_musicStarted;
	}
	
	public boolean IsMusicPaused()
	{
		return m_musicPaused;
	}
	
	/**
	 * Releases without reset and leaves the music flags as they are. Later calls create new
	 * players because null slots count as free.
	 */
	public void RealeseAllMediaPlayers()
	{
		if (m_musicMediaPlayer != null)
		{
			m_musicMediaPlayer.release();
			m_musicMediaPlayer = null;
		}
		
		if (m_mediaPlayersArray != null)
		{
			for (int i = 0; i < m_mediaPlayersArray.length; i++)
			{
				if (m_mediaPlayersArray[i] != null)
				{
					m_mediaPlayersArray[i].release();
					m_mediaPlayersArray[i] = null;
				}
			}
		}
		
	}
	
	/**
	 * Order of checks: not initialized or paused returns. If muted or the id is -1, only vibration
	 * can happen. A volume of 1 or below returns. Otherwise the sound plays unpositioned, or
	 * positioned only when inside the map view.
	 */
	private void playSound(int soundId, boolean vibrate, GeoPoint geoPoint, boolean criticalSound, MediaPlayer.OnCompletionListener onCompliationListener, boolean looping)
	{
		if (m_init == false || m_pauseSounds)
			return;
		
		if (!m_muteSounds && soundId != -1)
		{
			if (m_soundVolume <=1)
				return;
			
			if (geoPoint == null)
			{
				// The non-short-circuit & gives the same result as && here, because both operands
				// are plain booleans.
				if (m_vibrate & vibrate)
					m_vibrator.vibrate(VIBRATION_DURATION);
				
				chooseMediaPlayerAndPlaySound(soundId, m_soundVolume/100.0f, m_soundVolume/100.0f, criticalSound, onCompliationListener, looping);
			}
			else
			{
				// A sound outside the visible bounding box is dropped entirely, including its
				// vibration.
				if (GameActivity.m_mapView.getBoundingBox().contains(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6())) // Is the geoPoint is in the current view:
				{
					// Calculate the proper volume
					GeoPoint mapCenter = GameActivity.m_mapView.getMapCenter(); 
					int diagonalDistance = GameActivity.m_mapView.getBoundingBox().getDiagonalLengthInMeters();
					int radiusDistance = diagonalDistance/2;
					int distanceFromCenter = geoPoint.distanceTo(mapCenter);
					// Example: a 2000 m diagonal gives a radius of 1000. A sound 250 m from the
					// center gives ratio 0.25, so volume 80 drops to 60.
					float distanceVolumeRatio = (float)distanceFromCenter/(float)radiusDistance;
					float reduceDistanceVolumeRatio = distanceVolumeRatio * REDUCE_VOLUME_RATIO;
					//m_soundVolume is main volume, we decrease according to distance.
					float reducedVolume = m_soundVolume - m_soundVolume * reduceDistanceVolumeRatio;
					// Split the volume between the channels according to the bearing from the map center.
					double bearingFromCenter = mapCenter.bearingTo(geoPoint);
					float leftVolume;
					float rightVolume;
					// For bearings 0..180 the right channel stays full and the left is scaled by
					// |90-b|/90. At bearing 45 with volume 60, that gives right 60 and left 30. At
					// 0 or 180 both channels are equal. The other half mirrors this around 270.
					if (bearingFromCenter>=0 && bearingFromCenter<=180)
					{
						rightVolume = reducedVolume;
						leftVolume = (float)Math.abs(90-bearingFromCenter)/90.0f * reducedVolume;
					}
					else
					{
						leftVolume = reducedVolume;
						rightVolume = (float)Math.abs(270-bearingFromCenter)/90.0f * reducedVolume;
					}
					
					if (m_vibrate & vibrate)
						m_vibrator.vibrate(VIBRATION_DURATION);
					
					// Divides by 100 to convert the 0..100 scale to MediaPlayer's 0..1 gain.
					chooseMediaPlayerAndPlaySound(soundId, leftVolume/100.0f, rightVolume/100.0f, criticalSound, onCompliationListener, looping);
				}
			}
		}
		else
		{
			// This path also checks m_vibrator for null, which the paths above do not.
			if (vibrate == true && m_vibrate == true && m_vibrator != null)
				m_vibrator.vibrate(VIBRATION_DURATION);
		}
		
	}

	/**
	 * Evicts or reuses the chosen slot. Its critical flag and time are written before the create,
	 * so they stay set in the slot even if create returns null.
	 */
	private void chooseMediaPlayerAndPlaySound(int resourceId, float leftVolume, float rightVolume, boolean criticalSound, 
													 MediaPlayer.OnCompletionListener onCompliationListener, boolean looping)
	{
		int chosenIndex = chooseMp(criticalSound);
		
		if (chosenIndex != -1)
		{
			m_mediaPlayerCriticalFlags[chosenIndex]=criticalSound;
			if (m_mediaPlayersArray[chosenIndex]!=null)
			{
				m_mediaPlayersArray[chosenIndex].reset();
				m_mediaPlayersArray[chosenIndex].release();
			}
			// This time drives chooseMp's oldest-first eviction.
			m_mediaPlayersLastUpdateTime[chosenIndex]=System.currentTimeMillis();
			m_mediaPlayersArray[chosenIndex] = MediaPlayer.create(m_context, resourceId);
			if (m_mediaPlayersArray[chosenIndex] != null)
			{
				m_mediaPlayersArray[chosenIndex].setVolume(leftVolume, rightVolume);
				
				if (onCompliationListener != null)
					m_mediaPlayersArray[chosenIndex].setOnCompletionListener(onCompliationListener);
				
				if (looping == true)
					m_mediaPlayersArray[chosenIndex].setLooping(true);
				
				m_mediaPlayersArray[chosenIndex].start();
			}
			else
			{
				String resourceName = m_context != null && m_context.getResources() != null ? 
									  m_context.getResources().getResourceName(resourceId) : 
									  m_context == null ? "null == m_context" : "null == m_context.getResources()";
				FlurryUtil.OnError("MediaManager error", 
						"chooseMediaPlayerAndPlaySound - failed to create MediaPlayer. soundId: " + resourceName, TAG);
			}
		}
	}
	
	/**
	 * Clears m_pauseSounds, so any music start lets sound effects play again.
	 */
	private void setVolumeAndStartMusic()
	{
		if (m_musicMediaPlayer != null && m_muteMusic == false)
		{
			m_pauseSounds = false;
			m_musicMediaPlayer.setVolume(m_musicVolume/100.0f, m_musicVolume/100.0f);
			m_musicMediaPlayer.start();
			m_musicStarted = true;
		}
	}
	
	/**
	 * Unmuting starts the track from the beginning through PlayMusic.
	 */
	public void changeMuteMusicMode()
	{
		m_muteMusic = !m_muteMusic;
		
		if (m_muteMusic == true)
			StopMusic();
		else
			PlayMusic();
	}
	
	public boolean GetMuteMusic()
	{
		return m_muteMusic;
	}
	
	/**
	 * Affects only later playSound calls. Pool sounds already playing go on.
	 */
	public void changeMuteSoundsMode()
	{
		m_muteSounds = !m_muteSounds;
		
	}
	
	public boolean GetMuteSounds()
	{
		return m_muteSounds;
	}
}
