/*
 * Holds one immutable user-info response as a protocol-buffer message, with a name, four required
 * nested messages (gender, raceType, defenseTarget, bearing), positions, counters, ranges, costs
 * and an optional nested defaultArena, together with its Builder and its wire encoding and
 * decoding. Values are gathered in a Builder, either by callers through chained setters or by
 * populateBuilderWithField while parseFields walks an InputReader. build() copies them into final
 * fields after checking that all twenty-five required fields were set. Optional fields carry a
 * has-flag that gates toString, computeSize and writeFields, while itemsIds is a repeated list of
 * Integers. computeSize must agree byte for byte with writeFields, because each nested message is
 * written as a length prefix taken from its computeSize followed by its own fields.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class GetUserInfoResponse extends AbstractOutputWriter {

	// field numbers

	private static final int fieldNumberUserName = 1;

	/**
	 * Wire tag numbers, one per field, running 1 through 43 with no gaps. The parse switch, the
	 * size sums and the writes all use these constants, so a number changed here changes the
	 * encoding in every direction and must still match whatever peer produces or reads these
	 * bytes.
	 */
	private static final int fieldNumberGender = 2;

	private static final int fieldNumberRaceType = 3;

	private static final int fieldNumberHome_latitude = 4;

	private static final int fieldNumberHome_longitude = 5;

	private static final int fieldNumberLatitude = 6;

	private static final int fieldNumberLongitude = 7;

	private static final int fieldNumberLevel = 8;

	private static final int fieldNumberGold = 9;

	private static final int fieldNumberGems = 10;

	private static final int fieldNumberIsAlive = 11;

	private static final int fieldNumberEp = 12;

	private static final int fieldNumberMaxEp = 13;

	private static final int fieldNumberHp = 14;

	private static final int fieldNumberMaxHp = 15;

	private static final int fieldNumberXp = 16;

	private static final int fieldNumberCanChangeHome = 17;

	private static final int fieldNumberDefenseTarget = 18;

	private static final int fieldNumberBearing = 19;

	private static final int fieldNumberCooldownInterval = 20;

	private static final int fieldNumberInvisibleUntil = 21;

	private static final int fieldNumberTeleportationLatitude = 22;

	private static final int fieldNumberTeleportationLongitude = 23;

	private static final int fieldNumberTeleportedUntil = 24;

	private static final int fieldNumberItemsIds = 25;

	private static final int fieldNumberAttackRange = 26;

	private static final int fieldNumberSecondsFromDeathTime = 27;

	private static final int fieldNumberLastFinishedAchievementId = 28;

	private static final int fieldNumberScanRange = 29;

	private static final int fieldNumberDigRange = 30;

	private static final int fieldNumberHealingFactor = 31;

	private static final int fieldNumberEnergyFactor = 32;

	private static final int fieldNumberNextLevelXp = 33;

	private static final int fieldNumberPrevLevelXp = 34;

	private static final int fieldNumberHasDailyBonus = 35;

	private static final int fieldNumberEpCostScan = 36;

	private static final int fieldNumberEpCostDig = 37;

	private static final int fieldNumberEpCostMiniTeleport = 38;

	private static final int fieldNumberSecondsAfterDeathForResurrect = 39;

	private static final int fieldNumberHomeRange = 40;

	private static final int fieldNumberArenaId = 41;

	private static final int fieldNumberClientVersion = 42;

	private static final int fieldNumberDefaultArena = 43;

	// storage for the values in this message

	private final String userName;

	/**
	 * Nested-message values. gender, raceType, defenseTarget and bearing are required, so after
	 * build() they hold whatever object the setter received, and computeSize and writeFields call
	 * methods on them with no null check.
	 */
	private final Gender gender;

	private final RaceType raceType;

	private final double home_latitude;

	private final double home_longitude;

	private final double latitude;

	private final double longitude;

	private final int level;

	private final int gold;

	private final int gems;

	private final boolean isAlive;

	private final int ep;

	private final int maxEp;

	private final int hp;

	private final int maxHp;

	private final int xp;

	private final boolean canChangeHome;

	private final ResponseAttackTarget defenseTarget;

	private final Bearing bearing;

	private final int cooldownInterval;

	/**
	 * Each optional scalar is stored with a has-flag copied from the builder. When the flag is
	 * false the value is the Java default (0, 0L, 0.0 or false), and it is left out of toString,
	 * computeSize and writeFields.
	 */
	private final boolean hasCooldownInterval;

	private final long invisibleUntil;

	private final boolean hasInvisibleUntil;

	private final double teleportationLatitude;

	private final boolean hasTeleportationLatitude;

	private final double teleportationLongitude;

	private final boolean hasTeleportationLongitude;

	private final long teleportedUntil;

	private final boolean hasTeleportedUntil;

	/**
	 * Repeated field with no has-flag. It holds Integer elements and is passed to computeListSize
	 * and writeList every time, so an empty Vector contributes whatever those produce for no
	 * elements.
	 */
	private final Vector itemsIds;

	private final int attackRange;

	private final boolean hasAttackRange;

	private final int secondsFromDeathTime;

	private final boolean hasSecondsFromDeathTime;

	private final int lastFinishedAchievementId;

	private final boolean hasLastFinishedAchievementId;

	private final int scanRange;

	private final int digRange;

	private final int healingFactor;

	private final int energyFactor;

	private final int nextLevelXp;

	private final int prevLevelXp;

	private final boolean hasDailyBonus;

	/**
	 * hasDailyBonus above is the optional boolean value itself. This field records whether that
	 * value was set, which is why the name carries a doubled prefix.
	 */
	private final boolean hasHasDailyBonus;

	private final int epCostScan;

	private final boolean hasEpCostScan;

	private final int epCostDig;

	private final boolean hasEpCostDig;

	private final int epCostMiniTeleport;

	private final boolean hasEpCostMiniTeleport;

	private final int secondsAfterDeathForResurrect;

	private final boolean hasSecondsAfterDeathForResurrect;

	private final int homeRange;

	private final boolean hasHomeRange;

	private final int arenaId;

	private final boolean hasArenaId;

	private final int clientVersion;

	private final boolean hasClientVersion;

	/**
	 * Optional nested message that stays null when hasDefaultArena is false. Its size is added in
	 * computeNestedMessageSize rather than computeSize.
	 */
	private final ArenaInfo defaultArena;

	private final boolean hasDefaultArena;

	// used in parseFields

	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	// builder for this message

	public static Builder newBuilder() {
		// Each call returns a fresh Builder with all flags false and an empty itemsIds Vector.
		// This is the only way to obtain one, since the Builder constructor is private.
		return new Builder();
	}

	// constructor used by builder

	private GetUserInfoResponse(Builder builder) {

		// check if all required fields are set

		if (!builder.hasUserName || !builder.hasGender || !builder.hasRaceType || !builder.hasHome_latitude || !builder.hasHome_longitude || !builder.hasLatitude || !builder.hasLongitude || !builder.hasLevel || !builder.hasGold || !builder.hasGems || !builder.hasIsAlive || !builder.hasEp || !builder.hasMaxEp || !builder.hasHp || !builder.hasMaxHp || !builder.hasXp || !builder.hasCanChangeHome || !builder.hasDefenseTarget || !builder.hasBearing || !builder.hasScanRange || !builder.hasDigRange || !builder.hasHealingFactor || !builder.hasEnergyFactor || !builder.hasNextLevelXp || !builder.hasPrevLevelXp) {

			// Any missing required field aborts construction. The text lists every required flag,
			// for example userName:true gender:false, so the caller can see which ones were never
			// set. Optional fields and itemsIds are not checked here.
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userName:" + builder.hasUserName + " gender:" + builder.hasGender + " raceType:" + builder.hasRaceType + " home_latitude:" + builder.hasHome_latitude + " home_longitude:" + builder.hasHome_longitude + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " level:" + builder.hasLevel + " gold:" + builder.hasGold + " gems:" + builder.hasGems + " isAlive:" + builder.hasIsAlive + " ep:" + builder.hasEp + " maxEp:" + builder.hasMaxEp + " hp:" + builder.hasHp + " maxHp:" + builder.hasMaxHp + " xp:" + builder.hasXp + " canChangeHome:" + builder.hasCanChangeHome + " defenseTarget:" + builder.hasDefenseTarget + " bearing:" + builder.hasBearing + " scanRange:" + builder.hasScanRange + " digRange:" + builder.hasDigRange + " healingFactor:" + builder.hasHealingFactor + " energyFactor:" + builder.hasEnergyFactor + " nextLevelXp:" + builder.hasNextLevelXp + " prevLevelXp:" + builder.hasPrevLevelXp);
		}

		// Only reached once all required flags are true. A setter that received null still sets
		// its flag, so null nested values pass this check.
		userName = builder.userName;
		gender = builder.gender;
		raceType = builder.raceType;
		home_latitude = builder.home_latitude;
		home_longitude = builder.home_longitude;
		latitude = builder.latitude;
		longitude = builder.longitude;
		level = builder.level;
		gold = builder.gold;
		gems = builder.gems;
		isAlive = builder.isAlive;
		ep = builder.ep;
		maxEp = builder.maxEp;
		hp = builder.hp;
		maxHp = builder.maxHp;
		xp = builder.xp;
		canChangeHome = builder.canChangeHome;
		defenseTarget = builder.defenseTarget;
		bearing = builder.bearing;
		// Each optional value is copied together with its flag, so the message knows which ones to
		// emit and print.
		cooldownInterval = builder.cooldownInterval;
		hasCooldownInterval = builder.hasCooldownInterval;
		invisibleUntil = builder.invisibleUntil;
		hasInvisibleUntil = builder.hasInvisibleUntil;
		teleportationLatitude = builder.teleportationLatitude;
		hasTeleportationLatitude = builder.hasTeleportationLatitude;
		teleportationLongitude = builder.teleportationLongitude;
		hasTeleportationLongitude = builder.hasTeleportationLongitude;
		teleportedUntil = builder.teleportedUntil;
		hasTeleportedUntil = builder.hasTeleportedUntil;
		// Copies the reference, not the elements. The message and the builder share one Vector, so
		// calling addElementItemsIds on the same builder after build() also changes this message's
		// list.
		itemsIds = builder.itemsIds;
		attackRange = builder.attackRange;
		hasAttackRange = builder.hasAttackRange;
		secondsFromDeathTime = builder.secondsFromDeathTime;
		hasSecondsFromDeathTime = builder.hasSecondsFromDeathTime;
		lastFinishedAchievementId = builder.lastFinishedAchievementId;
		hasLastFinishedAchievementId = builder.hasLastFinishedAchievementId;
		scanRange = builder.scanRange;
		digRange = builder.digRange;
		healingFactor = builder.healingFactor;
		energyFactor = builder.energyFactor;
		nextLevelXp = builder.nextLevelXp;
		prevLevelXp = builder.prevLevelXp;
		hasDailyBonus = builder.hasDailyBonus;
		hasHasDailyBonus = builder.hasHasDailyBonus;
		epCostScan = builder.epCostScan;
		hasEpCostScan = builder.hasEpCostScan;
		epCostDig = builder.epCostDig;
		hasEpCostDig = builder.hasEpCostDig;
		epCostMiniTeleport = builder.epCostMiniTeleport;
		hasEpCostMiniTeleport = builder.hasEpCostMiniTeleport;
		secondsAfterDeathForResurrect = builder.secondsAfterDeathForResurrect;
		hasSecondsAfterDeathForResurrect = builder.hasSecondsAfterDeathForResurrect;
		homeRange = builder.homeRange;
		hasHomeRange = builder.hasHomeRange;
		arenaId = builder.arenaId;
		hasArenaId = builder.hasArenaId;
		clientVersion = builder.clientVersion;
		hasClientVersion = builder.hasClientVersion;
		defaultArena = builder.defaultArena;
		hasDefaultArena = builder.hasDefaultArena;
	}

	// getters for all the values in this message

	public String getUserName() {
		// Getters return stored values directly. For required fields the value was confirmed as
		// set when build() ran.
		return userName;
	}

	public Gender getGender() {
		return gender;
	}

	public RaceType getRaceType() {
		return raceType;
	}

	public double getHome_latitude() {
		return home_latitude;
	}

	public double getHome_longitude() {
		return home_longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLevel() {
		return level;
	}

	public int getGold() {
		return gold;
	}

	public int getGems() {
		return gems;
	}

	public boolean getIsAlive() {
		return isAlive;
	}

	public int getEp() {
		return ep;
	}

	public int getMaxEp() {
		return maxEp;
	}

	public int getHp() {
		return hp;
	}

	public int getMaxHp() {
		return maxHp;
	}

	public int getXp() {
		return xp;
	}

	public boolean getCanChangeHome() {
		return canChangeHome;
	}

	public ResponseAttackTarget getDefenseTarget() {
		return defenseTarget;
	}

	public Bearing getBearing() {
		return bearing;
	}

	public int getCooldownInterval() {
		// Returns 0 when the field was absent, which cannot be told apart from an explicit 0
		// without hasCooldownInterval. Each optional field below uses the same getter-plus-has
		// pairing, with defaults 0, 0L, 0.0, false or null.
		return cooldownInterval;
	}

	public boolean hasCooldownInterval() {
		return hasCooldownInterval;
	}

	public long getInvisibleUntil() {
		return invisibleUntil;
	}

	public boolean hasInvisibleUntil() {
		return hasInvisibleUntil;
	}

	public double getTeleportationLatitude() {
		return teleportationLatitude;
	}

	public boolean hasTeleportationLatitude() {
		return hasTeleportationLatitude;
	}

	public double getTeleportationLongitude() {
		return teleportationLongitude;
	}

	public boolean hasTeleportationLongitude() {
		return hasTeleportationLongitude;
	}

	public long getTeleportedUntil() {
		return teleportedUntil;
	}

	public boolean hasTeleportedUntil() {
		return hasTeleportedUntil;
	}

	public Vector getItemsIds() {
		// Returns the stored Vector itself, holding Integer objects. Changes made through it alter
		// this message and the builder it came from.
		return itemsIds;
	}

	public int getAttackRange() {
		return attackRange;
	}

	public boolean hasAttackRange() {
		return hasAttackRange;
	}

	public int getSecondsFromDeathTime() {
		return secondsFromDeathTime;
	}

	public boolean hasSecondsFromDeathTime() {
		return hasSecondsFromDeathTime;
	}

	public int getLastFinishedAchievementId() {
		return lastFinishedAchievementId;
	}

	public boolean hasLastFinishedAchievementId() {
		return hasLastFinishedAchievementId;
	}

	public int getScanRange() {
		return scanRange;
	}

	public int getDigRange() {
		return digRange;
	}

	public int getHealingFactor() {
		return healingFactor;
	}

	public int getEnergyFactor() {
		return energyFactor;
	}

	public int getNextLevelXp() {
		return nextLevelXp;
	}

	public int getPrevLevelXp() {
		return prevLevelXp;
	}

	public boolean getHasDailyBonus() {
		// Value of the optional boolean. It is false both when it was sent as false and when it
		// was absent, which hasHasDailyBonus tells apart.
		return hasDailyBonus;
	}

	public boolean hasHasDailyBonus() {
		return hasHasDailyBonus;
	}

	public int getEpCostScan() {
		return epCostScan;
	}

	public boolean hasEpCostScan() {
		return hasEpCostScan;
	}

	public int getEpCostDig() {
		return epCostDig;
	}

	public boolean hasEpCostDig() {
		return hasEpCostDig;
	}

	public int getEpCostMiniTeleport() {
		return epCostMiniTeleport;
	}

	public boolean hasEpCostMiniTeleport() {
		return hasEpCostMiniTeleport;
	}

	public int getSecondsAfterDeathForResurrect() {
		return secondsAfterDeathForResurrect;
	}

	public boolean hasSecondsAfterDeathForResurrect() {
		return hasSecondsAfterDeathForResurrect;
	}

	public int getHomeRange() {
		return homeRange;
	}

	public boolean hasHomeRange() {
		return hasHomeRange;
	}

	public int getArenaId() {
		return arenaId;
	}

	public boolean hasArenaId() {
		return hasArenaId;
	}

	public int getClientVersion() {
		return clientVersion;
	}

	public boolean hasClientVersion() {
		return hasClientVersion;
	}

	public ArenaInfo getDefaultArena() {
		// Null unless hasDefaultArena is true, since the builder's field is only assigned by
		// setDefaultArena.
		return defaultArena;
	}

	public boolean hasDefaultArena() {
		return hasDefaultArena;
	}

	public String toString() {
		// Builds a debug string by repeated concatenation: the class name, an opening parenthesis,
		// then name = value pairs each followed by three spaces. Required fields and itemsIds are
		// always present, and optional ones appear only when their flag is set.
		String retValue = "";

		retValue = retValue + getClass().getName() + "(";

		retValue += "userName = " + userName + "   ";
		retValue += "gender = " + gender + "   ";
		retValue += "raceType = " + raceType + "   ";
		retValue += "home_latitude = " + home_latitude + "   ";
		retValue += "home_longitude = " + home_longitude + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += "level = " + level + "   ";
		retValue += "gold = " + gold + "   ";
		retValue += "gems = " + gems + "   ";
		retValue += "isAlive = " + isAlive + "   ";
		retValue += "ep = " + ep + "   ";
		retValue += "maxEp = " + maxEp + "   ";
		retValue += "hp = " + hp + "   ";
		retValue += "maxHp = " + maxHp + "   ";
		retValue += "xp = " + xp + "   ";
		retValue += "canChangeHome = " + canChangeHome + "   ";
		retValue += "defenseTarget = " + defenseTarget + "   ";
		retValue += "bearing = " + bearing + "   ";
		// An unset optional field is omitted rather than printed as 0, so its absence is visible
		// in the output.
		if (hasCooldownInterval) {
			retValue += "cooldownInterval = " + cooldownInterval + "   ";
		}
		if (hasInvisibleUntil) {
			retValue += "invisibleUntil = " + invisibleUntil + "   ";
		}
		if (hasTeleportationLatitude) {
			retValue += "teleportationLatitude = " + teleportationLatitude + "   ";
		}
		if (hasTeleportationLongitude) {
			retValue += "teleportationLongitude = " + teleportationLongitude + "   ";
		}
		if (hasTeleportedUntil) {
			retValue += "teleportedUntil = " + teleportedUntil + "   ";
		}
		// Vector's toString prints the elements in brackets, for example itemsIds = [3, 7], or []
		// when the list is empty.
		retValue += "itemsIds = " + itemsIds + "   ";
		if (hasAttackRange) {
			retValue += "attackRange = " + attackRange + "   ";
		}
		if (hasSecondsFromDeathTime) {
			retValue += "secondsFromDeathTime = " + secondsFromDeathTime + "   ";
		}
		if (hasLastFinishedAchievementId) {
			retValue += "lastFinishedAchievementId = " + lastFinishedAchievementId + "   ";
		}
		retValue += "scanRange = " + scanRange + "   ";
		retValue += "digRange = " + digRange + "   ";
		retValue += "healingFactor = " + healingFactor + "   ";
		retValue += "energyFactor = " + energyFactor + "   ";
		retValue += "nextLevelXp = " + nextLevelXp + "   ";
		retValue += "prevLevelXp = " + prevLevelXp + "   ";
		if (hasHasDailyBonus) {
			retValue += "hasDailyBonus = " + hasDailyBonus + "   ";
		}
		if (hasEpCostScan) {
			retValue += "epCostScan = " + epCostScan + "   ";
		}
		if (hasEpCostDig) {
			retValue += "epCostDig = " + epCostDig + "   ";
		}
		if (hasEpCostMiniTeleport) {
			retValue += "epCostMiniTeleport = " + epCostMiniTeleport + "   ";
		}
		if (hasSecondsAfterDeathForResurrect) {
			retValue += "secondsAfterDeathForResurrect = " + secondsAfterDeathForResurrect + "   ";
		}
		if (hasHomeRange) {
			retValue += "homeRange = " + homeRange + "   ";
		}
		if (hasArenaId) {
			retValue += "arenaId = " + arenaId + "   ";
		}
		if (hasClientVersion) {
			retValue += "clientVersion = " + clientVersion + "   ";
		}
		if (hasDefaultArena) {
			retValue += "defaultArena = " + defaultArena + "   ";
		}

		retValue += ")";
		return retValue;
	}

	// overridden methods from AbstractOutputWriter

	public int computeSize() {

		// calculate the size of this message

		int totalSize = 0;

		// Sums the encoded size of every scalar field that writeFields emits, leaving nested
		// messages to computeNestedMessageSize. The order of the sum does not matter, only the
		// total. This class uses the same pattern for its own nested fields, writing each child's
		// computeSize as its length prefix, so the result must equal the bytes writeFields
		// produces.
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberUserName, userName);
		// A double is fixed width in the protocol-buffer encoding. With field number 4 the tag
		// fits in one byte, so home_latitude costs 1 + 8 = 9 bytes whatever its value.
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_latitude, home_latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_longitude, home_longitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		// Ints are varints: level 5 at field 8 costs one tag byte and one value byte, 2 in all,
		// while larger values take more bytes.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLevel, level);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, gold);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, gems);
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsAlive, isAlive);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxEp, maxEp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHp, maxHp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberCanChangeHome, canChangeHome);
		// Optional fields add to the size only when flagged, mirroring the identical conditions in
		// writeFields. A condition dropped in one place but not the other makes the size disagree
		// with the written bytes.
		if (hasCooldownInterval) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCooldownInterval, cooldownInterval);
		}
		if (hasInvisibleUntil) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberInvisibleUntil, invisibleUntil);
		}
		if (hasTeleportationLatitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLatitude, teleportationLatitude);
		}
		if (hasTeleportationLongitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLongitude, teleportationLongitude);
		}
		if (hasTeleportedUntil) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTeleportedUntil, teleportedUntil);
		}
		// The same list type argument is passed to writeList, so size and output use one encoding
		// for the Integer elements. An empty Vector is still passed through.
		totalSize += ComputeSizeUtil.computeListSize(fieldNumberItemsIds, 2, itemsIds);
		if (hasAttackRange) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackRange, attackRange);
		}
		if (hasSecondsFromDeathTime) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSecondsFromDeathTime, secondsFromDeathTime);
		}
		if (hasLastFinishedAchievementId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLastFinishedAchievementId, lastFinishedAchievementId);
		}
		// Required fields 29 to 34 are counted unconditionally. Field numbers above 15 need a
		// two-byte tag in the protocol-buffer encoding, so each of these costs at least three
		// bytes.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberScanRange, scanRange);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberDigRange, digRange);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHealingFactor, healingFactor);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEnergyFactor, energyFactor);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNextLevelXp, nextLevelXp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberPrevLevelXp, prevLevelXp);
		if (hasHasDailyBonus) {
			totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberHasDailyBonus, hasDailyBonus);
		}
		if (hasEpCostScan) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEpCostScan, epCostScan);
		}
		if (hasEpCostDig) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEpCostDig, epCostDig);
		}
		if (hasEpCostMiniTeleport) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEpCostMiniTeleport, epCostMiniTeleport);
		}
		if (hasSecondsAfterDeathForResurrect) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSecondsAfterDeathForResurrect, secondsAfterDeathForResurrect);
		}
		if (hasHomeRange) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHomeRange, homeRange);
		}
		if (hasArenaId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberArenaId, arenaId);
		}
		if (hasClientVersion) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberClientVersion, clientVersion);
		}
		// Adds the nested-message part, so the returned total covers every field this message
		// writes.
		return totalSize + computeNestedMessageSize();
	}

	/**
	 * Sizes the nested-message fields: each child contributes its tag, a length prefix and the
	 * child's own computeSize. With a Bearing whose computeSize is 5, field 19 adds a two-byte
	 * tag, one length byte and 5 bytes, 8 in all.
	 */
	private int computeNestedMessageSize() {

		// calculate the size of this nested message

		int messageSize = 0;

		// The four required children are dereferenced without a check, so a null set through their
		// setters throws NullPointerException here.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberGender, gender.computeSize());
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, raceType.computeSize());
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefenseTarget, defenseTarget.computeSize());
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberBearing, bearing.computeSize());
		// defaultArena is the only optional child. It is skipped when unset, matching the
		// condition in writeFields.
		if (hasDefaultArena) {
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefaultArena, defaultArena.computeSize());
		}
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {

		// write all fields of this message to the OutputWriter

		writer.writeString(fieldNumberUserName, userName);
		// A nested message is written as its length, taken from computeSize, followed by the
		// child's own fields. The prefix must come first and must equal what the child then
		// writes, or a reader will misplace every later field.
		writer.writeMessage(fieldNumberGender, gender.computeSize());
		// The child writes into the same writer, so its bytes land directly after the length
		// prefix written just above.
		gender.writeFields(writer);
		writer.writeMessage(fieldNumberRaceType, raceType.computeSize());
		raceType.writeFields(writer);
		// Fields are written in ascending field-number order, mixing scalar and nested fields.
		// computeSize adds the same fields in a different order, which is harmless because only
		// the total is used.
		writer.writeDouble(fieldNumberHome_latitude, home_latitude);
		writer.writeDouble(fieldNumberHome_longitude, home_longitude);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		writer.writeInt(fieldNumberLevel, level);
		writer.writeInt(fieldNumberGold, gold);
		writer.writeInt(fieldNumberGems, gems);
		writer.writeBoolean(fieldNumberIsAlive, isAlive);
		writer.writeInt(fieldNumberEp, ep);
		writer.writeInt(fieldNumberMaxEp, maxEp);
		writer.writeInt(fieldNumberHp, hp);
		writer.writeInt(fieldNumberMaxHp, maxHp);
		writer.writeInt(fieldNumberXp, xp);
		writer.writeBoolean(fieldNumberCanChangeHome, canChangeHome);
		writer.writeMessage(fieldNumberDefenseTarget, defenseTarget.computeSize());
		defenseTarget.writeFields(writer);
		writer.writeMessage(fieldNumberBearing, bearing.computeSize());
		bearing.writeFields(writer);
		// Optional fields are written only when their flag is set, so an unset field is absent on
		// the wire rather than encoded as 0. Parsing then leaves its has-flag false.
		if (hasCooldownInterval) {
			writer.writeInt(fieldNumberCooldownInterval, cooldownInterval);
		}
		if (hasInvisibleUntil) {
			writer.writeLong(fieldNumberInvisibleUntil, invisibleUntil);
		}
		if (hasTeleportationLatitude) {
			writer.writeDouble(fieldNumberTeleportationLatitude, teleportationLatitude);
		}
		if (hasTeleportationLongitude) {
			writer.writeDouble(fieldNumberTeleportationLongitude, teleportationLongitude);
		}
		if (hasTeleportedUntil) {
			writer.writeLong(fieldNumberTeleportedUntil, teleportedUntil);
		}
		// itemsIds is written every time, unlike the optional fields. Elements added by
		// addElementItemsIds are Integer objects.
		writer.writeList(fieldNumberItemsIds, 2, itemsIds);
		if (hasAttackRange) {
			writer.writeInt(fieldNumberAttackRange, attackRange);
		}
		if (hasSecondsFromDeathTime) {
			writer.writeInt(fieldNumberSecondsFromDeathTime, secondsFromDeathTime);
		}
		if (hasLastFinishedAchievementId) {
			writer.writeInt(fieldNumberLastFinishedAchievementId, lastFinishedAchievementId);
		}
		writer.writeInt(fieldNumberScanRange, scanRange);
		writer.writeInt(fieldNumberDigRange, digRange);
		writer.writeInt(fieldNumberHealingFactor, healingFactor);
		writer.writeInt(fieldNumberEnergyFactor, energyFactor);
		writer.writeInt(fieldNumberNextLevelXp, nextLevelXp);
		writer.writeInt(fieldNumberPrevLevelXp, prevLevelXp);
		if (hasHasDailyBonus) {
			writer.writeBoolean(fieldNumberHasDailyBonus, hasDailyBonus);
		}
		if (hasEpCostScan) {
			writer.writeInt(fieldNumberEpCostScan, epCostScan);
		}
		if (hasEpCostDig) {
			writer.writeInt(fieldNumberEpCostDig, epCostDig);
		}
		if (hasEpCostMiniTeleport) {
			writer.writeInt(fieldNumberEpCostMiniTeleport, epCostMiniTeleport);
		}
		if (hasSecondsAfterDeathForResurrect) {
			writer.writeInt(fieldNumberSecondsAfterDeathForResurrect, secondsAfterDeathForResurrect);
		}
		if (hasHomeRange) {
			writer.writeInt(fieldNumberHomeRange, homeRange);
		}
		if (hasArenaId) {
			writer.writeInt(fieldNumberArenaId, arenaId);
		}
		if (hasClientVersion) {
			writer.writeInt(fieldNumberClientVersion, clientVersion);
		}
		// defaultArena is the last field and the only optional nested one, so it needs both the
		// flag check and the length-then-fields pair.
		if (hasDefaultArena) {
			writer.writeMessage(fieldNumberDefaultArena, defaultArena.computeSize());
			defaultArena.writeFields(writer);
		}
		// Called once, after every field, including the nested children, has been handed to the
		// writer.
		writer.writeData();
	}

	// parsing methods

	static GetUserInfoResponse parseFields(InputReader reader) throws IOException {

		// parse all fields of this message from InputReader

		int nextFieldNumber = getNextFieldNumber(reader);
		// A fresh builder collects the fields as they arrive in any order. A repeated scalar or
		// nested field overwrites the earlier value, while itemsIds appends.
		Builder builder = newBuilder();
		// The loop ends when the reader reports a field number of zero or less.
		while (nextFieldNumber > 0) {
			// Numbers the switch does not handle return false.
			// getPreviousTagDataTypeAndReadContent is then called for the field whose tag was just
			// read, before the next number is fetched.
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {

				// field not processed by the builder: handle unknown field

				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// build() runs the required-field check, so input that lacks any of the twenty-five
		// required fields throws UninitializedMessageException instead of returning a partial
		// message.
		return builder.build();
	}

	/**
	 * Delegates to the reader. parseFields calls it once before the loop and once after each
	 * field.
	 */
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	/**
	 * Dispatches one field by its number into the builder and reports whether it was recognised.
	 * Each true case has read the field's value through the reader, while false leaves the field
	 * to the caller, as parseFields does with its unknown-field call.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {

		// populate builder with field from InputReader, return whether field was processed

		switch (fieldNumber) {

			// Any number outside 1 to 43 lands here and returns false without reading anything.
			default:
				return false;

			case fieldNumberUserName:
				// Scalar cases read one value under the matching field number and store it through
				// the setter, so when a field appears twice the last occurrence wins.
				builder.setUserName(reader.readString(fieldNumberUserName));
				return true;

			case fieldNumberGender:
				// readMessages returns the raw bytes of the nested occurrences as byte arrays in a
				// Vector. Each one is decoded by its own InputReader and a Gender builder, and
				// setGender is called for every element, leaving the last one in place.
				Vector genderMesssages = reader.readMessages(fieldNumberGender);
				for (int genderIndex = 0; genderIndex < genderMesssages.size(); genderIndex++) {

					byte[] messageData = (byte[]) genderMesssages.elementAt(genderIndex);
					Gender.Builder gender = Gender.newBuilder();

					// The inner reader gets the static unknownTagHandler, so a handler set through
					// setUnknownTagHandler applies to nested decoding as well.
					InputReader innerInputReader = new InputReader(messageData, unknownTagHandler);
					int nestedFieldNumber;

					boolean continueParsing = true;
					// Feeds each nested field number to Gender.populateBuilderWithField. The loop
					// ends on the first number for which that method returns false.
					while (continueParsing) {
						nestedFieldNumber = innerInputReader.getNextFieldNumber();
						continueParsing = Gender.populateBuilderWithField(innerInputReader, gender, nestedFieldNumber);
					}

					messageData = null;
					// The nested value is built before it is stored, so any exception from
					// Gender's build propagates out of parseFields.
					builder.setGender(gender.build());
				}
				return true;

			case fieldNumberRaceType:
				// Same per-occurrence decoding as gender, using RaceType's builder and
				// populateBuilderWithField.
				Vector raceTypeMesssages = reader.readMessages(fieldNumberRaceType);
				for (int raceTypeIndex = 0; raceTypeIndex < raceTypeMesssages.size(); raceTypeIndex++) {

					byte[] messageData = (byte[]) raceTypeMesssages.elementAt(raceTypeIndex);
					RaceType.Builder raceType = RaceType.newBuilder();

					InputReader innerInputReader = new InputReader(messageData, unknownTagHandler);
					int nestedFieldNumber;

					boolean continueParsing = true;
					while (continueParsing) {
						nestedFieldNumber = innerInputReader.getNextFieldNumber();
						continueParsing = RaceType.populateBuilderWithField(innerInputReader, raceType, nestedFieldNumber);
					}

					messageData = null;
					builder.setRaceType(raceType.build());
				}
				return true;

			case fieldNumberHome_latitude:
				builder.setHome_latitude(reader.readDouble(fieldNumberHome_latitude));
				return true;

			case fieldNumberHome_longitude:
				builder.setHome_longitude(reader.readDouble(fieldNumberHome_longitude));
				return true;

			case fieldNumberLatitude:
				builder.setLatitude(reader.readDouble(fieldNumberLatitude));
				return true;

			case fieldNumberLongitude:
				builder.setLongitude(reader.readDouble(fieldNumberLongitude));
				return true;

			case fieldNumberLevel:
				builder.setLevel(reader.readInt(fieldNumberLevel));
				return true;

			case fieldNumberGold:
				builder.setGold(reader.readInt(fieldNumberGold));
				return true;

			case fieldNumberGems:
				builder.setGems(reader.readInt(fieldNumberGems));
				return true;

			case fieldNumberIsAlive:
				builder.setIsAlive(reader.readBoolean(fieldNumberIsAlive));
				return true;

			case fieldNumberEp:
				builder.setEp(reader.readInt(fieldNumberEp));
				return true;

			case fieldNumberMaxEp:
				builder.setMaxEp(reader.readInt(fieldNumberMaxEp));
				return true;

			case fieldNumberHp:
				builder.setHp(reader.readInt(fieldNumberHp));
				return true;

			case fieldNumberMaxHp:
				builder.setMaxHp(reader.readInt(fieldNumberMaxHp));
				return true;

			case fieldNumberXp:
				builder.setXp(reader.readInt(fieldNumberXp));
				return true;

			case fieldNumberCanChangeHome:
				builder.setCanChangeHome(reader.readBoolean(fieldNumberCanChangeHome));
				return true;

			case fieldNumberDefenseTarget:
				// Same pattern for the required defenseTarget, decoded as a ResponseAttackTarget.
				Vector defenseTargetMesssages = reader.readMessages(fieldNumberDefenseTarget);
				for (int defenseTargetIndex = 0; defenseTargetIndex < defenseTargetMesssages.size(); defenseTargetIndex++) {

					byte[] messageData = (byte[]) defenseTargetMesssages.elementAt(defenseTargetIndex);
					ResponseAttackTarget.Builder defenseTarget = ResponseAttackTarget.newBuilder();

					InputReader innerInputReader = new InputReader(messageData, unknownTagHandler);
					int nestedFieldNumber;

					boolean continueParsing = true;
					while (continueParsing) {
						nestedFieldNumber = innerInputReader.getNextFieldNumber();
						continueParsing = ResponseAttackTarget.populateBuilderWithField(innerInputReader, defenseTarget, nestedFieldNumber);
					}

					messageData = null;
					builder.setDefenseTarget(defenseTarget.build());
				}
				return true;

			case fieldNumberBearing:
				// Same pattern for the required bearing, decoded with Bearing's builder.
				Vector bearingMesssages = reader.readMessages(fieldNumberBearing);
				for (int bearingIndex = 0; bearingIndex < bearingMesssages.size(); bearingIndex++) {

					byte[] messageData = (byte[]) bearingMesssages.elementAt(bearingIndex);
					Bearing.Builder bearing = Bearing.newBuilder();

					InputReader innerInputReader = new InputReader(messageData, unknownTagHandler);
					int nestedFieldNumber;

					boolean continueParsing = true;
					while (continueParsing) {
						nestedFieldNumber = innerInputReader.getNextFieldNumber();
						continueParsing = Bearing.populateBuilderWithField(innerInputReader, bearing, nestedFieldNumber);
					}

					messageData = null;
					builder.setBearing(bearing.build());
				}
				return true;

			case fieldNumberCooldownInterval:
				builder.setCooldownInterval(reader.readInt(fieldNumberCooldownInterval));
				return true;

			case fieldNumberInvisibleUntil:
				builder.setInvisibleUntil(reader.readLong(fieldNumberInvisibleUntil));
				return true;

			case fieldNumberTeleportationLatitude:
				builder.setTeleportationLatitude(reader.readDouble(fieldNumberTeleportationLatitude));
				return true;

			case fieldNumberTeleportationLongitude:
				builder.setTeleportationLongitude(reader.readDouble(fieldNumberTeleportationLongitude));
				return true;

			case fieldNumberTeleportedUntil:
				builder.setTeleportedUntil(reader.readLong(fieldNumberTeleportedUntil));
				return true;

			case fieldNumberItemsIds:
				// Each call reads one int for field 25 and appends it. Three occurrences carrying
				// 4, 4 and 9 give itemsIds [4, 4, 9], with duplicates and order kept.
				builder.addElementItemsIds(reader.readInt(fieldNumberItemsIds));
				return true;

			case fieldNumberAttackRange:
				builder.setAttackRange(reader.readInt(fieldNumberAttackRange));
				return true;

			case fieldNumberSecondsFromDeathTime:
				builder.setSecondsFromDeathTime(reader.readInt(fieldNumberSecondsFromDeathTime));
				return true;

			case fieldNumberLastFinishedAchievementId:
				builder.setLastFinishedAchievementId(reader.readInt(fieldNumberLastFinishedAchievementId));
				return true;

			case fieldNumberScanRange:
				builder.setScanRange(reader.readInt(fieldNumberScanRange));
				return true;

			case fieldNumberDigRange:
				builder.setDigRange(reader.readInt(fieldNumberDigRange));
				return true;

			case fieldNumberHealingFactor:
				builder.setHealingFactor(reader.readInt(fieldNumberHealingFactor));
				return true;

			case fieldNumberEnergyFactor:
				builder.setEnergyFactor(reader.readInt(fieldNumberEnergyFactor));
				return true;

			case fieldNumberNextLevelXp:
				builder.setNextLevelXp(reader.readInt(fieldNumberNextLevelXp));
				return true;

			case fieldNumberPrevLevelXp:
				builder.setPrevLevelXp(reader.readInt(fieldNumberPrevLevelXp));
				return true;

			case fieldNumberHasDailyBonus:
				builder.setHasDailyBonus(reader.readBoolean(fieldNumberHasDailyBonus));
				return true;

			case fieldNumberEpCostScan:
				builder.setEpCostScan(reader.readInt(fieldNumberEpCostScan));
				return true;

			case fieldNumberEpCostDig:
				builder.setEpCostDig(reader.readInt(fieldNumberEpCostDig));
				return true;

			case fieldNumberEpCostMiniTeleport:
				builder.setEpCostMiniTeleport(reader.readInt(fieldNumberEpCostMiniTeleport));
				return true;

			case fieldNumberSecondsAfterDeathForResurrect:
				builder.setSecondsAfterDeathForResurrect(reader.readInt(fieldNumberSecondsAfterDeathForResurrect));
				return true;

			case fieldNumberHomeRange:
				builder.setHomeRange(reader.readInt(fieldNumberHomeRange));
				return true;

			case fieldNumberArenaId:
				builder.setArenaId(reader.readInt(fieldNumberArenaId));
				return true;

			case fieldNumberClientVersion:
				builder.setClientVersion(reader.readInt(fieldNumberClientVersion));
				return true;

			case fieldNumberDefaultArena:
				// Same pattern for the optional defaultArena. setDefaultArena also sets its flag,
				// so the field is written back out by writeFields.
				Vector defaultArenaMesssages = reader.readMessages(fieldNumberDefaultArena);
				for (int defaultArenaIndex = 0; defaultArenaIndex < defaultArenaMesssages.size(); defaultArenaIndex++) {

					byte[] messageData = (byte[]) defaultArenaMesssages.elementAt(defaultArenaIndex);
					ArenaInfo.Builder defaultArena = ArenaInfo.newBuilder();

					InputReader innerInputReader = new InputReader(messageData, unknownTagHandler);
					int nestedFieldNumber;

					boolean continueParsing = true;
					while (continueParsing) {
						nestedFieldNumber = innerInputReader.getNextFieldNumber();
						continueParsing = ArenaInfo.populateBuilderWithField(innerInputReader, defaultArena, nestedFieldNumber);
					}

					messageData = null;
					builder.setDefaultArena(defaultArena.build());
				}
				return true;
		}
	}

	// static parsing methods

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		// Replaces the handler shared by every later parse of this type, including the readers
		// created for nested fields.
		GetUserInfoResponse.unknownTagHandler = unknownTagHandler;
	}

	public static GetUserInfoResponse parseFrom(byte[] data) throws IOException {
		// Parses a whole byte array as one message, reading fields until the reader reports no
		// further field number.
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetUserInfoResponse parseFrom(InputStream inputStream) throws IOException {
		// Reads the stream as one message with no length prefix, so parsing continues until the
		// reader reports no further field. parseDelimitedFrom handles streams that carry several
		// messages.
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetUserInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix first, then limits the stream to that many bytes through
		// DelimitedInputStream. Parsing therefore stops at this message's end and leaves the
		// following bytes for the next read.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	// builder class

	public static class Builder {

		// storage for the values in this message

		private String userName;

		/**
		 * Mutable counterpart of the message. Values start at Java defaults, and each is paired
		 * with a has-flag below that its setter sets and nothing clears.
		 */
		private Gender gender;

		private RaceType raceType;

		private double home_latitude;

		private double home_longitude;

		private double latitude;

		private double longitude;

		private int level;

		private int gold;

		private int gems;

		private boolean isAlive;

		private int ep;

		private int maxEp;

		private int hp;

		private int maxHp;

		private int xp;

		private boolean canChangeHome;

		private ResponseAttackTarget defenseTarget;

		private Bearing bearing;

		private int cooldownInterval;

		private long invisibleUntil;

		private double teleportationLatitude;

		private double teleportationLongitude;

		private long teleportedUntil;

		/**
		 * Starts as an empty Vector so addElementItemsIds works without a prior setItemsIds.
		 * build() hands this same object to the message.
		 */
		private Vector itemsIds = new Vector();

		private int attackRange;

		private int secondsFromDeathTime;

		private int lastFinishedAchievementId;

		private int scanRange;

		private int digRange;

		private int healingFactor;

		private int energyFactor;

		private int nextLevelXp;

		private int prevLevelXp;

		private boolean hasDailyBonus;

		private int epCostScan;

		private int epCostDig;

		private int epCostMiniTeleport;

		private int secondsAfterDeathForResurrect;

		private int homeRange;

		private int arenaId;

		private int clientVersion;

		private ArenaInfo defaultArena;

		// flags for all the values in this message

		private boolean hasUserName = false;

		/**
		 * All flags start false. build() checks the twenty-five required ones and copies the
		 * optional ones into the message.
		 */
		private boolean hasGender = false;

		private boolean hasRaceType = false;

		private boolean hasHome_latitude = false;

		private boolean hasHome_longitude = false;

		private boolean hasLatitude = false;

		private boolean hasLongitude = false;

		private boolean hasLevel = false;

		private boolean hasGold = false;

		private boolean hasGems = false;

		private boolean hasIsAlive = false;

		private boolean hasEp = false;

		private boolean hasMaxEp = false;

		private boolean hasHp = false;

		private boolean hasMaxHp = false;

		private boolean hasXp = false;

		private boolean hasCanChangeHome = false;

		private boolean hasDefenseTarget = false;

		private boolean hasBearing = false;

		private boolean hasCooldownInterval = false;

		private boolean hasInvisibleUntil = false;

		private boolean hasTeleportationLatitude = false;

		private boolean hasTeleportationLongitude = false;

		private boolean hasTeleportedUntil = false;

		private boolean hasItemsIds = false;

		private boolean hasAttackRange = false;

		private boolean hasSecondsFromDeathTime = false;

		private boolean hasLastFinishedAchievementId = false;

		private boolean hasScanRange = false;

		private boolean hasDigRange = false;

		private boolean hasHealingFactor = false;

		private boolean hasEnergyFactor = false;

		private boolean hasNextLevelXp = false;

		private boolean hasPrevLevelXp = false;

		private boolean hasHasDailyBonus = false;

		private boolean hasEpCostScan = false;

		private boolean hasEpCostDig = false;

		private boolean hasEpCostMiniTeleport = false;

		private boolean hasSecondsAfterDeathForResurrect = false;

		private boolean hasHomeRange = false;

		private boolean hasArenaId = false;

		private boolean hasClientVersion = false;

		private boolean hasDefaultArena = false;

		// private constructor for static newBuilder() method

		private Builder() {
		}

		/**
		 * Every setter stores the value, marks it present and returns this builder so calls can be
		 * chained. Calling one twice keeps the later value.
		 */
		public Builder setUserName(String userName) {
			this.userName = userName;
			hasUserName = true;
			return this;
		}

		/**
		 * A null argument is stored and still marks gender as present. build() then succeeds, but
		 * computeSize and writeFields throw NullPointerException when they reach
		 * gender.computeSize().
		 */
		public Builder setGender(Gender gender) {
			this.gender = gender;
			hasGender = true;
			return this;
		}

		public Builder setRaceType(RaceType raceType) {
			this.raceType = raceType;
			hasRaceType = true;
			return this;
		}

		public Builder setHome_latitude(double home_latitude) {
			this.home_latitude = home_latitude;
			hasHome_latitude = true;
			return this;
		}

		public Builder setHome_longitude(double home_longitude) {
			this.home_longitude = home_longitude;
			hasHome_longitude = true;
			return this;
		}

		public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			hasLatitude = true;
			return this;
		}

		public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			hasLongitude = true;
			return this;
		}

		public Builder setLevel(int level) {
			this.level = level;
			hasLevel = true;
			return this;
		}

		public Builder setGold(int gold) {
			this.gold = gold;
			hasGold = true;
			return this;
		}

		public Builder setGems(int gems) {
			this.gems = gems;
			hasGems = true;
			return this;
		}

		public Builder setIsAlive(boolean isAlive) {
			this.isAlive = isAlive;
			hasIsAlive = true;
			return this;
		}

		public Builder setEp(int ep) {
			this.ep = ep;
			hasEp = true;
			return this;
		}

		public Builder setMaxEp(int maxEp) {
			this.maxEp = maxEp;
			hasMaxEp = true;
			return this;
		}

		public Builder setHp(int hp) {
			this.hp = hp;
			hasHp = true;
			return this;
		}

		public Builder setMaxHp(int maxHp) {
			this.maxHp = maxHp;
			hasMaxHp = true;
			return this;
		}

		public Builder setXp(int xp) {
			this.xp = xp;
			hasXp = true;
			return this;
		}

		public Builder setCanChangeHome(boolean canChangeHome) {
			this.canChangeHome = canChangeHome;
			hasCanChangeHome = true;
			return this;
		}

		public Builder setDefenseTarget(ResponseAttackTarget defenseTarget) {
			this.defenseTarget = defenseTarget;
			hasDefenseTarget = true;
			return this;
		}

		public Builder setBearing(Bearing bearing) {
			this.bearing = bearing;
			hasBearing = true;
			return this;
		}

		/**
		 * Setting an optional field, even to 0, makes it present, so it is then sized, written and
		 * printed. This builder offers no way to unset it.
		 */
		public Builder setCooldownInterval(int cooldownInterval) {
			this.cooldownInterval = cooldownInterval;
			hasCooldownInterval = true;
			return this;
		}

		public Builder setInvisibleUntil(long invisibleUntil) {
			this.invisibleUntil = invisibleUntil;
			hasInvisibleUntil = true;
			return this;
		}

		public Builder setTeleportationLatitude(double teleportationLatitude) {
			this.teleportationLatitude = teleportationLatitude;
			hasTeleportationLatitude = true;
			return this;
		}

		public Builder setTeleportationLongitude(double teleportationLongitude) {
			this.teleportationLongitude = teleportationLongitude;
			hasTeleportationLongitude = true;
			return this;
		}

		public Builder setTeleportedUntil(long teleportedUntil) {
			this.teleportedUntil = teleportedUntil;
			hasTeleportedUntil = true;
			return this;
		}

		/**
		 * Replaces the whole list with the caller's Vector, which is not copied, so later
		 * additions go into that Vector. Passing null makes a later addElementItemsIds throw
		 * NullPointerException.
		 */
		public Builder setItemsIds(Vector itemsIds) {
			if (!hasItemsIds) {
				hasItemsIds = true;
			}
			this.itemsIds = itemsIds;
			return this;
		}

		/**
		 * Boxes the int as an Integer before appending, since Vector holds objects.
		 */
		public Builder addElementItemsIds(int element) {
			if (!hasItemsIds) {
				hasItemsIds = true;
			}
			itemsIds.addElement(new Integer(element));
			return this;
		}

		public Builder setAttackRange(int attackRange) {
			this.attackRange = attackRange;
			hasAttackRange = true;
			return this;
		}

		public Builder setSecondsFromDeathTime(int secondsFromDeathTime) {
			this.secondsFromDeathTime = secondsFromDeathTime;
			hasSecondsFromDeathTime = true;
			return this;
		}

		public Builder setLastFinishedAchievementId(int lastFinishedAchievementId) {
			this.lastFinishedAchievementId = lastFinishedAchievementId;
			hasLastFinishedAchievementId = true;
			return this;
		}

		public Builder setScanRange(int scanRange) {
			this.scanRange = scanRange;
			hasScanRange = true;
			return this;
		}

		public Builder setDigRange(int digRange) {
			this.digRange = digRange;
			hasDigRange = true;
			return this;
		}

		public Builder setHealingFactor(int healingFactor) {
			this.healingFactor = healingFactor;
			hasHealingFactor = true;
			return this;
		}

		public Builder setEnergyFactor(int energyFactor) {
			this.energyFactor = energyFactor;
			hasEnergyFactor = true;
			return this;
		}

		public Builder setNextLevelXp(int nextLevelXp) {
			this.nextLevelXp = nextLevelXp;
			hasNextLevelXp = true;
			return this;
		}

		public Builder setPrevLevelXp(int prevLevelXp) {
			this.prevLevelXp = prevLevelXp;
			hasPrevLevelXp = true;
			return this;
		}

		/**
		 * Sets the boolean value named hasDailyBonus and, separately, the presence flag
		 * hasHasDailyBonus. Passing false still makes the field present and written.
		 */
		public Builder setHasDailyBonus(boolean hasDailyBonus) {
			this.hasDailyBonus = hasDailyBonus;
			hasHasDailyBonus = true;
			return this;
		}

		public Builder setEpCostScan(int epCostScan) {
			this.epCostScan = epCostScan;
			hasEpCostScan = true;
			return this;
		}

		public Builder setEpCostDig(int epCostDig) {
			this.epCostDig = epCostDig;
			hasEpCostDig = true;
			return this;
		}

		public Builder setEpCostMiniTeleport(int epCostMiniTeleport) {
			this.epCostMiniTeleport = epCostMiniTeleport;
			hasEpCostMiniTeleport = true;
			return this;
		}

		public Builder setSecondsAfterDeathForResurrect(int secondsAfterDeathForResurrect) {
			this.secondsAfterDeathForResurrect = secondsAfterDeathForResurrect;
			hasSecondsAfterDeathForResurrect = true;
			return this;
		}

		public Builder setHomeRange(int homeRange) {
			this.homeRange = homeRange;
			hasHomeRange = true;
			return this;
		}

		public Builder setArenaId(int arenaId) {
			this.arenaId = arenaId;
			hasArenaId = true;
			return this;
		}

		public Builder setClientVersion(int clientVersion) {
			this.clientVersion = clientVersion;
			hasClientVersion = true;
			return this;
		}

		/**
		 * Setting this, even to null, makes computeNestedMessageSize and writeFields call
		 * defaultArena.computeSize().
		 */
		public Builder setDefaultArena(ArenaInfo defaultArena) {
			this.defaultArena = defaultArena;
			hasDefaultArena = true;
			return this;
		}

		// build an GetUserInfoResponse from this builder

		public GetUserInfoResponse build() {
			// Runs the required-field check in the private constructor. The builder stays usable
			// afterwards, but its itemsIds Vector remains shared with the returned message.
			return new GetUserInfoResponse(this);
		}
	}
}
