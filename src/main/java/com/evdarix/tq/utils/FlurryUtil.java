/*
 * A static front over the Flurry analytics agent, together with the event names, parameter keys
 * and parameter values the game reports. Init must run first to load the API key from resources,
 * because OnStartSession passes that key to Flurry. Each session start is paired with OnEndSession
 * on the same context. Every wrapper catches exceptions, so an exception from Flurry does not
 * reach the caller. Parameter maps come from GetClearedMap. OnGoldError builds a diagnostic error
 * report that holds the player id, the tutorial state and the GMT time.
 */
package com.evdarix.tq.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.tutorial.TutorialManager;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class FlurryUtil
{
	private static final String TAG   = "FlurryUtil";
	
	/**
	 * Null until Init runs; OnStartSession passes it to Flurry unchanged.
	 */
	public static String FLURY_API_KEY;
	public static void Init(Resources appResources)
	{
		// Reads the key from string resources; calling Init again just reloads the same value.
		FLURY_API_KEY = appResources.getString(R.string.flurry_app_id);
	}
	
	public static void OnStartSession(Context context)
	{
		try
		{
			// Logging is turned off on the next line, so the verbose level only matters if agent
			// logging is switched back on.
			FlurryAgent.setLogLevel(Log.VERBOSE);
			FlurryAgent.setLogEnabled(false);
			// Each start should be matched by OnEndSession with the same context.
			FlurryAgent.onStartSession(context, FLURY_API_KEY);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Closes the session begun by OnStartSession; no key is needed here.
	 */
	public static void OnEndSession(Context context)
	{
		try
		{
			FlurryAgent.onEndSession(context);
		}
		catch(Exception ex){}
	}
	
	public static void LogEvent(String eventString)
	{
		// Each wrapper forwards its arguments unchanged and drops any exception, so a failed
		// analytics call is silent and the caller carries on.
		try
		{
			FlurryAgent.logEvent(eventString);
		}
		catch(Exception ex){}
	}
	
	/**
	 * With timed set to true, Flurry measures the event's duration until EndTimedEvent is called
	 * with the same event string.
	 */
	public static void LogEvent(String eventString, boolean timed)
	{
		try
		{
			FlurryAgent.logEvent(eventString, timed);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Parameter names map to values, both strings; GetClearedMap gives a new empty map for each
	 * event.
	 */
	public static void LogEvent(String eventString, Map<String, String> map)
	{
		try
		{
			FlurryAgent.logEvent(eventString, map);
		}
		catch(Exception ex){}
	}
	
	public static void LogEvent(String eventString, Map<String, String> map, boolean timed)
	{
		try
		{
			FlurryAgent.logEvent(eventString, map, timed);
		}
		catch(Exception ex){}
	}
	
	/**
	 * The string must match exactly the one passed when the timed event was logged.
	 */
	public static void EndTimedEvent(String eventString)
	{
		try
		{
			FlurryAgent.endTimedEvent(eventString);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Flurry records errorId, message and errorClass as given; the callers shown pass ERROR as the
	 * id and their own TAG as the class.
	 */
	public static void OnError(String errorId, String message, String errorClass)
	{
		try
		{
			FlurryAgent.onError(errorId, message, errorClass);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Returns a new empty map on each call, so parameters from one event never carry over into the
	 * next.
	 */
	public static Map<String, String> GetClearedMap()
	{
		return new WeakHashMap<String, String>();
	}
	
	public static void OnGoldError(String where)
	{
		// Stays empty if formatting fails, so the report is still sent, just without a time.
		String gmtTime = "";
		try
		{
	        // getTimeInstance gives the time of day only, in the default locale's medium style,
	        // with no date.
	        DateFormat df = DateFormat.getTimeInstance();
	        // An ID that Java cannot understand also yields the GMT zone, so the formatted time is
	        // GMT either way.
	        df.setTimeZone(TimeZone.getTimeZone("gmt"));
	        gmtTime = df.format(new Date());
		}
		catch(Exception ignored){}
        
		// Player and tutorial state are read outside the try, so an exception there reaches the
		// caller. For player id 42 and where set to store, the message reads "User id: 42  m_gold
		// > 100000 - store Tutorial is running? false GMT time: " followed by the time.
		FlurryUtil.OnError(FlurryUtil.ERROR, "User id: " + Player.GetInstance().GetId() + "  m_gold > 100000 - " + where + " Tutorial is running? " + TutorialManager.GetInstance().IsRunning() + " GMT time: " + gmtTime, TAG);
	}

	/********************************************************** Events *************************************************************/
	
	public static final String CREATE_ACCOUNT = "Create account.";
	/**
	 * Events are recorded by their exact text. Renaming a constant is harmless, but editing its
	 * string starts a new event in Flurry reports and breaks the link to earlier data. The texts
	 * differ in style, some ending with a period and some not, and each must stay as written to
	 * keep matching.
	 */
	public static final String CREATE_ACCOUNT_LOCATION_NOT_FOUND = "Location not found when creating account.";
	public static final String TUTORIAL_FINISH = "Finish tutorial.";
	public static final String TUTORIAL_START_FROM_MENU = "Start tutorial from menu.";
	public static final String TUTORIAL_START_AFTER_CREATE = "Start tutorial after create.";
	public static final String TUTORIAL_EXIT = "Exit tutorial before finish.";
	public static final String LOGIN = "Log in.";
	public static final String LOG_OUT = "Log out.";
	/**
	 * The texts of FACEBOOK_LOGIN and VK_LOGIN record opening a login dialog, which reports as a
	 * separate event from LOGIN.
	 */
	public static final String FACEBOOK_LOGIN = "Open facebook log in dialog.";
	public static final String VK_LOGIN = "Open Vkontakte log in dialog.";
	public static final String SWITCH_TO_CREATE = "Open create account dialog from login dialog.";
	public static final String SWITCH_TO_LOGIN = "Open login dialog from create.";
	public static final String TELEPORT = "Teleport.";
	public static final String MINI_TELEPORT = "Mini teleport.";
	public static final String LOCATE = "Locate elf/creature.";
	public static final String ATTACK = "Attack elf/creature.";
	public static final String KILL = "Player Kill an elf/creature.";
	public static final String LEVEL_UP = "Level up.";
	public static final String DIG = "Dig";
	public static final String SCAN = "Scan.";
	public static final String FIND_ITEM = "Found an item.";
	public static final String INVENTORY_OPENED = "Open inventory.";
	public static final String INVENTORY_ITEM_MOVE = "Move item in inventory.";
	public static final String INVENTORY_SWITCH_TAG = "Switch to backpack/storage in invetory.";
	public static final String INVENTORY_EXPAND = "Expand backpack/storage.";
	public static final String INVENTORY_CONTRACT = "Contract backpack/storage.";
	public static final String INVENTORY_SAVE = "Save inventory.";
	public static final String USE_ITEM = "Use item.";
	public static final String ACHIEVEMENT_INFO_DIALOG = "Open achievment info dialog.";
	public static final String PROFILE_OPENED = "Open profile.";
	public static final String ACHIEVEMENT_FINISHED = "Achievement finished.";
	public static final String USER_INFO = "Open an other player info dialog.";
	public static final String CREATURE_INFO = "Open creature info dialog.";
	public static final String ITEM_INFO = "Open item info dialog.";
	public static final String ARENA_INFO = "Open arena info";
	public static final String ARENAS_DIALOG = "Open arenas dialog";
	public static final String FREE_RESURRECTION = "Free resurrection";
	public static final String EXIT_GAME = "Exit game";
	public static final String OUT_OF_MEMORY = "Out of memory.";
	public static final String DAILY_BONUS = "Get daily bonus.";
	public static final String LAST_ATTACKERS_OPENED = "Open last attackers dialog.";
	public static final String ATTACK_DIALOG_OPENED = "Open attack dialog.";
	public static final String MINI_ATTACK_DIALOG_OPENED = "Open mini attack dialog.";
	public static final String SWITCH_TARGET_IN_MINI_ATTACK_DIALOG = "Switch target in mini attack dialog.";
	public static final String MARKET_OPENED = "Open market.";
	public static final String SELL_ITEM = "Sell item.";
	public static final String DROP_ITEM = "Drop item.";
	public static final String STORE_OPENED = "Open store.";
	public static final String STORE_TAB = "Open store tab.";
	public static final String STORE_SWITCH_PAGE = "Switch page in store.";
	public static final String STORE_BUY_ITEM = "Buy item.";
	public static final String STORE_BUY_AND_USE = "Buy and use.";
	public static final String OPTIONS_SOUND_MUTE = "Set sound on/off.";
	public static final String OPTIONS_SOUND_VOLUME = "Set sound volume.";
	public static final String OPTIONS_MUSIC_MUTE = "Set music on/off.";
	public static final String OPTIONS_MUSIC_VOLUME = "Set music volume.";
	public static final String OPTIONS_TOOL_TIP = "Set tool tip on/off.";
	public static final String OPTIONS_VIBRATION = "Set vibration on/off.";
	public static final String OPTIONS_ACTION_RADIUS = "Set action radius on/off.";
	/**
	 * ERROR is the errorId that OnGoldError and AdXUtil pass to OnError.
	 */
	public static final String ERROR = "Error.";
	public static final String MEDIA_MANAGER_ERROR = "MediaManager error";
	public static final String ATTACKED = "Player attacked by elf/creature.";
	public static final String KILLED = "Player killed by an elf/creature.";
	public static final String ACHIEVEMENTS_HISTORY = "Open achievements history dialog.";
	public static final String SHOW_HOME = "Show home.";
	public static final String CHANGE_HOME = "Change home location.";
	public static final String CENTER_MAP_FROM_MINI_ATTACK = "Center map from mini-attack dialog.";
	public static final String CENTER_MAP_FROM_TELEPORT_PANEL = "Center map from teleport panel";
	public static final String SWITCH_OFFNSE_AREA = "Switch offense area.";
	public static final String SWITCH_DEFENSE_AREA = "Switch defense area.";
	public static final String WALK = "Player walk.";
	public static final String MENU_DIALOG = "Open menu dialog.";
	public static final String STORY_DIALOG = "Open story dialog.";
	public static final String OPTIONS_DIALOG = "Open options dialog.";
	public static final String HELP_DIALOG = "Open help dialog.";
	public static final String MAP_ACTION = "Perform action on map.";
	public static final String PICK_ITEM = "Pick item.";
	public static final String STOP_CLOAKING = "Stop cloaking spell.";
	public static final String REGION_STATS = "Get region stats.";
	
	/********************************************************** Event params keys **************************************************/
	
	public static final String KEY_AMOUNT = "Amount";
	/**
	 * KEY_SN_TYPE reports as plain Type. Like event names, parameter keys are matched by exact
	 * text, so reports show the string and not the constant name, and that string must stay
	 * stable.
	 */
	public static final String KEY_SN_TYPE = "Type";
	public static final String KEY_ERROR = "Error";
	public static final String KEY_FROM = "From";
	public static final String KEY_TO = "To";
	public static final String KEY_ITEM_NAME = "Item name";
	public static final String KEY_ENEMY = "Enemy";
	public static final String KEY_BONUS_DAMAGE = "Bonus damage";
	public static final String KEY_CLOAKING_TIME_REMAINING = "Cloaking remaining time";
	public static final String KEY_DEFENSE_AREA = "Defense area";
	public static final String KEY_OFFENSE_AREA = "Offense area";
	public static final String KEY_NEW_LEVEL = "New level";
	public static final String KEY_PROXIMITY = "Proximity from item";
	public static final String KEY_DURING_COMBAT = "During combat?";
	public static final String KEY_FROM_MENU_MODE = "From menu?";
	public static final String KEY_DAMAGE = "Damage";
	public static final String KEY_SUCCESS = "Success?";
	public static final String KEY_ACHIEVEMENT_NAME = "Achievement name";
	public static final String KEY_ACHIEVEMENT_TASKS = "Achievement tasks";
	public static final String KEY_CREATURE_NAME = "Creature's name";
	public static final String KEY_RACE = "Race";
	public static final String KEY_OPENED_FROM = "Opened from";
	public static final String KEY_DISTANCE_FROM_REAL_LOCATION = "Distance from real location";
	public static final String KEY_MODE = "Mode";
	public static final String KEY_ON_OFF = "On/Off";
	public static final String KEY_GENDER = "Gender";
	public static final String KEY_DISTANCE = "Distance";
	public static final String KEY_CREATURES_NUM = "Number of creatures";
	public static final String KEY_HOT_SPOTS_NUM = "Number of hot spots";
	public static final String KEY_FOUND_ITEM = "Found item?";
	public static final String KEY_VOLUME = "Volume";
	public static final String KEY_BACKPACK_STORAGE = "Backpack/Storage";
	public static final String KEY_ACTION = "Action";
	public static final String KEY_STORE_TAB = "Store tab";
	public static final String KEY_TIME = "Time";
	public static final String KEY_PERFORMED_FROM = "Action performed from";
	public static final String KEY_TARGET = "Target";
	public static final String KEY_WITH_FLING = "With fling gesture";
	public static final String KEY_IS_BLOCKED = "Is blocked?";
	
	/********************************************************** Event params value ************************************************/
	
	public static final String VALUE_ATTACK_DIALOG = "Attack dialog";
	/**
	 * Parameter values are fixed strings, so the same dialog, slot or setting always reports with
	 * the same text. As with keys, only the string reaches Flurry; for example, VALUE_DEAD_DAILOG
	 * reports as You are dead dialog.
	 */
	public static final String VALUE_MINI_ATTACK_DIALOG = "Mini-attack dialog";
	public static final String VALUE_ELF_INFO_DIALOG = "Elf info dialog";
	public static final String VALUE_GUIDE = "Guide";
	public static final String VALUE_GOLD = "Gold";
	public static final String VALUE_CREATURE_INFO_DIALOG = "Creature info dialog";
	public static final String VALUE_ITEM_INFO_DIALOG = "Item info dialog";
	public static final String VALUE_OUT_OF_RANGE_DIALOG = "Out of range dialog";
	public static final String VALUE_OUT_OF_EP_DIALOG = "Out of ep dialog";
	public static final String VALUE_FREE_RESURRECTION_DIALOG = "Free resurrection dialog";
	public static final String VALUE_ARENA_INFO = "Arena info";
	public static final String VALUE_LAST_KILLS = "Last kills";
	public static final String VALUE_CREATURE = "Creature";
	public static final String VALUE_ELF = "Elf";
	public static final String VALUE_FAQ = "FAQ";
	public static final String VALUE_LAST_ATTACKERS_DIALOG = "Last attackers dialog";
	public static final String VALUE_ACHIEVEMENT_INFO = "Achievement info dialog";
	public static final String VALUE_ACHIEVEMENTS_HISTORY = "Achievements history dialog";
	public static final String VALUE_CHAT_DIALOG = "Chat dialog";
	public static final String VALUE_WEAPON = "Weapon";
	public static final String VALUE_ARMOR = "Armor";
	public static final String VALUE_ARMS = "Arms";
	public static final String VALUE_MARKET = "Market";
	public static final String VALUE_STORE_DIALOG = "Store dialog";
	public static final String VALUE_BOTH_HANDS = "Both hands";
	public static final String VALUE_RIGHT_HAND = "Right hand";
	public static final String VALUE_LEFT_HAND = "Left hand";
	public static final String VALUE_HEAD = "Head";
	public static final String VALUE_NECK = "Neck";
	public static final String VALUE_CAPE = "Cape";
	public static final String VALUE_CHEST = "Chest";
	public static final String VALUE_LEGS = "Legs";
	public static final String VALUE_FEET = "Feet";
	public static final String VALUE_RIGHT_RING = "Right ring";
	public static final String VALUE_LEFT_RING = "Left ring";
	public static final String VALUE_RIGHT_WRIST = "Right wrist";
	public static final String VALUE_LEFT_WRIST = "Left wrist";
	public static final String VALUE_EMPTY_SLOT = "Empty slot";
	public static final String VALUE_PROFILE = "Profile";
	public static final String VALUE_BACKPACK = "Backpack";
	public static final String VALUE_STORAGE = "Storage";
	public static final String VALUE_SPELLS = "Spells";
	public static final String VALUE_OPTIONS_DIALOG = "Options Dialog";
	/**
	 * VALUE_ON and VALUE_OFF are a fixed pair of texts, On and Off; a value built from a boolean
	 * would read true or false and show as different values in reports.
	 */
	public static final String VALUE_ON = "On";
	public static final String VALUE_OFF = "Off";
	public static final String VALUE_CHANGE_HOME_DIALOG = "Change home dialog";
	public static final String VALUE_TELEPORT_PANEL = "Teleport panel";
	public static final String VALUE_ENEMY_COMPASS = "Enemy compass";
	public static final String VALUE_TOP_PANEL = "Top panel";
	public static final String VALUE_MAP = "Map";
	public static final String VALUE_MENU = "Menu";
	public static final String VALUE_DEAD_DAILOG = "You are dead dialog";
	public static final String VALUE_INVENTORY = "Inventory";
	public static final String VALUE_ATTACK = "Attack";
}
