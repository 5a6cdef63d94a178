/* Part of the stand-in for the game server (see GameServer.java; the real server is not part of
 * this project): the world state and the answers to the map, combat, spell, inventory and store
 * requests, each computed from the request and that state. */
package standin;

import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;
import static standin.World.*;

import com.evdarix.tq.protocol.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

abstract class Handlers {
	final List<Account> m_accounts = new ArrayList<Account>();
	final List<Thing> m_creatures = new ArrayList<Thing>();
	final List<Thing> m_items = new ArrayList<Thing>();
	long m_nextId = 1;

	abstract void Send(GameServer.Conn c, int id, AbstractOutputWriter msg);

	/** Sends to every connected player but a. */
	void Others(Account a, int id, AbstractOutputWriter msg) {
		for (Account o : m_accounts) if (o != a && o.conn != null) Send(o.conn, id, msg);
	}

	Account Player(int id) {
		return (id > 0 && id <= m_accounts.size()) ? m_accounts.get(id - 1) : null;
	}

	static Thing Find(List<Thing> list, long id) {
		for (Thing t : list) if (t.id == id) return t;
		return null;
	}

	static Owned Own(Account a, long userItemId) {
		for (Owned o : a.items) if (o.id == userItemId) return o;
		return null;
	}

	static boolean Visible(Account a, Account me) {
		return a != me && (a.conn != null || a.snType == 0);
	}

	Thing Place(List<Thing> list, int kind, double[] at) {
		Thing t = new Thing();
		t.id = m_nextId++;
		t.kind = kind;
		t.lat = at[0];
		t.lon = at[1];
		list.add(t);
		return t;
	}

	/** Keeps a few creatures, gold, buried items and an elf within a kilometre of the point. */
	void Populate(double lat, double lon) {
		int creatures = 0, gold = 0, buried = 0, elves = 0;
		for (Thing t : m_creatures) creatures += Distance(lat, lon, t.lat, t.lon) < 1000 ? 1 : 0;
		for (Thing t : m_items) {
			if (Distance(lat, lon, t.lat, t.lon) < 1000) {
				gold += t.buried ? 0 : 1;
				buried += t.buried ? 1 : 0;
			}
		}
		for (Account a : m_accounts) elves += a.snType == 0 && Distance(lat, lon, a.lat, a.lon) < 1000 ? 1 : 0;
		for (; creatures < 3; creatures++) {
			Thing t = Place(m_creatures, 1 + RND.nextInt(CREATURES.length), Around(lat, lon, 100, 400));
			t.hp = CreatureRow(t.kind)[2];
			t.defense = 1 + RND.nextInt(3);
		}
		for (; gold < 2; gold++) Place(m_items, GOLD, Around(lat, lon, 50, 250)).amount = 5 + RND.nextInt(20);
		for (; buried < 3; buried++) {
			Thing t = Place(m_items, ITEMS[RND.nextInt(ITEMS.length)][0], Around(lat, lon, 100, 600));
			t.buried = true;
			t.amount = t.kind == GOLD ? 20 + RND.nextInt(30) : 1;
			double[] hot = Around(t.lat, t.lon, 0, 100);
			t.hotLat = hot[0];
			t.hotLon = hot[1];
		}
		for (; elves < 1; elves++) {
			Account a = new Account();
			a.id = m_accounts.size() + 1;
			a.name = "Elf" + a.id;
			a.gender = 1 + RND.nextInt(2);
			a.race = 1 + RND.nextInt(2);
			double[] at = Around(lat, lon, 100, 300);
			a.lat = a.homeLat = at[0];
			a.lon = a.homeLon = at[1];
			m_accounts.add(a);
		}
	}

	void OutOfRange(GameServer.Conn c, Account me, int opType) {
		Send(c, OP_OUT_OF_RANGE, OpOutOfRangeResponse.newBuilder().setOpType(opType).setCurrentUserLatitude(me.lat)
				.setCurrentUserLongitude(me.lon).setError("Out of range.").build());
	}

	void Hurt(Account a, int damage) {
		a.hp = Math.max(0, a.hp - damage);
		if (a.hp == 0 && damage > 0) a.deathTime = System.currentTimeMillis();
	}

	/** Adds XP and raises the level (told to everyone) while it reaches the next threshold. */
	void AddXp(Account a, int xp) {
		a.xp += xp;
		while (a.xp >= NextLevelXp(a.level)) {
			a.level++;
			a.hp = a.maxHp += 5;
			a.ep = a.maxEp += 10;
			UserLeveledUp up = UserLeveledUp.newBuilder().setUserId(a.id).setNewLevel(a.level).setMaxHp(a.maxHp).setMaxEp(a.maxEp)
					.setScanRange(SCAN_RANGE).setDigRange(DIG_RANGE).setHealingFactor(HEALING_FACTOR).setEnergyFactor(ENERGY_FACTOR)
					.setNextLevelXp(NextLevelXp(a.level)).setStorageWidth(STORAGE_WIDTH).setStorageHeight(a.storageHeight)
					.setOnlineStorageWidth(STORAGE_WIDTH).setOnlineStorageHeight(4).setXp(a.xp).setEpCostScan(1).setEpCostDig(1)
					.setEpCostMiniTeleport(Math.min(10, 2 * a.level)).setSecondsAfterDeathForResurrect(RESURRECT_WAIT).build();
			Send(a.conn, USER_LEVELED_UP, up);
			Others(a, USER_LEVELED_UP, up);
		}
	}

	/** Puts a new item of the catalogue in the first free place of the backpack, or returns null. */
	Owned Give(Account a, int itemId) {
		int[] r = ItemRow(itemId);
		for (int y = 0; y + r[4] <= a.storageHeight; y++) {
			for (int x = 0; x + r[3] <= STORAGE_WIDTH; x++) {
				boolean free = true;
				for (Owned o : a.items) {
					int[] s = ItemRow(o.itemId);
					free &= o.slot != STORAGE || x >= o.x + s[3] || o.x >= x + r[3] || y >= o.y + s[4] || o.y >= y + r[4];
				}
				if (free) {
					Owned o = new Owned();
					o.id = m_nextId++;
					o.itemId = itemId;
					o.slot = STORAGE;
					o.x = x;
					o.y = y;
					a.items.add(o);
					return o;
				}
			}
		}
		return null;
	}

	static ResponseAttackTarget Target(int target) {
		return ResponseAttackTarget.newBuilder().setTarget(target).build();
	}

	/** {min damage, max damage, attack interval} of the weapon with this user item id, or of bare hands. */
	static int[] Weapon(Account a, long userItemId) {
		Owned o = Own(a, userItemId);
		int[] r = o == null ? null : ItemRow(o.itemId);
		return r != null && r[1] == 3 ? new int[] {r[8], r[9], r[10]} : new int[] {1, 2, 3};
	}

	void RegisterViewport(GameServer.Conn c, byte[] d) throws IOException {
		RegisterViewportRequest r = RegisterViewportRequest.parseFrom(d);
		double[] box = {r.getLatTopLeft(), r.getLonTopLeft(), r.getLatBottomRight(), r.getLonBottomRight()};
		RegisterViewportResponse.Builder b = RegisterViewportResponse.newBuilder();
		for (Account a : m_accounts) {
			if (Visible(a, c.acc) && InBox(a.lat, a.lon, box[0], box[1], box[2], box[3])) b.addElementUsers(UserOf(a));
		}
		for (Thing t : m_creatures) if (InBox(t.lat, t.lon, box[0], box[1], box[2], box[3])) b.addElementCreatures(CreatureOf(t));
		for (Thing t : m_items) {
			if (!t.buried && InBox(t.lat, t.lon, box[0], box[1], box[2], box[3])) b.addElementItems(WorldItemOf(t));
		}
		for (int i = 0; i < ARENAS.length; i++) {
			double[] a = ARENAS[i];
			if (a[1] <= Math.max(box[0], box[2]) && a[3] >= Math.min(box[0], box[2]) && a[2] <= Math.max(box[1], box[3])
					&& a[4] >= Math.min(box[1], box[3])) {
				b.addElementArenas(ArenaOf(i));
			}
		}
		Send(c, REGISTER_VIEWPORT_RESPONSE, b.build());
	}

	void UpdateLocation(GameServer.Conn c, byte[] d) throws IOException {
		UpdateLocationRequest r = UpdateLocationRequest.parseFrom(d);
		c.acc.lat = r.getLatitude();
		c.acc.lon = r.getLongitude();
		c.acc.bearing = r.getBearing();
		c.acc.teleportedUntil = 0;
		Populate(c.acc.lat, c.acc.lon);
		Others(c.acc, UPDATE_USER_LOCATION, UpdateUserLocation.newBuilder().setUser(UserOf(c.acc)).build());
	}

	/** Counts of players, creatures and items in each of 3 x 3 cells of the box. */
	void RegionStats(GameServer.Conn c, byte[] d) throws IOException {
		GetRegionStatsRequest r = GetRegionStatsRequest.parseFrom(d);
		double lat0 = Math.min(r.getLatTopLeft(), r.getLatBottomRight()), lon0 = Math.min(r.getLonTopLeft(), r.getLonBottomRight());
		double h = Math.abs(r.getLatTopLeft() - r.getLatBottomRight()) / 3, w = Math.abs(r.getLonTopLeft() - r.getLonBottomRight()) / 3;
		int[][] counts = new int[9][3];
		for (Account a : m_accounts) Count(counts, 0, a.lat, a.lon, lat0, lon0, h, w, Visible(a, c.acc));
		for (Thing t : m_creatures) Count(counts, 1, t.lat, t.lon, lat0, lon0, h, w, true);
		for (Thing t : m_items) Count(counts, 2, t.lat, t.lon, lat0, lon0, h, w, !t.buried);
		GetRegionStatsResponse.Builder b = GetRegionStatsResponse.newBuilder();
		for (int i = 0; i < 9; i++) {
			if (counts[i][0] + counts[i][1] + counts[i][2] > 0) {
				b.addElementStats(RegionStats.newBuilder().setLatitude(lat0 + (i / 3 + 0.5) * h).setLongitude(lon0 + (i % 3 + 0.5) * w)
						.setUsersCount(counts[i][0]).setCreaturesCount(counts[i][1]).setItemsCount(counts[i][2]).build());
			}
		}
		Send(c, GET_REGION_STATS_RESPONSE, b.build());
	}

	private static void Count(int[][] counts, int kind, double lat, double lon, double lat0, double lon0, double h, double w, boolean counted) {
		int row = (int) Math.floor((lat - lat0) / h), col = (int) Math.floor((lon - lon0) / w);
		if (counted && row >= 0 && row < 3 && col >= 0 && col < 3) counts[row * 3 + col][kind]++;
	}

	void Scan(GameServer.Conn c, byte[] d) throws IOException {
		ScanRequest r = ScanRequest.parseFrom(d);
		Account me = c.acc;
		double[] box = {r.getLatTopLeft(), r.getLonTopLeft(), r.getLatBottomRight(), r.getLonBottomRight()};
		double lat = (box[0] + box[2]) / 2, lon = (box[1] + box[3]) / 2;
		if (Distance(me.lat, me.lon, lat, lon) > SCAN_RANGE + 50) {
			OutOfRange(c, me, 11);
			return;
		}
		me.ep = Math.max(0, me.ep - 1);
		ScanCreaturesResponse.Builder creatures = ScanCreaturesResponse.newBuilder().setLatitude(lat).setLongitude(lon);
		for (Thing t : m_creatures) {
			if (InBox(t.lat, t.lon, box[0], box[1], box[2], box[3])) creatures.addElementCreatures(CreatureOf(t));
		}
		ScanItemsResponse.Builder items = ScanItemsResponse.newBuilder().setLatitude(lat).setLongitude(lon);
		for (Thing t : m_items) {
			if (t.buried && InBox(t.lat, t.lon, box[0], box[1], box[2], box[3])) {
				items.addElementHotSpots(HotSpot.newBuilder().setWorldItemId(t.id).setLatitude(t.hotLat).setLongitude(t.hotLon)
						.setRadius(0.125).setSecondsToDeletion(3600).build());
			}
		}
		Send(c, SCAN_RESPONSE, ScanResponse.newBuilder().setScanCreaturesResponse(creatures.build())
				.setScanItemsResponse(items.build()).setLatitude(lat).setLongitude(lon).build());
	}

	/** Finds the nearest buried item if it lies within 30 m of the spot, else tells how far it is. */
	void Dig(GameServer.Conn c, byte[] d) throws IOException {
		DigRequest r = DigRequest.parseFrom(d);
		Account me = c.acc;
		if (Distance(me.lat, me.lon, r.getLatitude(), r.getLongitude()) > DIG_RANGE + 50) {
			OutOfRange(c, me, 3);
			return;
		}
		DigResponse.Builder b = DigResponse.newBuilder().setLatitude(r.getLatitude()).setLongitude(r.getLongitude());
		if (me.ep < 1 || me.hp <= 0) {
			Send(c, DIG_RESPONSE, b.setError("not enough ep").build());
			return;
		}
		me.ep--;
		Thing nearest = null;
		double distance = 10000;
		for (Thing t : m_items) {
			double m = Distance(t.lat, t.lon, r.getLatitude(), r.getLongitude());
			if (t.buried && m < distance) {
				nearest = t;
				distance = m;
			}
		}
		if (nearest != null && distance <= 30) {
			nearest.buried = false;
			b.addElementItems(WorldItemOf(nearest));
			AddXp(me, 1);
		} else {
			b.setDistanceToItem((int) distance);
		}
		Send(c, DIG_RESPONSE, b.build());
		Others(me, DIG_RESPONSE, b.setDiggerId(me.id).build());
	}

	void PickItem(GameServer.Conn c, byte[] d) throws IOException {
		PickItemRequest r = PickItemRequest.parseFrom(d);
		Account me = c.acc;
		Thing t = Find(m_items, r.getWorldItemId());
		PickItemResponse.Builder b = PickItemResponse.newBuilder().setWorldItemId(r.getWorldItemId());
		if (t == null || t.buried) {
			b.setError("Item doesn't exist.");
		} else if (Distance(me.lat, me.lon, t.lat, t.lon) > DIG_RANGE + 50) {
			OutOfRange(c, me, 4);
			return;
		} else if (t.kind == GOLD) {
			me.gold += t.amount;
			b.setGoldAmount(t.amount);
		} else {
			Owned o = Give(me, t.kind);
			if (o == null) {
				b.setError("No free slot found in storage.");
			} else {
				b.setUserItem(UserItemOf(o));
			}
		}
		if (!b.build().hasError()) {
			m_items.remove(t);
			Others(me, ITEM_PICKED_RESPONSE, ItemPickedResponse.newBuilder().setItem(WorldItemOf(t)).setPickerId(me.id).build());
		}
		Send(c, PICK_ITEM_RESPONSE, b.build());
	}

	void ItemInfo(GameServer.Conn c, byte[] d) throws IOException {
		int itemId = GetItemInfoRequest.parseFrom(d).getItemId();
		if (ItemRow(itemId) != null) {
			Send(c, GET_ITEM_INFO_RESPONSE, GetItemInfoResponse.newBuilder().setItem(ItemOf(itemId)).build());
		}
	}

	void CreatureInfo(GameServer.Conn c, byte[] d) throws IOException {
		Thing t = Find(m_creatures, GetWorldCreatureInfoRequest.parseFrom(d).getWorldCreatureId());
		if (t != null) {
			Send(c, GET_WORLD_CREATURE_INFO_RESPONSE, GetWorldCreatureInfoResponse.newBuilder().setWorldCreatureId(t.id)
					.setCreature(SpeciesOf(t.kind)).setHp(t.hp).setLatitude(t.lat).setLongitude(t.lon).build());
		}
	}

	/** The player's hit (damage drawn from the weapon, halved when blocked) and, while the creature lives, its answer. */
	void AttackCreature(GameServer.Conn c, byte[] d) throws IOException {
		AttackCreatureRequest r = AttackCreatureRequest.parseFrom(d);
		Account me = c.acc;
		Thing t = Find(m_creatures, r.getWorldCreatureId());
		if (t != null && Distance(me.lat, me.lon, t.lat, t.lon) > ATTACK_RANGE + 50) {
			OutOfRange(c, me, 6);
			return;
		}
		if (r.hasDefenseTarget()) me.defense = r.getDefenseTarget().getTarget();
		int[] w = Weapon(me, r.getUserWeaponId());
		int target = r.getAttackTarget().getTarget(), damage = 0;
		boolean blocked = t != null && target == t.defense;
		if (t != null && t.hp > 0 && me.hp > 0) {
			damage = (w[0] + RND.nextInt(w[1] - w[0] + 1)) / (blocked ? 2 : 1);
			t.hp = Math.max(0, t.hp - damage);
		}
		AttackCreatureResponse.Builder b = AttackCreatureResponse.newBuilder().setWorldCreatureId(r.getWorldCreatureId())
				.setAttackerId(me.id).setDamage(damage).setRemainHp(t == null ? 0 : t.hp).setIsAttackBlocked(blocked)
				.setAttackTarget(Target(target)).setCooldownInterval(w[2]).setAttackerLatitude(me.lat).setAttackerLongitude(me.lon);
		if (t != null) {
			b.setAttackeeLatitude(t.lat).setAttackeeLongitude(t.lon).setDefenseTarget(Target(t.defense));
			if (t.hp == 0 && damage > 0) {
				int[] cr = CreatureRow(t.kind);
				m_creatures.remove(t);
				me.ep = Math.min(me.maxEp, me.ep + cr[3]);
				Thing loot = Place(m_items, GOLD, new double[] {t.lat, t.lon});
				loot.amount = 10 * cr[1];
				b.setEp(cr[3]).setXp(cr[4]).addElementWorldItems(WorldItemOf(loot));
			}
		}
		AttackCreatureResponse response = b.build();
		Send(c, ATTACK_CREATURE_RESPONSE, response);
		Others(me, ATTACK_CREATURE_RESPONSE, response);
		if (response.hasXp()) AddXp(me, response.getXp());
		if (t != null && t.hp > 0 && me.hp > 0) {
			int[] cr = CreatureRow(t.kind);
			int aim = 1 + RND.nextInt(3), hit = (cr[5] + RND.nextInt(cr[6] - cr[5] + 1)) / (aim == me.defense ? 2 : 1);
			Hurt(me, hit);
			Send(c, WORLD_CREATURE_ATTACK, WorldCreatureAttack.newBuilder().setWorldCreatureId(t.id).setLatitude(t.lat)
					.setLongitude(t.lon).setAttackeeId(me.id).setDamage(hit).setRemainHp(me.hp).setIsAttackBlocked(aim == me.defense)
					.setAttackTarget(Target(aim)).setAttackeeLatitude(me.lat).setAttackeeLongitude(me.lon).setCreatureId(t.kind)
					.setName(CREATURE_NAMES[t.kind - 1]).setDefenseTarget(Target(t.defense)).build());
		}
	}

	void AttackUser(GameServer.Conn c, byte[] d) throws IOException {
		AttackUserRequest r = AttackUserRequest.parseFrom(d);
		Account me = c.acc, e = Player(r.getAttackeeId());
		if (e != null && Distance(me.lat, me.lon, e.lat, e.lon) > ATTACK_RANGE + 50) {
			OutOfRange(c, me, 5);
			return;
		}
		if (r.hasDefenseTarget()) me.defense = r.getDefenseTarget().getTarget();
		int[] w = Weapon(me, r.getUserWeaponId());
		int target = r.getAttackTarget().getTarget(), damage = 0;
		boolean blocked = e != null && target == e.defense;
		if (e != null && e.hp > 0 && me.hp > 0) {
			damage = (w[0] + RND.nextInt(w[1] - w[0] + 1)) / (blocked ? 2 : 1);
			Hurt(e, damage);
		}
		AttackUserResponse.Builder b = AttackUserResponse.newBuilder().setAttackeeId(r.getAttackeeId()).setAttackerId(me.id)
				.setLatitude(me.lat).setLongitude(me.lon).setDamage(damage).setRemainHp(e == null ? 0 : e.hp)
				.setIsAttackBlocked(blocked).setAttackTarget(Target(target)).setCooldownInterval(w[2]).setAttackerUserName(me.name)
				.setAttackerRaceType(RaceOf(me.race)).setAttackerGender(GenderOf(me.gender));
		if (e != null) {
			b.setAttackeeLatitude(e.lat).setAttackeeLongitude(e.lon).setDefenseTarget(Target(e.defense));
			if (e.hp == 0 && damage > 0) {
				b.setXp(20 * e.level);
				if (me.arenaId != -1) me.wins.add(new long[] {me.arenaId, System.currentTimeMillis()});
			}
		}
		AttackUserResponse response = b.build();
		Send(c, ATTACK_USER_RESPONSE, response);
		Others(me, ATTACK_USER_RESPONSE, response);
		if (response.hasXp()) AddXp(me, response.getXp());
	}

	/** Applies a spell of the catalogue row to the player; the answer carries an error when it can't. */
	UseSpellResponse.Builder Spell(Account me, int[] row, long userItemId, double lat, double lon) {
		long now = System.currentTimeMillis();
		int type = row[8], op = row[9];
		UseSpellResponse.Builder b = UseSpellResponse.newBuilder().setUserItemId(userItemId).setItemId(row[0])
				.setSpellType(SpellType.newBuilder().setType(type).build());
		if (type == 6) {
			if (me.hp > 0 || now - me.deathTime < op * 1000L) {
				return b.setError(me.hp > 0 ? "User is alive." : "Resurrect before time");
			}
			me.hp = me.maxHp;
			return b.setNewHp(me.hp);
		}
		if (me.hp <= 0 || me.ep < row[10]) return b.setError("User is dead or does not have enough EP");
		if (type == 7 && Distance(me.lat, me.lon, lat, lon) >= row[11]) return b.setError("Out of range.");
		me.ep -= row[10];
		b.setEnergyCost(row[10]);
		if (type == 4) {
			me.hp = Math.min(me.maxHp, me.hp + op);
			b.setNewHp(me.hp);
		} else if (type == 5) {
			me.ep = Math.min(me.maxEp, me.ep + op);
			b.setNewEp(me.ep + row[10]);
		} else if (type == 3) {
			me.invisibleUntil = now + op * 60000L;
			b.setOpUntil(op * 60);
		} else if (type == 7) {
			Teleport(me, lat, lon, op * 60);
			b.setOpUntil(op * 60).setTargetLatitude(lat).setTargetLongitude(lon).setUserInfo(UserOf(me));
		}
		return b;
	}

	static void Teleport(Account me, double lat, double lon, int seconds) {
		if (me.teleportedUntil <= System.currentTimeMillis()) {
			me.tpLat = me.lat;
			me.tpLon = me.lon;
		}
		me.lat = lat;
		me.lon = lon;
		me.teleportedUntil = System.currentTimeMillis() + seconds * 1000L;
	}

	void UseSpell(GameServer.Conn c, byte[] d) throws IOException {
		UseSpellRequest r = UseSpellRequest.parseFrom(d);
		Account me = c.acc;
		Owned o = Own(me, r.getUserItemId());
		int[] row = o == null ? null : ItemRow(o.itemId);
		UseSpellResponse.Builder b;
		if (row == null || row[1] != 4) {
			b = UseSpellResponse.newBuilder().setUserItemId(r.getUserItemId()).setItemId(o == null ? 0 : o.itemId)
					.setSpellType(SpellType.newBuilder().setType(r.getSpellType()).build()).setError("Item doesn't exist.");
		} else {
			b = Spell(me, row, o.id, r.getTargetLatitude(), r.getTargetLongitude());
		}
		UseSpellResponse response = b.build();
		Send(c, USE_SPELL_RESPONSE, response);
		if (!response.hasError()) {
			me.items.remove(o);
			Populate(me.lat, me.lon);
			Others(me, USE_SPELL_RESPONSE, b.setUserId(me.id).setUserInfo(UserOf(me)).build());
		}
	}

	void MiniTeleport(GameServer.Conn c, byte[] d) throws IOException {
		MiniTeleportationRequest r = MiniTeleportationRequest.parseFrom(d);
		Account me = c.acc;
		int cost = Math.min(10, 2 * me.level);
		if (me.hp <= 0 || me.ep < cost || Distance(me.lat, me.lon, r.getTargetLatitude(), r.getTargetLongitude()) > 550) {
			OutOfRange(c, me, 9);
			return;
		}
		me.ep -= cost;
		Teleport(me, r.getTargetLatitude(), r.getTargetLongitude(), 1200);
		Populate(me.lat, me.lon);
		Send(c, USE_SPELL_RESPONSE, UseSpellResponse.newBuilder().setUserItemId(0).setItemId(0)
				.setSpellType(SpellType.newBuilder().setType(7).build()).setOpUntil(1200).setTargetLatitude(me.lat)
				.setTargetLongitude(me.lon).setUserInfo(UserOf(me)).build());
	}

	void StopInvisibility(GameServer.Conn c, byte[] d) throws IOException {
		StopInvisibilityRequest.parseFrom(d);
		c.acc.invisibleUntil = 0;
		StopInvisibilityResponse response = StopInvisibilityResponse.newBuilder().setUserId(c.acc.id).build();
		Send(c, STOP_INVISIBILITY_RESPONSE, response);
		Others(c.acc, STOP_INVISIBILITY_RESPONSE, response);
	}

	void Storage(GameServer.Conn c, byte[] d) throws IOException {
		GetUserStorageRequest.parseFrom(d);
		GetUserStorageResponse.Builder b = GetUserStorageResponse.newBuilder().setStorageWidth(STORAGE_WIDTH)
				.setStorageHeight(c.acc.storageHeight).setOnlineStorageWidth(STORAGE_WIDTH).setOnlineStorageHeight(4);
		for (Owned o : c.acc.items) b.addElementItems(UserItemOf(o));
		Send(c, GET_USER_STORAGE_RESPONSE, b.build());
	}

	void UpdateStorage(GameServer.Conn c, byte[] d) throws IOException {
		UpdateStorageRequest r = UpdateStorageRequest.parseFrom(d);
		for (Object s : r.getItems()) {
			if (Own(c.acc, ((SetItemSlot) s).getUserItemId()) == null) {
				Send(c, UPDATE_STORAGE_RESPONSE, UpdateStorageResponse.newBuilder().setSuccess(false).setError("Item doesn't exist.").build());
				return;
			}
		}
		for (Object s : r.getItems()) {
			SetItemSlot slot = (SetItemSlot) s;
			Owned o = Own(c.acc, slot.getUserItemId());
			o.slot = slot.getNewSlotId();
			o.x = slot.hasNewSlotX() ? slot.getNewSlotX() : 0;
			o.y = slot.hasNewSlotY() ? slot.getNewSlotY() : 0;
		}
		Send(c, UPDATE_STORAGE_RESPONSE, UpdateStorageResponse.newBuilder().setSuccess(true).build());
	}

	void StoreItems(GameServer.Conn c, byte[] d) throws IOException {
		GetStoreItemsRequest r = GetStoreItemsRequest.parseFrom(d);
		GetStoreItemsResponse.Builder b = GetStoreItemsResponse.newBuilder()
				.setItemsType(ItemType.newBuilder().setItemType(r.getItemsType()).build());
		int count = 0, first = (r.getPageNumber() - 1) * r.getItemsPerPage();
		for (int[] row : ITEMS) {
			if (row[1] == r.getItemsType() && row[5] + row[6] > 0) {
				if (count >= first && count < first + r.getItemsPerPage()) {
					b.addElementItems(StoreItem.newBuilder().setItem(ItemOf(row[0])).setGoldPrice(row[5]).setGemsPrice(row[6]).build());
				}
				count++;
			}
		}
		Send(c, GET_STORE_ITEMS_RESPONSE, b.setItemsCount(count).build());
	}

	void BuyItem(GameServer.Conn c, byte[] d) throws IOException {
		BuyItemRequest r = BuyItemRequest.parseFrom(d);
		Account me = c.acc;
		int[] row = ItemRow(r.getItemId());
		BuyItemResponse.Builder b = BuyItemResponse.newBuilder();
		Owned o;
		if (row == null || row[5] + row[6] == 0) {
			b.setError("Item doesn't exist.");
		} else if (me.gold < row[5] || me.gems < row[6]) {
			b.setError("Not enough gold or gems.");
		} else if ((o = Give(me, row[0])) == null) {
			b.setError("No free slot found in storage.");
		} else {
			me.gold -= row[5];
			me.gems -= row[6];
			b.setUserItem(UserItemOf(o));
		}
		Send(c, BUY_ITEM_RESPONSE, b.build());
	}

	void BuyAndUseSpell(GameServer.Conn c, byte[] d) throws IOException {
		BuyAndUseSpellRequest r = BuyAndUseSpellRequest.parseFrom(d);
		Account me = c.acc;
		int[] row = ItemRow(r.getItemId());
		UseSpellResponse.Builder b;
		if (row == null || row[1] != 4 || me.gold < row[5] || me.gems < row[6]) {
			b = UseSpellResponse.newBuilder().setUserItemId(0).setItemId(r.getItemId())
					.setSpellType(SpellType.newBuilder().setType(row == null ? r.getSpellType() : row[8]).build())
					.setError("Not enough gold or gems.");
		} else {
			b = Spell(me, row, 0, r.getTargetLatitude(), r.getTargetLongitude());
		}
		UseSpellResponse response = b.build();
		if (!response.hasError()) {
			me.gold -= row[5];
			me.gems -= row[6];
		}
		Send(c, USE_SPELL_RESPONSE, response);
	}

	void SellItem(GameServer.Conn c, byte[] d) throws IOException {
		SellItemRequest r = SellItemRequest.parseFrom(d);
		Account me = c.acc;
		Owned o = Own(me, r.getUserItemId());
		if (o != null && Distance(me.lat, me.lon, me.homeLat, me.homeLon) > HOME_RANGE + 50) {
			OutOfRange(c, me, 8);
			return;
		}
		int[] row = o == null ? new int[12] : ItemRow(o.itemId);
		if (o != null) {
			me.items.remove(o);
			me.gold += row[5] / 2;
			me.gems += row[6] / 2;
		}
		Send(c, SELL_ITEM_RESPONSE, SellItemResponse.newBuilder().setUserItemId(r.getUserItemId()).setItemId(row[0])
				.setSuccess(o != null).setGold(row[5] / 2).setGems(row[6] / 2).build());
	}

	void DropItem(GameServer.Conn c, byte[] d) throws IOException {
		DropItemRequest r = DropItemRequest.parseFrom(d);
		Account me = c.acc;
		Owned o = Own(me, r.getUserItemId());
		DropItemResponse.Builder b = DropItemResponse.newBuilder().setSuccess(o != null).setUserId(me.id).setUserItemId(r.getUserItemId());
		if (o != null) {
			me.items.remove(o);
			Thing t = Place(m_items, o.itemId, new double[] {r.getLatitude(), r.getLongitude()});
			t.amount = 1;
			b.setWorldItem(WorldItemOf(t));
		}
		DropItemResponse response = b.build();
		Send(c, DROP_ITEM_RESPONSE, response);
		if (o != null) Others(me, DROP_ITEM_RESPONSE, response);
	}
}
