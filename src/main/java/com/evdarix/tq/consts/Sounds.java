/*
 * Maps game events and creature types to raw audio resource IDs. Fixed events are constants, and
 * the six creature methods each switch a creature id from 1 to 16 to that creature's clip for one
 * event. Each method uses one suffix number: attack 1, block 2, getting hit 3, death 4, angry 5
 * and start attack 6. The elf constants follow the same 1 to 4 numbering. Any id outside 1 to 16
 * falls back to the goblin clip, so unknown creatures still play a sound.
 */
package com.evdarix.tq.consts;

import com.evdarix.tq.R;

public class Sounds 
{	
	/**
	 * Values are generated resource IDs, not playback handles; a player or sound pool must load
	 * them before use.
	 */
	public static final int GOLD_SOUND = R.raw.gold;
	public static final int ITEM_DROPPED = R.raw.item_dropped;
	public static final int BUTTON = R.raw.button;
	public static final int ERROR_MESSAGE = R.raw.error;
	public static final int MESSAGE = R.raw.message;
	public static final int WEAPON_SOUND = R.raw.weapon;
	public static final int ARMOR_SOUND = R.raw.armor; 
	public static final int LEATHER_SOUND = R.raw.leather;
	public static final int RING_SOUND = R.raw.ring; 
	public static final int MAGIC_SOUND = R.raw.magic;
	public static final int ITEM_FOUND = R.raw.itemfound;
	public static final int ITEM_PICKED = R.raw.item_picked;
	public static final int LEVEL_UP = R.raw.level_up;
	public static final int MUSIC = R.raw.music;
	public static final int SCAN = R.raw.scan;
	/**
	 * Elf suffixes follow the creature methods: 1 attack, 2 block, 3 hit, 4 dying.
	 */
	public static final int ELF_FEMALE_HIT = R.raw.elffemale3;
	public static final int ELF_FEMALE_BLOCK = R.raw.elffemale2;
	public static final int ELF_FEMALE_DYING = R.raw.elffemale4;
	public static final int ELF_FEMALE_ATTACK = R.raw.elffemale1;
	public static final int ELF_MALE_HIT = R.raw.elf3;
	public static final int ELF_MALE_BLOCK = R.raw.elf2;
	public static final int ELF_MALE_DYING = R.raw.elf4;
	public static final int ELF_MALE_ATTACK = R.raw.elf1;
	/**
	 * CHANGE_HOME and TELEPORT name the same resource, so both events play the same clip.
	 */
	public static final int CHANGE_HOME = R.raw.teleport;
	public static final int INVISIBILITY = R.raw.invisibility;
	public static final int TELEPORT = R.raw.teleport;	
	/**
	 * ALERT_DIALOG and QUICK_ACTION also share one resource.
	 */
	public static final int ALERT_DIALOG = R.raw.quick_action;
	public static final int QUICK_ACTION = R.raw.quick_action;
	public static final int CHECK_BOX_BUTTON = R.raw.buttoncheckbox;
	public static final int DIG = R.raw.dig;
	public static final int BLOCK = R.raw.block;
	public static final int CRITICAL_HIT = R.raw.critical_hit;
	public static final int COMBAT_MUSIC = R.raw.battle;
	public static final int USE_SPELL = R.raw.use_spell;
	public static final int HOT_SPOT = R.raw.hot_spot;
	public static final int BEEP = R.raw.beep;
	public static final int ACHIEVEMENT_ACCOMPLISHED = R.raw.achivement_accomplished;
	public static final int HIT = R.raw.hit;
	public static final int WIN = R.raw.win;	
	public static final int DAILY_BONUS_SOUND = R.raw.daily_bonus;	
	public static final int SPELL_SOUND = R.raw.spell_sound;
	public static final int BRACELET_SOUND = R.raw.bracelet;
	public static final int DEATH = R.raw.death;
	
	/**
	 * Attack clips use suffix 1. For example, id 2 gives troll1, and id 0 or 17 gives goblin1.
	 */
	public static final int GetCreatureAttackSound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin1;
			case 2: return R.raw.troll1;
			case 3: return R.raw.dwarf1;
			case 4: return R.raw.ogre1;
			case 5: return R.raw.kobold1;
			case 6: return R.raw.imp1;
			case 7: return R.raw.hobgoblin1;
			case 8: return R.raw.brownie1;
			case 9: return R.raw.spider1;
			case 10: return R.raw.wartroll1;
			case 11: return R.raw.wardwarf1;
			case 12: return R.raw.ghoul1;
			case 13: return R.raw.babycyclops1;
			case 14: return R.raw.leprechaun1;
			case 15: return R.raw.ghost1;
			case 16: return R.raw.gnome1;
			default: return R.raw.goblin1;
		}
	}
	
	/**
	 * Block clips use suffix 2, with goblin2 for any id outside 1 to 16.
	 */
	public static final int GetCreatureBlockSound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin2;
			case 2: return R.raw.troll2;
			case 3: return R.raw.dwarf2;
			case 4: return R.raw.ogre2;
			case 5: return R.raw.kobold2;
			case 6: return R.raw.imp2;
			case 7: return R.raw.hobgoblin2;
			case 8: return R.raw.brownie2;
			case 9: return R.raw.spider2;
			case 10: return R.raw.wartroll2;
			case 11: return R.raw.wardwarf2;
			case 12: return R.raw.ghoul2;
			case 13: return R.raw.babycyclops2;
			case 14: return R.raw.leprechaun2;
			case 15: return R.raw.ghost2;
			case 16: return R.raw.gnome2;
			default: return R.raw.goblin2;
		}
	}
	
	/**
	 * Getting-hit clips use suffix 3. For example, id 9 gives spider3.
	 */
	public static final int GetCreatureGettingHitSound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin3;
			case 2: return R.raw.troll3;
			case 3: return R.raw.dwarf3;
			case 4: return R.raw.ogre3;
			case 5: return R.raw.kobold3;
			case 6: return R.raw.imp3;
			case 7: return R.raw.hobgoblin3;
			case 8: return R.raw.brownie3;
			case 9: return R.raw.spider3;
			case 10: return R.raw.wartroll3;
			case 11: return R.raw.wardwarf3;
			case 12: return R.raw.ghoul3;
			case 13: return R.raw.babycyclops3;
			case 14: return R.raw.leprechaun3;
			case 15: return R.raw.ghost3;
			case 16: return R.raw.gnome3;
			default: return R.raw.goblin3;
		}
	}
	
	/**
	 * Death clips use suffix 4, with goblin4 as the fallback.
	 */
	public static final int GetCreatureDeathSound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin4;
			case 2: return R.raw.troll4;
			case 3: return R.raw.dwarf4;
			case 4: return R.raw.ogre4;
			case 5: return R.raw.kobold4;
			case 6: return R.raw.imp4;
			case 7: return R.raw.hobgoblin4;
			case 8: return R.raw.brownie4;
			case 9: return R.raw.spider4;
			case 10: return R.raw.wartroll4;
			case 11: return R.raw.wardwarf4;
			case 12: return R.raw.ghoul4;
			case 13: return R.raw.babycyclops4;
			case 14: return R.raw.leprechaun4;
			case 15: return R.raw.ghost4;
			case 16: return R.raw.gnome4;
			default: return R.raw.goblin4;
		}
	}
	
	/**
	 * Angry clips use suffix 5, with goblin5 as the fallback.
	 */
	public static final int GetCreatureAngrySound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin5;
			case 2: return R.raw.troll5;
			case 3: return R.raw.dwarf5;
			case 4: return R.raw.ogre5;
			case 5: return R.raw.kobold5;
			case 6: return R.raw.imp5;
			case 7: return R.raw.hobgoblin5;
			case 8: return R.raw.brownie5;
			case 9: return R.raw.spider5;
			case 10: return R.raw.wartroll5;
			case 11: return R.raw.wardwarf5;
			case 12: return R.raw.ghoul5;
			case 13: return R.raw.babycyclops5;
			case 14: return R.raw.leprechaun5;
			case 15: return R.raw.ghost5;
			case 16: return R.raw.gnome5;
			default: return R.raw.goblin5;
		}
	}
	
	/**
	 * Start-attack clips use suffix 6. For example, id 16 gives gnome6, and negative ids give
	 * goblin6.
	 */
	public static final int GetCreatureStartAttackSound(int id)
	{
		switch(id)
		{
			case 1: return R.raw.goblin6;
			case 2: return R.raw.troll6;
			case 3: return R.raw.dwarf6;
			case 4: return R.raw.ogre6;
			case 5: return R.raw.kobold6;
			case 6: return R.raw.imp6;
			case 7: return R.raw.hobgoblin6;
			case 8: return R.raw.brownie6;
			case 9: return R.raw.spider6;
			case 10: return R.raw.wartroll6;
			case 11: return R.raw.wardwarf6;
			case 12: return R.raw.ghoul6;
			case 13: return R.raw.babycyclops6;
			case 14: return R.raw.leprechaun6;
			case 15: return R.raw.ghost6;
			case 16: return R.raw.gnome6;
			default: return R.raw.goblin6;
		}
	}
	
}
