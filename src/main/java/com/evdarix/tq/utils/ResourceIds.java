package com.evdarix.tq.utils;

import com.evdarix.tq.R;

/**
 * The ResourceIds class consists statically methods for mapping string resources from and to by their ids.
 *
 */
public class ResourceIds 
{
	/**
	 * Returns The resource string item slot id according to it's string id value.
	 * @param value The item slot string id value
	 * @return retValue The resource string item slot id
	 */
	public static int GetItemSlotStringId(int value)
	{
		// Codes 1-17 map to slot item labels. Any other code falls back to the empty slot, the
		// same as code 1.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.empty_slot_item; break;   
			case 2: retValue = R.string.chest_item; break;     
			case 3: retValue = R.string.feet_item; break;      
			case 4: retValue = R.string.legs_item; break;         
			case 5: retValue = R.string.cape_item; break;      
			case 6: retValue = R.string.neck_item; break;         
			case 7: retValue = R.string.head_item; break; 		
			case 8: retValue = R.string.arms_item; break; 		
			case 9: retValue = R.string.left_wrist_item; break; 		
			case 10: retValue = R.string.left_ring_item; break; 			 				
			case 11: retValue = R.string.left_hand_item; break;      	   
			case 12: retValue = R.string.right_hand_item; break;      	   
			case 13: retValue = R.string.both_hands_item; break;      	   
			case 14: retValue = R.string.right_wrist_item; break;      	   
			case 15: retValue = R.string.right_ring_item; break;
			case 16: retValue = R.string.offline_storage_item; break;
			case 17: retValue = R.string.online_storage_item; break;   
			default: retValue = R.string.empty_slot_item; break;
		}
		return retValue;
	}

	/**
	 * Returns The name of the item slot by mapping the string id value.
	 * @param value The item slot string id value
	 * @return retValue The resource string item slot id
	 */
	public static int GetItemSlotId(int value)
	{
		// Uses the same codes as GetItemSlotStringId, so both tables must change together when a
		// slot is added or renumbered.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.empty_slot; break;   
			case 2: retValue = R.string.chest; break;     
			case 3: retValue = R.string.feet; break;      
			case 4: retValue = R.string.legs; break;         
			case 5: retValue = R.string.cape; break;      
			case 6: retValue = R.string.neck; break;         
			case 7: retValue = R.string.head; break; 		
			case 8: retValue = R.string.arms; break; 		
			case 9: retValue = R.string.left_wrist; break; 		
			case 10: retValue = R.string.left_ring; break; 			 				
			case 11: retValue = R.string.left_hand; break;      	   
			case 12: retValue = R.string.right_hand; break;      	   
			case 13: retValue = R.string.both_hands; break;      	   
			case 14: retValue = R.string.right_wrist; break;      	   
			case 15: retValue = R.string.right_ring; break;
			case 16: retValue = R.string.offline_storage; break;
			case 17: retValue = R.string.online_storage; break;   
			default: retValue = R.string.empty_slot; break;
		}
		return retValue;
	}

	/**
	 * Returns The gender type string resource id values according to the given param value
	 * @param value The given gender to map
	 * @return retValue The gender type value string id
	 */
	public static int GetGenderStringId(int value)
	{
		// Codes 1 and 2 map to a gender. Every other value, including 0, maps to all_genders.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.male; break;   
			case 2: retValue = R.string.female; break;    
			default: retValue = R.string.all_genders; break;
		}
		return retValue;
	}

	/**
	 * Returns The race type string resource id values according to the given param value
	 * @param value The given race to map
	 * @return retValue The race type value string id
	 */
	public static int GetRaceStringId(int value)
	{
		// Codes 1 and 2 map to the day and night strings. Every other value maps to all_races.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.day; break;   
			case 2: retValue = R.string.night; break;    
			default: retValue = R.string.all_races; break;
		}
		return retValue;
	}

	/**
	 * Returns The weapon type string resource id values according to the given param value
	 * @param value The given weapon type to map
	 * @return The weapon type value string id
	 */
	public static int GetWeaponType(int value)
	{
		// Unknown weapon types map to empty_string rather than to a fallback type.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.type_melee; break;   
			case 2: retValue = R.string.type_range; break; 
			case 3: retValue = R.string.type_thrown; break;
			default: retValue = R.string.empty_string; break;
		}
		return retValue;
	}

	/**
	 * Returns The armor type string resource id values according to the given param value
	 * @param value The given armor to map
	 * @return The armor type value string id
	 */
	public static int GetArmorType(int value)
	{
		// Unknown armor types map to empty_string. Codes 1-9 must match the armor type numbering
		// used by callers.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.type_helmet; break;   
			case 2: retValue = R.string.type_cuirass;break; 
			case 3: retValue = R.string.type_gauntlets; break;
			case 4: retValue = R.string.type_greave; break;
			case 5: retValue = R.string.type_boots; break;
			case 6: retValue = R.string.type_shield; break;
			case 7: retValue = R.string.type_cape; break;
			case 8: retValue = R.string.type_defense_ring; break;
			case 9: retValue = R.string.type_defense_bracelet; break;
			default: retValue = R.string.empty_string; break;
		}
		return retValue;

	}

	/**
	 * Returns The spell type string resource id values according to the given param value
	 * @param value The given spell to map
	 * @return The spell type value string id
	 */
	public static int GetSpellType(int value)
	{
		// Unknown spell types map to empty_string.
		int retValue;
		switch(value)
		{
			case 1: retValue = R.string.type_attack; break;   
			case 2: retValue = R.string.type_defense;break; 
			case 3: retValue = R.string.type_clocking; break;
			case 4: retValue = R.string.type_healing; break;
			case 5: retValue = R.string.type_energy_refill; break;
			case 6: retValue = R.string.type_resuscitaion; break;
			case 7: retValue = R.string.type_teleportation; break;
			default: retValue = R.string.empty_string; break;
		}
		return retValue;
	}      
}
