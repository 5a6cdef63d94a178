/*
 * Holds the game's shared display constants: colors, text fragments, asset path prefixes and task
 * type names, plus static fields filled from Android resources. Init copies localized strings and
 * pixel dimensions into the non-final fields, so it must run before any code reads them; until
 * then those fields are null or zero. The Get methods pick an elf asset path or a digit code from
 * an integer gender and race. GetUserLevel predicts a level from an XP value using the Player
 * singleton. All state is static, so every caller shares one copy.
 */
package com.evdarix.tq.consts;

import android.content.res.Resources;
import android.graphics.Color;

import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.RaceType;

public class Consts 
{
	/**
	 * Colors are packed ARGB ints parsed once at class load; parseColor throws on a malformed
	 * string, which would fail class initialization.
	 */
	public static final int NEGATIVE_COLOR = Color.parseColor("#dd0a11");
	public static final int POSITIVE_COLOR = Color.parseColor("#5cc416");
	public static final int BONUS_NEGATIVE_COLOR = Color.parseColor("#DD6D11");
	/**
	 * Unlike the other colors this field is not final, so any code may reassign it and every later
	 * reader sees the new value.
	 */
	public static int STROKE_COLOR = Color.parseColor("#112b04");
	
	public static final String EMPTY_STRING = "";
	public static final String COLON = ":";
	public static final String MINUS = "-";
	
	public static final String NEW_LINE = "\n";
	/**
	 * Holds two characters, a backslash and the letter n, unlike NEW_LINE, which is a single
	 * line-feed character.
	 */
	public static final String WRONG_NEW_LINE = "\\n";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String PLUS = "+";
	public static final String XP = " XP";
	public static final String HP = " HP";
	
	public static final String M_PER_S = " M / S";
	
	public static final String EP = " EP";
	
	public static final String LEFT_BRACKET = "(";
	public static final String RIGHT_BRACKET = ")";
	
	public static final String PERCENT = " %";
	
	public static final String INVENTORY_ITEMS_IMAGES_PATH = "images/icons/items/inventory/";
	public static final String PLAYER_DIALOG_ANIM = "images/animations/dialog/player_";
	public static final String ELF_MALE_NIGHT_ICON = "images/icons/elves/elf_male_night";
	public static final String ELF_FEMALE_NIGHT_ICON = "images/icons/elves/elf_female_night";
	public static final String ELF_MALE_DAY_ICON = "images/icons/elves/elf_male_day";
	public static final String ELF_FEMALE_DAY_ICON = "images/icons/elves/elf_female_day";
	
	public static final String ELF_MALE_NIGHT_MAP_ANIM = "images/animations/map/elves/elf_male_night";
	public static final String ELF_FEMALE_NIGHT_MAP_ANIM = "images/animations/map/elves/elf_female_night";
	public static final String ELF_MALE_DAY_MAP_ANIM = "images/animations/map/elves/elf_male_day";
	public static final String ELF_FEMALE_DAY_MAP_ANIM = "images/animations/map/elves/elf_female_day";
	
	/**
	 * Dialog animation prefixes end with an underscore, while the map and icon prefixes above do
	 * not.
	 */
	public static final String ELF_MALE_NIGHT_DIALOG_ANIM = "images/animations/dialog/elves/elf_male_night_";
	public static final String ELF_FEMALE_NIGHT_DIALOG_ANIM = "images/animations/dialog/elves/elf_female_night_";
	public static final String ELF_MALE_DAY_DIALOG_ANIM = "images/animations/dialog/elves/elf_male_day_";
	public static final String ELF_FEMALE_DAY_DIALOG_ANIM = "images/animations/dialog/elves/elf_female_day_";
	
	public static final String CREATURES_ICONS_PATH = "images/icons/creatures/";
	public static final String ITEMS_ICONS_PATH = "images/icons/items/dialog/";
	public static final String CREATURES_MAP_ANIMATIONS_PATH = "images/animations/map/creatures/";
	public static final String ITEMS_MAP_ANIMATIONS_PATH = "images/animations/map/items/";
	public static final String CREATURES_DIALOG_ANIMATIONS_PATH = "images/animations/dialog/creatures/";
	public static final String ITEMS_DIALOG_ANIMATIONS_PATH = "images/animations/dialog/items/";
	/**
	 * Same string as ITEMS_ICONS_PATH, so store and dialog item images resolve to one folder.
	 */
	public static final String STORE_ITEMS_IMAGES_PATH = "images/icons/items/dialog/";
	public static final String MAP_ITEMS_IMAGES_PATH = "images/icons/items/map/";
	
	public static final String ACHVS_ICONS_PATH = "images/icons/achievements/";
	public static final String ACHVS_TASKS_ICONS_PATH = "images/icons/achievements/tasks/";
	
	/**
	 * Returned by GetElfGenderString and GetElfRaceString when the input matches no known value.
	 */
	private static final String ERROR = "-1";
	
	/**
	 * BACK_SLASH holds a forward slash, and FORWARD_SLASH holds a single backslash character;
	 * callers get the characters shown, not what the names say.
	 */
	public static final String BACK_SLASH = "/";
	public static final String FORWARD_SLASH = "\\";
	public static final String COMMA = ", ";
	public static final String SPACE = " ";
	public static final String X_STR = " X ";
	
	public static final String B = " B";
	public static final String K = " K";
	public static final String M = " M";
	
	/**
	 * Gender and race codes are digit strings, and the male and day codes equal ZERO_STR.
	 */
	private static final String GENDER_MALE_STR = "0";
	private static final String GENDER_FEMALE_STR = "1";
	
	private static final String RACE_DAY_STR = "0";
	private static final String RACE_NIGHT_STR = "1";	
	
	public static final String ZERO_STR = "0";
	
	/**
	 * Equals CREATURES_MAP_ANIMATIONS_PATH followed by "0"; the dialog variant adds "0_" to the
	 * dialog creatures path.
	 */
	public static final String X_CREATURE_MAP_ANIMATION_PATH = "images/animations/map/creatures/0";
	public static final String X_CREATURE_DIALOG_ANIMATION_PATH = "images/animations/dialog/creatures/0_";	
	
	public static final String KM = " KM";

	/**
	 * The l suffix makes these long literals, so arithmetic with other longs is not done in int.
	 */
	public static final long DEAD_CREATURE_TIME_TO_DELETION = 1800000l;
	public static final long MAX_TIME_TO_DELETION = 604800000l;
	
	/**
	 * Null until Init loads the localized timer text.
	 */
	public static String CLOAKING_TIMER = null;
	public static String TELEPORT_TIMER = null;
	
	public static final String TASK_TYPE_TELEPORT = "TELEPORT";
	public static final String TASK_TYPE_WALK = "WALK";
	public static final String TASK_TYPE_MINI_TELEPORT = "MINI_TELEPORT";
	
	/**
	 * Localized labels, all null until Init runs; reading one earlier yields null.
	 */
	public static String CREATURES = null;
	public static String USERS = null;
	public static String ITEMS = null;
	public static String PER_HOUR = null;
	public static String PER_SECOND = null;
	public static String ONE_DAY = null;
	public static String MORE_SECONDS = null;
	public static String MORE_MINUTES = null;
	public static String MORE_HOURS = null;
	public static String DAYS = null;
	public static String METERS = null;
	public static String KILOMETERS = null;
	
	public static String VERY_FAR = null;
	public static String FAR = null;
	public static String NOT_FAR = null;
	public static String CLOSE = null;
	public static String VERY_CLOSE = null;
	
	public static String LEAVING_ARENA = null;
	public static String ENTER_THE = null;
	public static String LEFT_THE = null;
	public static String ARENA = null;
	
	/**
	 * Pixel sizes and text sizes, all zero until Init runs, so layout built before then gets
	 * zero-sized padding and text.
	 */
	public static int REGION_STATS_TEXT_HEIGHT_OFFSET = 0;
	public static int REGION_STATS_TEXT_HEIGHT_PADDING = 0;
	public static int REGION_STATS_TEXT_WIDTH_PADDING = 0;
	public static int BUBBLE_HEIGHT_PADDING = 0;
	public static int BUBBLE_WIDTH_PADDING = 0;
	public static int PROGRESS_ANIMATION_HEIGHT = 0;
	public static int PROGRESS_ANIMATION_WIDTH = 0;
	public static int PROGRESS_ANIMATION_BACKGROUND_WIDTH = 0;
	public static int PROGRESS_ANIMATION_BACKGROUND_HEIGHT = 0;
	public static int PROGRESS_ANIMATION_MARGIN = 0;
	public static int BUBBLE_MARGIN = 0;
	public static float PROGRESS_ANIMATION_TEXT_SIZE = 0;
	public static float MAP_POP_UP_TEXT_SIZE = 0;
	public static float ATTACK_DIALOG_POP_UP_TEXT_SIZE = 0;
	public static float DISTANCE_FROM_PLAYER_TEXT_SIZE = 0;	
	public static float REGION_STATS_TEXT_SIZE = 0;	
	
	public static String ITEM_PICKED_BY_TEXT = null;
	
	public static float TEXT_OBJECT_TEXT_SIZE = 0;
	
	/**
	 * Requires a valid Resources instance. A missing resource ID makes the getter throw, leaving
	 * the fields read before it set and the rest at their defaults. Calling it again overwrites
	 * every field with values for the current configuration.
	 */
	public static void Init(Resources res)
	{
		CREATURES = res.getString(R.string.creatures);
		USERS = res.getString(R.string.users);
		ITEMS = res.getString(R.string.items);
		// The unit word is prefixed with " / ", so PER_HOUR reads as a rate suffix to append after
		// a number.
		PER_HOUR = " / " + res.getString(R.string.hour);
		PER_SECOND = " / " + res.getString(R.string.second);
		// getDimension keeps the fractional float pixel value, while getDimensionPixelOffset
		// truncates it to an int.
		REGION_STATS_TEXT_SIZE = res.getDimension(R.dimen.region_stats_text_size);
		REGION_STATS_TEXT_WIDTH_PADDING = res.getDimensionPixelOffset(R.dimen.region_stats_text_width_padding);
		REGION_STATS_TEXT_HEIGHT_PADDING = res.getDimensionPixelOffset(R.dimen.region_stats_text_height_padding);
		REGION_STATS_TEXT_HEIGHT_OFFSET = res.getDimensionPixelOffset(R.dimen.region_stats_text_height_offset);
		PROGRESS_ANIMATION_WIDTH = res.getDimensionPixelOffset(R.dimen.progress_animation_width);
		PROGRESS_ANIMATION_HEIGHT = res.getDimensionPixelOffset(R.dimen.progress_animation_height);
		PROGRESS_ANIMATION_BACKGROUND_WIDTH = res.getDimensionPixelOffset(R.dimen.progress_animation_backgrgound_width);
		PROGRESS_ANIMATION_BACKGROUND_HEIGHT = res.getDimensionPixelOffset(R.dimen.progress_animation_background_height);
		PROGRESS_ANIMATION_MARGIN = res.getDimensionPixelOffset(R.dimen.progress_animation_margin);
		// getDimensionPixelSize rounds instead of truncating and gives at least one pixel for a
		// nonzero dimension.
		BUBBLE_HEIGHT_PADDING = res.getDimensionPixelSize(R.dimen.bubble_height_padding);
		BUBBLE_WIDTH_PADDING = res.getDimensionPixelSize(R.dimen.bubble_width_padding);
		BUBBLE_MARGIN = res.getDimensionPixelOffset(R.dimen.bubble_margin);
		// The integer pixel offset is stored in a float field, so this text size carries no
		// fraction.
		PROGRESS_ANIMATION_TEXT_SIZE = res.getDimensionPixelOffset(R.dimen.progress_animation_text_size);
		ONE_DAY = res.getString(R.string.one_day);
		DAYS = res.getString(R.string.days);
		MORE_SECONDS = res.getString(R.string.more_seconds);
		MORE_MINUTES = res.getString(R.string.more_minutes);
		MORE_HOURS = res.getString(R.string.more_hours);
		MAP_POP_UP_TEXT_SIZE = res.getDimension(R.dimen.map_pop_up_text_size);
		ATTACK_DIALOG_POP_UP_TEXT_SIZE = res.getDimension(R.dimen.attack_dialog_pop_up_text_size);
		DISTANCE_FROM_PLAYER_TEXT_SIZE = res.getDimension(R.dimen.distance_from_player_text_size);
		METERS = res.getString(R.string.meters);
		KILOMETERS = res.getString(R.string.kilometers);
		TELEPORT_TIMER = res.getString(R.string.teleport_timer);
		CLOAKING_TIMER = res.getString(R.string.cloaking_timer);
		// This size is read from the home icon text dimension.
		TEXT_OBJECT_TEXT_SIZE = res.getDimension(R.dimen.home_icon_text_size);
		ITEM_PICKED_BY_TEXT = res.getString(R.string.item_picked_by);
		VERY_FAR = res.getString(R.string.very_far);
		FAR = res.getString(R.string.far);
		NOT_FAR = res.getString(R.string.not_far);
		CLOSE = res.getString(R.string.close);
		VERY_CLOSE = res.getString(R.string.very_close);
		LEAVING_ARENA = res.getString(R.string.leaving_arena);
		ENTER_THE = res.getString(R.string.entered);
		LEFT_THE = res.getString(R.string.left);
		ARENA = res.getString(R.string.arena);
	}
	
	/**
	 * Only an exact MALE match takes the male branch, and only an exact DAY match takes the day
	 * branch. For example, a female night elf gets ELF_FEMALE_NIGHT_MAP_ANIM, and an unknown
	 * gender or race also falls to female or night.
	 */
	public static final String GetElfMapAnimString(int gender, int race)
	{		
		if (gender == Gender.GenderEnum.MALE)
		{
			if (race == RaceType.RaceTypeEnum.DAY)
			
				return ELF_MALE_DAY_MAP_ANIM;
			else
				return ELF_MALE_NIGHT_MAP_ANIM;
		}
		else
		{
			if (race == RaceType.RaceTypeEnum.DAY)
				return ELF_FEMALE_DAY_MAP_ANIM;
			else
				return ELF_FEMALE_NIGHT_MAP_ANIM;
		}
	}

	/**
	 * Same selection as GetElfMapAnimString, returning the underscore-terminated dialog prefixes.
	 */
	public static final String GetElfDialogAnimString(int gender, int race)
	{		
		if (gender == Gender.GenderEnum.MALE)
		{
			if (race == RaceType.RaceTypeEnum.DAY)
				return ELF_MALE_DAY_DIALOG_ANIM;
			else
				return ELF_MALE_NIGHT_DIALOG_ANIM;
		}
		else
		{
			if (race == RaceType.RaceTypeEnum.DAY)
				return ELF_FEMALE_DAY_DIALOG_ANIM;
			else
				return ELF_FEMALE_NIGHT_DIALOG_ANIM;
		}
	}

	/**
	 * Same selection as GetElfMapAnimString, returning the icon paths.
	 */
	public static final String GetElfIconString(int gender, int race)
	{		
		if (gender == Gender.GenderEnum.MALE)
		{
			if (race == RaceType.RaceTypeEnum.DAY)
			
				return ELF_MALE_DAY_ICON;
			else
				return ELF_MALE_NIGHT_ICON;
		}
		else
		{
			if (race == RaceType.RaceTypeEnum.DAY)
				return ELF_FEMALE_DAY_ICON;
			else
				return ELF_FEMALE_NIGHT_ICON;
		}
	}
	
	/**
	 * Unlike the path methods, female must match explicitly: MALE gives "0", FEMALE gives "1", and
	 * any other value gives "-1".
	 */
	public static final String GetElfGenderString(int gender)
	{
		if (gender == Gender.GenderEnum.MALE)
			return GENDER_MALE_STR;
		else if (gender == Gender.GenderEnum.FEMALE)
			return GENDER_FEMALE_STR;
		else return ERROR;			
	}
	
	/**
	 * DAY gives "0", NIGHT gives "1", and any other value gives "-1".
	 */
	public static final String GetElfRaceString(int raceType)
	{ 
		if (raceType == RaceType.RaceTypeEnum.DAY)
			return RACE_DAY_STR;
		else if (raceType == RaceType.RaceTypeEnum.NIGHT)
			return RACE_NIGHT_STR;
		else return ERROR;			
	}
	
	/**
	 * Returns the player's current level, or that level plus one when xp reaches the next
	 * threshold. It never adds more than one: with level 4 and a next threshold of 1000, xp 999
	 * gives 4 and xp 5000 gives 5. An xp below the current level's range still returns the current
	 * level.
	 */
	public final static int GetUserLevel(int xp)
	{
		Player player = Player.GetInstance();
		
		int nLevel = player.GetLevel();
		
		int nextLevelXp = player.GetNextLevelXp();
		
		// Inclusive comparison, so xp exactly equal to the threshold already counts as the next
		// level.
		if (xp >= nextLevelXp)
			nLevel ++;
		
		return nLevel;
	}
}
