/* Part of the stand-in for the game server (see GameServer.java; the real server is not part of
 * this project): the catalogue of items, creatures and arenas, the state kept for players and
 * map objects, and builders of the protocol objects that the answers carry. */
package standin;

import com.evdarix.tq.protocol.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class World {
	static final Random RND = new Random();
	static final int GOLD = 1, STORAGE = 16, ONLINE_STORAGE = 17, STORAGE_WIDTH = 5;
	static final int SCAN_RANGE = 1000, DIG_RANGE = 300, ATTACK_RANGE = 250, HOME_RANGE = 500, RESURRECT_WAIT = 60;
	static final int HEALING_FACTOR = 10, ENERGY_FACTOR = 60;

	/** A player: the account of a client, or one of the elves the server places near players. */
	static final class Account {
		int id, snType, gender = 1, race = 1, level = 1, xp, gold = 100, gems = 5, hp = 20, maxHp = 20, ep = 100, maxEp = 100;
		int bearing = 9, defense = 2, storageHeight = 4, arenaId = -1, lastAchv = -1;
		String snUserId = "", password = "", name, email = "", bonusDay = "";
		double homeLat, homeLon, lat, lon, tpLat, tpLon;
		long session = -1, deathTime, invisibleUntil, teleportedUntil, nonce, regenTime = System.currentTimeMillis();
		boolean canChangeHome = true;
		GameServer.Conn conn;
		final List<Owned> items = new ArrayList<Owned>();
		final Map<Integer, AchvInfo> achvs = new TreeMap<Integer, AchvInfo>();
		/** Each elf killed in an arena: the arena's id and the time. */
		final List<long[]> wins = new ArrayList<long[]>();
	}

	/** An item a player owns: catalogue id, slot (ItemSlot value) and place in the storage grid. */
	static final class Owned {
		long id;
		int itemId, slot, x, y;
	}

	/** A creature (kind = creature id) or an item (kind = item id) on the map; buried items show only as hot spots. */
	static final class Thing {
		long id;
		int kind, hp, amount, defense;
		double lat, lon, hotLat, hotLon;
		boolean buried;
	}

	// id, type (1 item, 2 armour, 3 weapon, 4 spell), allowed slot, width, height, gold price, gems price,
	// minimum level, then armour: min, max, type (0: the protocol has none for the slot) / weapon: min damage, max damage, attack interval /
	// spell: spell type, op value, energy cost; last the range.
	static final int[][] ITEMS = {
		{1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0},
		{10, 2, 2, 1, 2, 50, 0, 1, 1, 3, 2, 0},
		{11, 2, 7, 1, 1, 30, 0, 1, 0, 2, 1, 0},
		{12, 2, 11, 1, 2, 35, 0, 1, 1, 2, 6, 0},
		{13, 2, 3, 1, 1, 25, 0, 1, 0, 1, 5, 0},
		{14, 2, 4, 1, 2, 40, 0, 1, 1, 2, 4, 0},
		{15, 2, 5, 1, 2, 45, 0, 1, 0, 2, 7, 0},
		{16, 2, 6, 1, 1, 60, 0, 2, 0, 1, 0, 0},
		{20, 3, 12, 1, 2, 40, 0, 1, 2, 5, 3, 250},
		{21, 3, 13, 2, 2, 0, 5, 2, 4, 9, 4, 250},
		{30, 4, 1, 1, 1, 15, 0, 1, 4, 15, 0, 0},
		{31, 4, 1, 1, 1, 10, 0, 1, 5, 80, 0, 0},
		{32, 4, 1, 1, 1, 75, 0, 1, 3, 10, 5, 0},
		{33, 4, 1, 1, 1, 20, 0, 1, 6, 30, 0, 500},
		{34, 4, 1, 1, 1, 50, 0, 1, 7, 20, 5, 10000}};
	static final String[] ITEM_NAMES = {"Gold", "Bronze Cuirass", "Leather Helmet", "Wooden Shield", "Leather Boots",
		"Leather Leggings", "Woollen Cape", "Copper Amulet", "Short Sword",
		"Battle Axe", "Minor Healing Potion", "Minor Energy Potion", "Minor Cloaking", "Minor Resurrection", "Minor Teleportation"};

	// id, level, max hp, ep, xp, min damage, max damage, attack range, sense range, speed, fear, healing, aggression
	static final int[][] CREATURES = {
		{1, 1, 20, 5, 10, 1, 3, 30, 100, 5, 10, 1, 50},
		{2, 2, 35, 8, 20, 2, 5, 30, 150, 8, 20, 1, 70},
		{3, 4, 80, 15, 50, 4, 9, 40, 150, 3, 5, 2, 80}};
	static final String[] CREATURE_NAMES = {"Goblin", "Wolf", "Troll"};
	static final String[] CREATURE_NAMES_DE = {"Kobold", "Wolf", "Troll"};

	// id, min lat, min lon, max lat, max lon, min level, max level, max users
	static final double[][] ARENAS = {
		{1, 27.975818, 86.912876, 27.993818, 86.933296, 1, 100, 50},
		{2, 51.497, -0.175, 51.507, -0.155, 2, 100, 20},
		{3, 51.178, -1.828, 51.180, -1.825, 1, 100, 2}};
	static final String[] ARENA_NAMES = {"Mount Everest", "Hyde Park", "Stonehenge"};

	static int[] ItemRow(int itemId) {
		for (int[] row : ITEMS) if (row[0] == itemId) return row;
		return null;
	}

	static String ItemName(int itemId) {
		for (int i = 0; i < ITEMS.length; i++) if (ITEMS[i][0] == itemId) return ITEM_NAMES[i];
		return "";
	}

	static int[] CreatureRow(int creatureId) {
		return CREATURES[creatureId - 1];
	}

	/** Metres between two points (equirectangular; the distances here are short). */
	static double Distance(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return 6371000 * Math.sqrt(x * x + y * y);
	}

	/** A point at a random bearing, minMeters..maxMeters away; returns {lat, lon}. */
	static double[] Around(double lat, double lon, double minMeters, double maxMeters) {
		double d = minMeters + RND.nextDouble() * (maxMeters - minMeters), a = RND.nextDouble() * 2 * Math.PI;
		return new double[] {lat + d * Math.cos(a) / 111320, lon + d * Math.sin(a) / (111320 * Math.cos(Math.toRadians(lat)))};
	}

	static boolean InBox(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
		return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2);
	}

	static int Seconds(long until) {
		return (int) Math.max(0, (until - System.currentTimeMillis()) / 1000);
	}

	static int NextLevelXp(int level) {
		return 100 * level * level;
	}

	static Gender GenderOf(int gender) {
		return Gender.newBuilder().setGender(gender).build();
	}

	static RaceType RaceOf(int race) {
		return RaceType.newBuilder().setRaceType(race).build();
	}

	static ItemSlot SlotOf(int slot, int x, int y) {
		return ItemSlot.newBuilder().setItemSlot(slot).setSlotX(x).setSlotY(y).build();
	}

	static SpellInfo SpellOf(int[] row) {
		return SpellInfo.newBuilder().setSpellType(SpellType.newBuilder().setType(row[8]).build()).setOpValue(row[9])
				.setEnergyCost(row[10]).setDuration(0).setMaximumLevel(100).build();
	}

	static Item ItemOf(int itemId) {
		int[] r = ItemRow(itemId);
		Item.Builder b = Item.newBuilder().setId(r[0]).setName(ItemName(r[0])).setDesc(ItemName(r[0])).setGoldValue(r[5] / 2)
				.setGemsValue(r[6] / 2).setRaceType(RaceOf(3)).setGender(GenderOf(3)).setMinimumLevel(r[7]).setWidth(r[3])
				.setHeight(r[4]).setWeight(r[3] * r[4] * 10).setItemType(ItemType.newBuilder().setItemType(r[1]).build())
				.setItemAllowedSlot(SlotOf(r[2], 0, 0)).setRange(r[11]);
		if (r[1] == 2) {
			b.setArmorInfo(ArmorInfo.newBuilder().setMinArmor(r[8]).setMaxArmor(r[9]).setArmorType(r[10]).build());
		} else if (r[1] == 3) {
			b.setWeaponInfo(WeaponInfo.newBuilder().setMinDamage(r[8]).setMaxDamage(r[9]).setBonusDamage(0).setAttackInterval(r[10])
					.setWeaponHandsType(r[2] == 13 ? 2 : 1).setWeaponType(1).setWeaponClass(0).build());
		} else if (r[1] == 4) {
			b.setSpellInfo(SpellOf(r));
		}
		return b.build();
	}

	static UserItem UserItemOf(Owned o) {
		int[] r = ItemRow(o.itemId);
		UserItem.Builder b = UserItem.newBuilder().setUserItemId(o.id).setItemId(o.itemId).setItemWidth(r[3]).setItemHeight(r[4])
				.setItemSlot(SlotOf(o.slot, o.x, o.y)).setAllowedItemSlot(SlotOf(r[2], 0, 0)).setRaceType(RaceOf(3))
				.setGender(GenderOf(3)).setMinimumLevel(r[7]).setItemType(ItemType.newBuilder().setItemType(r[1]).build())
				.setRange(r[11]).setName(ItemName(o.itemId));
		if (r[1] == 4) b.setSpellInfo(SpellOf(r));
		return b.build();
	}

	static WorldItem WorldItemOf(Thing t) {
		return WorldItem.newBuilder().setWorldItemId(t.id).setItemId(t.kind).setName(ItemName(t.kind)).setLatitude(t.lat)
				.setLongitude(t.lon).setAmount(t.amount).setSecondsToDeletion(86400).build();
	}

	static WorldCreature CreatureOf(Thing t) {
		int[] r = CreatureRow(t.kind);
		return WorldCreature.newBuilder().setWorldCreatureId(t.id).setCreatureId(t.kind).setName(CREATURE_NAMES[t.kind - 1])
				.setLevel(r[1]).setMaxHp(r[2]).setSpeed(r[10]).setLatitude(t.lat).setLongitude(t.lon).setHp(t.hp)
				.setCreatureState(WorldCreatureState.newBuilder().setState(1).build())
				.setBearing(Bearing.newBuilder().setBearing(5).build()).setSecondsToDeletion(86400).build();
	}

	static Creature SpeciesOf(int creatureId) {
		int[] r = CreatureRow(creatureId);
		return Creature.newBuilder().setId(r[0]).setName(CREATURE_NAMES[r[0] - 1]).setLevel(r[1]).setMaxHp(r[2]).setEp(r[3])
				.setXp(r[4]).setMinDamage(r[5]).setMaxDamage(r[6]).setAttackRange(r[7]).setSenseRange(r[8]).setSpeed(r[9])
				.setFearFactor(r[10]).setHealingFactor(r[11]).setAggression(r[12]).build();
	}

	static User UserOf(Account a) {
		User.Builder b = User.newBuilder().setUserId(a.id).setUserName(a.name).setLatitude(a.lat).setLongitude(a.lon)
				.setRaceType(RaceOf(a.race)).setGender(GenderOf(a.gender)).setLevel(a.level).setEp(a.ep).setMaxEp(a.maxEp)
				.setHp(a.hp).setMaxHp(a.maxHp).setBearing(Bearing.newBuilder().setBearing(a.bearing).build())
				.setInvisibleUntil(Seconds(a.invisibleUntil));
		for (Owned o : a.items) if (o.slot != STORAGE && o.slot != ONLINE_STORAGE) b.addElementItemsIds(o.itemId);
		if (a.teleportedUntil > System.currentTimeMillis()) {
			b.setTeleportationLatitude(a.tpLat).setTeleportationLongitude(a.tpLon).setTeleportedUntil(Seconds(a.teleportedUntil));
		}
		return b.build();
	}

	static Arena ArenaOf(int index) {
		double[] r = ARENAS[index];
		return Arena.newBuilder().setArenaId((int) r[0]).setName(ARENA_NAMES[index]).setDesc(ARENA_NAMES[index]).setMinLat(r[1])
				.setMinLon(r[2]).setMaxLat(r[3]).setMaxLon(r[4]).build();
	}
}
