/*
 * Holds one immutable attack-result message and converts it to and from the protocol buffer wire
 * format through the javame protobuf runtime. Callers fill a Builder, whose values and presence
 * flags pass to the private constructor, and that constructor rejects the message unless all nine
 * required fields were set. For output, computeSize and computeNestedMessageSize give the byte
 * counts, then writeFields emits every field in ascending field-number order and skips optional
 * fields whose flag is false. For input, parseFrom or parseDelimitedFrom wraps the bytes in an
 * InputReader for parseFields, which passes each field number to populateBuilderWithField and
 * builds the result. Every reader this class creates is given the one static unknown-tag handler.
 */
package com.evdarix.tq.protocol;

import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

/**
 * Instances are created only through Builder.build, either by callers directly or by parseFields
 * after decoding, and every field is final, so a message never changes once built.
 */
public final class AttackUserResponse extends net.jarlehansen.protobuf.javame.AbstractOutputWriter {

	/**
	 * Shared by every reader this class constructs, including the inner readers for nested
	 * messages, until setUnknownTagHandler replaces it.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	// Field numbers
	private static final int fieldNumberAttackeeId = 1;
	/**
	 * Each of these numbers goes into the tag written before its value, so both ends of the
	 * connection must agree on them; renumbering a field changes the bytes on the wire.
	 */
	private static final int fieldNumberAttackerId = 2;
	private static final int fieldNumberLatitude = 3;
	private static final int fieldNumberLongitude = 4;
	private static final int fieldNumberDamage = 5;
	private static final int fieldNumberRemainHp = 6;
	private static final int fieldNumberIsAttackBlocked = 7;
	private static final int fieldNumberAttackTarget = 8;
	private static final int fieldNumberCooldownInterval = 9;
	private static final int fieldNumberEp = 10;
	private static final int fieldNumberXp = 11;
	private static final int fieldNumberAttackeeLatitude = 12;
	private static final int fieldNumberAttackeeLongitude = 13;
	private static final int fieldNumberAttackerUserName = 14;
	private static final int fieldNumberAttackerRaceType = 15;
	/**
	 * From 16 upward a field's tag no longer fits in one varint byte: for field 19 (criticalHit)
	 * the tag is 19 shifted left by three, which is 152 and takes two bytes, so the boolean costs
	 * three bytes in all.
	 */
	private static final int fieldNumberAttackerGender = 16;
	private static final int fieldNumberDefenseTarget = 17;
	private static final int fieldNumberBonusDamage = 18;
	private static final int fieldNumberCriticalHit = 19;

	// Fields
	private final int attackeeId;
	private final int attackerId;
	private final double latitude;
	private final double longitude;
	private final int damage;
	private final int remainHp;
	private final boolean isAttackBlocked;
	private final ResponseAttackTarget attackTarget;
	private final int cooldownInterval;
	private final int ep;
	/**
	 * Each optional value is paired with a has flag. When the flag is false the value keeps the
	 * Builder's Java default (0, 0.0, false or null) and is neither sized, written nor printed.
	 */
	private final boolean hasEp;
	private final int xp;
	private final boolean hasXp;
	private final double attackeeLatitude;
	private final boolean hasAttackeeLatitude;
	private final double attackeeLongitude;
	private final boolean hasAttackeeLongitude;
	private final String attackerUserName;
	private final boolean hasAttackerUserName;
	private final RaceType attackerRaceType;
	private final boolean hasAttackerRaceType;
	private final Gender attackerGender;
	private final boolean hasAttackerGender;
	private final ResponseAttackTarget defenseTarget;
	private final boolean hasDefenseTarget;
	private final int bonusDamage;
	private final boolean hasBonusDamage;
	private final boolean criticalHit;
	private final boolean hasCriticalHit;

	/**
	 * Returns a fresh Builder with every presence flag false; the expected order is newBuilder,
	 * then the setters, then build.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Private constructor only.
	 */
	private AttackUserResponse(Builder builder) {
		// Check that all required fields are included
		if (!builder.hasAttackeeId || !builder.hasAttackerId || !builder.hasLatitude || !builder.hasLongitude || !builder.hasDamage || !builder.hasRemainHp || !builder.hasIsAttackBlocked || !builder.hasAttackTarget || !builder.hasCooldownInterval) {
			// All nine required flags are reported in one message, each as true or false. If only
			// cooldownInterval was never set, for example, the text ends in cooldownInterval:false
			// and the other eight show true.
			throw new net.jarlehansen.protobuf.javame.UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
				" attackeeId:" + builder.hasAttackeeId + 
				" attackerId:" + builder.hasAttackerId + 
				" latitude:" + builder.hasLatitude + 
				" longitude:" + builder.hasLongitude + 
				" damage:" + builder.hasDamage + 
				" remainHp:" + builder.hasRemainHp + 
				" isAttackBlocked:" + builder.hasIsAttackBlocked + 
				" attackTarget:" + builder.hasAttackTarget + 
				" cooldownInterval:" + builder.hasCooldownInterval);
		}

		// Required values are copied without flags because the check above guarantees they were
		// set; each optional value is copied together with its flag so the two stay in step.
		this.attackeeId = builder.attackeeId;
		this.attackerId = builder.attackerId;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.damage = builder.damage;
		this.remainHp = builder.remainHp;
		this.isAttackBlocked = builder.isAttackBlocked;
		this.attackTarget = builder.attackTarget;
		this.cooldownInterval = builder.cooldownInterval;
		this.ep = builder.ep;
		this.hasEp = builder.hasEp;
		this.xp = builder.xp;
		this.hasXp = builder.hasXp;
		this.attackeeLatitude = builder.attackeeLatitude;
		this.hasAttackeeLatitude = builder.hasAttackeeLatitude;
		this.attackeeLongitude = builder.attackeeLongitude;
		this.hasAttackeeLongitude = builder.hasAttackeeLongitude;
		this.attackerUserName = builder.attackerUserName;
		this.hasAttackerUserName = builder.hasAttackerUserName;
		this.attackerRaceType = builder.attackerRaceType;
		this.hasAttackerRaceType = builder.hasAttackerRaceType;
		this.attackerGender = builder.attackerGender;
		this.hasAttackerGender = builder.hasAttackerGender;
		this.defenseTarget = builder.defenseTarget;
		this.hasDefenseTarget = builder.hasDefenseTarget;
		this.bonusDamage = builder.bonusDamage;
		this.hasBonusDamage = builder.hasBonusDamage;
		this.criticalHit = builder.criticalHit;
		this.hasCriticalHit = builder.hasCriticalHit;
	}

	/**
	 * Required
	 */
	public int getAttackeeId() {
		return attackeeId;
	}

	/**
	 * Required
	 */
	public int getAttackerId() {
		return attackerId;
	}

	/**
	 * Required
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Required
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Required
	 */
	public int getDamage() {
		return damage;
	}

	/**
	 * Required
	 */
	public int getRemainHp() {
		return remainHp;
	}

	/**
	 * Required
	 */
	public boolean getIsAttackBlocked() {
		return isAttackBlocked;
	}

	/**
	 * Required
	 */
	public ResponseAttackTarget getAttackTarget() {
		return attackTarget;
	}

	/**
	 * Required
	 */
	public int getCooldownInterval() {
		return cooldownInterval;
	}

	/**
	 * Optional
	 */
	public int getEp() {
		// Returns 0 when hasEp is false, so a caller must check hasEp to tell an absent value from
		// an explicit zero.
		return ep;
	}

	/**
	 * Optional
	 */
	public boolean hasEp() {
		return hasEp;
	}

	/**
	 * Optional
	 */
	public int getXp() {
		return xp;
	}

	/**
	 * Optional
	 */
	public boolean hasXp() {
		return hasXp;
	}

	/**
	 * Optional
	 */
	public double getAttackeeLatitude() {
		return attackeeLatitude;
	}

	/**
	 * Optional
	 */
	public boolean hasAttackeeLatitude() {
		return hasAttackeeLatitude;
	}

	/**
	 * Optional
	 */
	public double getAttackeeLongitude() {
		return attackeeLongitude;
	}

	/**
	 * Optional
	 */
	public boolean hasAttackeeLongitude() {
		return hasAttackeeLongitude;
	}

	/**
	 * Optional
	 */
	public String getAttackerUserName() {
		// Returns null when no name was set, as the Builder field starts out null.
		return attackerUserName;
	}

	/**
	 * Optional
	 */
	public boolean hasAttackerUserName() {
		return hasAttackerUserName;
	}

	/**
	 * Optional
	 */
	public RaceType getAttackerRaceType() {
		return attackerRaceType;
	}

	/**
	 * Optional
	 */
	public boolean hasAttackerRaceType() {
		return hasAttackerRaceType;
	}

	/**
	 * Optional
	 */
	public Gender getAttackerGender() {
		return attackerGender;
	}

	/**
	 * Optional
	 */
	public boolean hasAttackerGender() {
		return hasAttackerGender;
	}

	/**
	 * Optional
	 */
	public ResponseAttackTarget getDefenseTarget() {
		return defenseTarget;
	}

	/**
	 * Optional
	 */
	public boolean hasDefenseTarget() {
		return hasDefenseTarget;
	}

	/**
	 * Optional
	 */
	public int getBonusDamage() {
		return bonusDamage;
	}

	/**
	 * Optional
	 */
	public boolean hasBonusDamage() {
		return hasBonusDamage;
	}

	/**
	 * Optional
	 */
	public boolean getCriticalHit() {
		return criticalHit;
	}

	/**
	 * Optional
	 */
	public boolean hasCriticalHit() {
		return hasCriticalHit;
	}

	/**
	 * Required fields are always listed, and each optional field appears only when its flag is
	 * set. Nested messages print through their own toString, and each entry is followed by three
	 * spaces.
	 */
	public String toString() {
		String retValue = "";

		retValue += this.getClass().getName() + "(";
		retValue += "attackeeId = " + this.attackeeId + "   ";
		retValue += "attackerId = " + this.attackerId + "   ";
		retValue += "latitude = " + this.latitude + "   ";
		retValue += "longitude = " + this.longitude + "   ";
		retValue += "damage = " + this.damage + "   ";
		retValue += "remainHp = " + this.remainHp + "   ";
		retValue += "isAttackBlocked = " + this.isAttackBlocked + "   ";
		retValue += "attackTarget = " + this.attackTarget + "   ";
		retValue += "cooldownInterval = " + this.cooldownInterval + "   ";
		if (hasEp) {
			retValue += "ep = " + this.ep + "   ";
		}
		if (hasXp) {
			retValue += "xp = " + this.xp + "   ";
		}
		if (hasAttackeeLatitude) {
			retValue += "attackeeLatitude = " + this.attackeeLatitude + "   ";
		}
		if (hasAttackeeLongitude) {
			retValue += "attackeeLongitude = " + this.attackeeLongitude + "   ";
		}
		if (hasAttackerUserName) {
			retValue += "attackerUserName = " + this.attackerUserName + "   ";
		}
		if (hasAttackerRaceType) {
			retValue += "attackerRaceType = " + this.attackerRaceType + "   ";
		}
		if (hasAttackerGender) {
			retValue += "attackerGender = " + this.attackerGender + "   ";
		}
		if (hasDefenseTarget) {
			retValue += "defenseTarget = " + this.defenseTarget + "   ";
		}
		if (hasBonusDamage) {
			retValue += "bonusDamage = " + this.bonusDamage + "   ";
		}
		if (hasCriticalHit) {
			retValue += "criticalHit = " + this.criticalHit + "   ";
		}
		retValue += ")";
		return retValue;
	}

	/**
	 * Compute the total packet size.
	 */
	public int computeSize() {
		// Callers that frame this message depend on this total matching exactly the bytes
		// writeFields emits, just as writeFields here uses the children's computeSize as their
		// length prefixes. For example, latitude as a double costs one tag byte plus eight value
		// bytes, nine in all.
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackeeId, attackeeId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackerId, attackerId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberDamage, damage);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberRemainHp, remainHp);
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsAttackBlocked, isAttackBlocked);
		// attackTarget, field 8, is left out here and counted in computeNestedMessageSize instead,
		// so it is counted exactly once.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCooldownInterval, cooldownInterval);
		if (hasEp) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
		}
		if (hasXp) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
		}
		if (hasAttackeeLatitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberAttackeeLatitude, attackeeLatitude);
		}
		if (hasAttackeeLongitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberAttackeeLongitude, attackeeLongitude);
		}
		if (hasAttackerUserName) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberAttackerUserName, attackerUserName);
		}
		if (hasBonusDamage) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberBonusDamage, bonusDamage);
		}
		if (hasCriticalHit) {
			totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberCriticalHit, criticalHit);
		}
		// All embedded messages are added at the end; the order of addition does not affect the
		// total.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Each nested body size comes from that message's own computeSize, and computeMessageSize adds
	 * the tag and the varint length prefix. attackTarget is always counted because it is required,
	 * the other three only when their flags are set, which matches the conditions in writeFields.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;

		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackTarget, attackTarget.computeSize());
		if (hasAttackerRaceType) {
		    messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackerRaceType, attackerRaceType.computeSize());
		}
		if (hasAttackerGender) {
		    messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackerGender, attackerGender.computeSize());
		}
		if (hasDefenseTarget) {
		    messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefenseTarget, defenseTarget.computeSize());
		}

		return messageSize;
	}

	/**
	 * Write the content of the fields to the output writer.
	 */
	public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter outputWriter) throws java.io.IOException {
		// Fields go out in ascending field-number order, 1 through 19. Each optional field is
		// guarded by the same flag test that computeSize uses, so the size and the written bytes
		// stay equal.
		outputWriter.writeInt(fieldNumberAttackeeId, attackeeId);
		outputWriter.writeInt(fieldNumberAttackerId, attackerId);
		outputWriter.writeDouble(fieldNumberLatitude, latitude);
		outputWriter.writeDouble(fieldNumberLongitude, longitude);
		outputWriter.writeInt(fieldNumberDamage, damage);
		outputWriter.writeInt(fieldNumberRemainHp, remainHp);
		outputWriter.writeBoolean(fieldNumberIsAttackBlocked, isAttackBlocked);

			// Write sub message
			outputWriter.writeMessage(fieldNumberAttackTarget, attackTarget.computeSize());
			// The length written just before comes from attackTarget.computeSize, so that
			// message's computeSize and writeFields must agree, or the reader would take the wrong
			// number of bytes as the sub-message.
			attackTarget.writeFields(outputWriter);
		outputWriter.writeInt(fieldNumberCooldownInterval, cooldownInterval);
		if (hasEp) {
			outputWriter.writeInt(fieldNumberEp, ep);
		}
		if (hasXp) {
			outputWriter.writeInt(fieldNumberXp, xp);
		}
		if (hasAttackeeLatitude) {
			outputWriter.writeDouble(fieldNumberAttackeeLatitude, attackeeLatitude);
		}
		if (hasAttackeeLongitude) {
			outputWriter.writeDouble(fieldNumberAttackeeLongitude, attackeeLongitude);
		}
		if (hasAttackerUserName) {
			outputWriter.writeString(fieldNumberAttackerUserName, attackerUserName);
		}

			// Each optional nested message takes the same two steps as attackTarget: a header
			// carrying its computed size, then its own fields, and only when its flag is set.
			if (hasAttackerRaceType) {
				// Write sub message
				outputWriter.writeMessage(fieldNumberAttackerRaceType, attackerRaceType.computeSize());
				attackerRaceType.writeFields(outputWriter);
			}


			if (hasAttackerGender) {
				// Write sub message
				outputWriter.writeMessage(fieldNumberAttackerGender, attackerGender.computeSize());
				attackerGender.writeFields(outputWriter);
			}


			if (hasDefenseTarget) {
				// Write sub message
				outputWriter.writeMessage(fieldNumberDefenseTarget, defenseTarget.computeSize());
				defenseTarget.writeFields(outputWriter);
			}


		if (hasBonusDamage) {
			outputWriter.writeInt(fieldNumberBonusDamage, bonusDamage);
		}
		if (hasCriticalHit) {
			outputWriter.writeBoolean(fieldNumberCriticalHit, criticalHit);
		}
		// Called once at the end, after every field, nested ones included, has been handed to the
		// writer.
		outputWriter.writeData();
	}

	/**
	 * Parses the fields and creates a new instance of this type.
	 */
	static AttackUserResponse parseFields(net.jarlehansen.protobuf.javame.input.InputReader inputReader) throws java.io.IOException {
		// Works one field number ahead. The loop runs while the number is positive, so a zero or
		// negative value from the reader ends parsing. A field that appears twice keeps its last
		// value, because each setter overwrites the previous one.
		int nextFieldNumber = getNextFieldNumber(inputReader);
		boolean fieldFound;
		Builder builder = AttackUserResponse.newBuilder();

		while (nextFieldNumber > 0) {
			fieldFound = populateBuilderWithField(inputReader, builder, nextFieldNumber);

			// Always look one field ahead - therefore automatically detect end of fields
			if (fieldFound) {
				nextFieldNumber = getNextFieldNumber(inputReader);
			} else {
				// A number no case matched still has content in the stream; this consumes it so
				// that the next getNextFieldNumber reads a real tag instead of leftover value
				// bytes.
				inputReader.getPreviousTagDataTypeAndReadContent();
				nextFieldNumber = getNextFieldNumber(inputReader);
			}
		}

		// build throws UninitializedMessageException if any required field never arrived, so a
		// truncated input fails here rather than returning part of a message.
		return builder.build();
	}

	/**
	 * Extracts the next field number by reading the tag and wire type value.
	 */
	static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader inputReader) throws java.io.IOException {
		// All field-number reads in this class, outer and nested, pass through this single method.
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Add the specific field data into this builder.
	 */
	static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader inputReader, Builder builder, int fieldNumber) throws java.io.IOException {
		// Returns true when fieldNumber matches one of the nineteen cases and the value has been
		// read into the builder, and false otherwise; for false, parseFields skips that field's
		// content.
		boolean huntForNextFieldNumber = true;

		switch (fieldNumber) {
				case fieldNumberAttackeeId: {
					builder.setAttackeeId(inputReader.readInt(fieldNumberAttackeeId));
					break;
				}
				case fieldNumberAttackerId: {
					builder.setAttackerId(inputReader.readInt(fieldNumberAttackerId));
					break;
				}
				case fieldNumberLatitude: {
					builder.setLatitude(inputReader.readDouble(fieldNumberLatitude));
					break;
				}
				case fieldNumberLongitude: {
					builder.setLongitude(inputReader.readDouble(fieldNumberLongitude));
					break;
				}
				case fieldNumberDamage: {
					builder.setDamage(inputReader.readInt(fieldNumberDamage));
					break;
				}
				case fieldNumberRemainHp: {
					builder.setRemainHp(inputReader.readInt(fieldNumberRemainHp));
					break;
				}
				case fieldNumberIsAttackBlocked: {
					builder.setIsAttackBlocked(inputReader.readBoolean(fieldNumberIsAttackBlocked));
					break;
				}
			case fieldNumberAttackTarget: {
					// Read sub messages as individual data (byte[])
					java.util.Vector vcAttackTarget = inputReader.readMessages(fieldNumberAttackTarget);
					byte[] eachBinData;

					// Parse each nested (sub) message
                    for (int i = 0; i < vcAttackTarget.size(); i++) {
                    	// readMessages returns every occurrence of field 8 as its own byte array.
                    	// Each element is parsed into a fresh builder and set in turn, so with
                    	// several occurrences the last one decoded wins. With none,
                    	// hasAttackTarget stays false and build later throws.
                    	eachBinData = (byte[])vcAttackTarget.elementAt(i);    
						ResponseAttackTarget.Builder builderAttackTarget = ResponseAttackTarget.newBuilder();
						// A separate reader over just this element's bytes keeps the nested fields
						// apart from the outer stream; it uses the same static handler.
						net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

						int nestedFieldAttackTarget;
						boolean boolAttackTarget = true;
						// Keeps passing field numbers to
						// ResponseAttackTarget.populateBuilderWithField until that method returns
						// false. There is no skip step here as there is in parseFields, so the
						// loop ends at the first number that method does not accept.
						while (boolAttackTarget) {
							nestedFieldAttackTarget = getNextFieldNumber(innerInputReader);
    						boolAttackTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderAttackTarget, nestedFieldAttackTarget);
						}

						eachBinData = null;
						innerInputReader = null;

						// Create the nested (sub) message
						builder.setAttackTarget(builderAttackTarget.build());
					}
					huntForNextFieldNumber = true;
					break;
				}
				case fieldNumberCooldownInterval: {
					builder.setCooldownInterval(inputReader.readInt(fieldNumberCooldownInterval));
					break;
				}
				case fieldNumberEp: {
					builder.setEp(inputReader.readInt(fieldNumberEp));
					break;
				}
				case fieldNumberXp: {
					builder.setXp(inputReader.readInt(fieldNumberXp));
					break;
				}
				case fieldNumberAttackeeLatitude: {
					builder.setAttackeeLatitude(inputReader.readDouble(fieldNumberAttackeeLatitude));
					break;
				}
				case fieldNumberAttackeeLongitude: {
					builder.setAttackeeLongitude(inputReader.readDouble(fieldNumberAttackeeLongitude));
					break;
				}
				case fieldNumberAttackerUserName: {
					builder.setAttackerUserName(inputReader.readString(fieldNumberAttackerUserName));
					break;
				}

			case fieldNumberAttackerRaceType: {
					// Read sub messages as individual data (byte[])
					java.util.Vector vcAttackerRaceType = inputReader.readMessages(fieldNumberAttackerRaceType);
					byte[] eachBinData;

					// Parse each nested (sub) message
                    for (int i = 0; i < vcAttackerRaceType.size(); i++) {
                    	// Race type arrives as an embedded message, not a plain number, and is
                    	// parsed the same way as attackTarget. Because it is optional, its absence
                    	// leaves hasAttackerRaceType false without making build fail.
                    	eachBinData = (byte[])vcAttackerRaceType.elementAt(i);    
						RaceType.Builder builderAttackerRaceType = RaceType.newBuilder();
						net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

						int nestedFieldAttackerRaceType;
						boolean boolAttackerRaceType = true;
						while (boolAttackerRaceType) {
							nestedFieldAttackerRaceType = getNextFieldNumber(innerInputReader);
    						boolAttackerRaceType = RaceType.populateBuilderWithField(innerInputReader, builderAttackerRaceType, nestedFieldAttackerRaceType);
						}

						eachBinData = null;
						innerInputReader = null;

						// Create the nested (sub) message
						builder.setAttackerRaceType(builderAttackerRaceType.build());
					}
					huntForNextFieldNumber = true;
					break;
				}

			case fieldNumberAttackerGender: {
					// Read sub messages as individual data (byte[])
					java.util.Vector vcAttackerGender = inputReader.readMessages(fieldNumberAttackerGender);
					byte[] eachBinData;

					// Parse each nested (sub) message
                    for (int i = 0; i < vcAttackerGender.size(); i++) {
                    	// Gender also arrives as an embedded message and is parsed element by
                    	// element like race type; the last element decoded is the one kept.
                    	eachBinData = (byte[])vcAttackerGender.elementAt(i);    
						Gender.Builder builderAttackerGender = Gender.newBuilder();
						net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

						int nestedFieldAttackerGender;
						boolean boolAttackerGender = true;
						while (boolAttackerGender) {
							nestedFieldAttackerGender = getNextFieldNumber(innerInputReader);
    						boolAttackerGender = Gender.populateBuilderWithField(innerInputReader, builderAttackerGender, nestedFieldAttackerGender);
						}

						eachBinData = null;
						innerInputReader = null;

						// Create the nested (sub) message
						builder.setAttackerGender(builderAttackerGender.build());
					}
					huntForNextFieldNumber = true;
					break;
				}

			case fieldNumberDefenseTarget: {
					// Read sub messages as individual data (byte[])
					java.util.Vector vcDefenseTarget = inputReader.readMessages(fieldNumberDefenseTarget);
					byte[] eachBinData;

					// Parse each nested (sub) message
                    for (int i = 0; i < vcDefenseTarget.size(); i++) {
                    	// Field 17 uses the same ResponseAttackTarget type as field 8, but with
                    	// its own builder for each element, so the defense target and the attack
                    	// target never share state.
                    	eachBinData = (byte[])vcDefenseTarget.elementAt(i);    
						ResponseAttackTarget.Builder builderDefenseTarget = ResponseAttackTarget.newBuilder();
						net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

						int nestedFieldDefenseTarget;
						boolean boolDefenseTarget = true;
						while (boolDefenseTarget) {
							nestedFieldDefenseTarget = getNextFieldNumber(innerInputReader);
    						boolDefenseTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderDefenseTarget, nestedFieldDefenseTarget);
						}

						eachBinData = null;
						innerInputReader = null;

						// Create the nested (sub) message
						builder.setDefenseTarget(builderDefenseTarget.build());
					}
					huntForNextFieldNumber = true;
					break;
				}

				case fieldNumberBonusDamage: {
					builder.setBonusDamage(inputReader.readInt(fieldNumberBonusDamage));
					break;
				}
				case fieldNumberCriticalHit: {
					builder.setCriticalHit(inputReader.readBoolean(fieldNumberCriticalHit));
					break;
				}
			// Any number outside 1 to 19, including zero, ends up here; it reports false without
			// reading the field's content, leaving that to the caller.
			default: {
				huntForNextFieldNumber = false;
				break;
			}
		}

		return huntForNextFieldNumber;
	}

	/**
	 * Replaces the handler for every reader this class constructs from now on, nested readers
	 * included; a reader already constructed was passed the previous handler object.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		AttackUserResponse.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * The whole array is read as a single message, with parsing ending when the reader yields a
	 * field number that is not positive.
	 */
	public static AttackUserResponse parseFrom(byte[] data) throws java.io.IOException {
		net.jarlehansen.protobuf.javame.input.InputReader inputReader = new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler);
		return parseFields(inputReader);
	}

	/**
	 * Parses from the stream with the same loop as the byte-array overload, using the current
	 * static handler.
	 */
	public static AttackUserResponse parseFrom(java.io.InputStream inputStream) throws java.io.IOException {
		net.jarlehansen.protobuf.javame.input.InputReader inputReader = new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	/**
	 * Reads a size prefix with DelimitedSizeUtil first, then passes that size together with the
	 * stream to DelimitedInputStream before the usual parse. The required-field check in build
	 * still applies to the result.
	 */
	public static AttackUserResponse parseDelimitedFrom(java.io.InputStream inputStream) throws java.io.IOException {
		int size = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
		net.jarlehansen.protobuf.javame.input.DelimitedInputStream delimitedInputStream = new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, size);
		net.jarlehansen.protobuf.javame.input.InputReader inputReader = new net.jarlehansen.protobuf.javame.input.InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

    /**
     * Mutable and reusable: build can be called more than once, and each call makes a new message
     * from the current values. The has flags only ever go from false to true, as there is no
     * clearing method.
     */
    public static class Builder {
		private int attackeeId;
		private int attackerId;
		private double latitude;
		private double longitude;
		private int damage;
		private int remainHp;
		private boolean isAttackBlocked;
		private ResponseAttackTarget attackTarget;
		private int cooldownInterval;
		private int ep;
		private int xp;
		private double attackeeLatitude;
		private double attackeeLongitude;
		private String attackerUserName;
		private RaceType attackerRaceType;
		private Gender attackerGender;
		private ResponseAttackTarget defenseTarget;
		private int bonusDamage;
		private boolean criticalHit;

		/**
		 * Presence flags all start false; the message constructor checks only the first nine, and
		 * the rest decide what is sized, written and printed.
		 */
		private boolean hasAttackeeId = false;
		private boolean hasAttackerId = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;
		private boolean hasDamage = false;
		private boolean hasRemainHp = false;
		private boolean hasIsAttackBlocked = false;
		private boolean hasAttackTarget = false;
		private boolean hasCooldownInterval = false;
		private boolean hasEp = false;
		private boolean hasXp = false;
		private boolean hasAttackeeLatitude = false;
		private boolean hasAttackeeLongitude = false;
		private boolean hasAttackerUserName = false;
		private boolean hasAttackerRaceType = false;
		private boolean hasAttackerGender = false;
		private boolean hasDefenseTarget = false;
		private boolean hasBonusDamage = false;
		private boolean hasCriticalHit = false;

		/**
		 * Private, so a Builder is obtained only through AttackUserResponse.newBuilder.
		 */
		private Builder() {
		}

		/**
		 * Each setter stores the value, marks the field present and returns this so that calls can
		 * be chained; calling a setter again simply overwrites the value.
		 */
		public Builder setAttackeeId(int value) {
			this.attackeeId = value;
			this.hasAttackeeId = true;
			return this;
		}

		public Builder setAttackerId(int value) {
			this.attackerId = value;
			this.hasAttackerId = true;
			return this;
		}

		public Builder setLatitude(double value) {
			this.latitude = value;
			this.hasLatitude = true;
			return this;
		}

		public Builder setLongitude(double value) {
			this.longitude = value;
			this.hasLongitude = true;
			return this;
		}

		public Builder setDamage(int value) {
			this.damage = value;
			this.hasDamage = true;
			return this;
		}

		public Builder setRemainHp(int value) {
			this.remainHp = value;
			this.hasRemainHp = true;
			return this;
		}

		public Builder setIsAttackBlocked(boolean value) {
			this.isAttackBlocked = value;
			this.hasIsAttackBlocked = true;
			return this;
		}

		/**
		 * Parsing calls this once for each decoded occurrence of field 8, so the last one decoded
		 * is the one kept.
		 */
		public Builder setAttackTarget(ResponseAttackTarget value) {
			this.attackTarget = value;
			this.hasAttackTarget = true;
			return this;
		}

		public Builder setCooldownInterval(int value) {
			this.cooldownInterval = value;
			this.hasCooldownInterval = true;
			return this;
		}

		public Builder setEp(int value) {
			this.ep = value;
			this.hasEp = true;
			return this;
		}

		public Builder setXp(int value) {
			this.xp = value;
			this.hasXp = true;
			return this;
		}

		public Builder setAttackeeLatitude(double value) {
			this.attackeeLatitude = value;
			this.hasAttackeeLatitude = true;
			return this;
		}

		public Builder setAttackeeLongitude(double value) {
			this.attackeeLongitude = value;
			this.hasAttackeeLongitude = true;
			return this;
		}

		/**
		 * Marks the name present whatever string is passed, so that computeSize and writeFields
		 * include field 14 from then on.
		 */
		public Builder setAttackerUserName(String value) {
			this.attackerUserName = value;
			this.hasAttackerUserName = true;
			return this;
		}

		public Builder setAttackerRaceType(RaceType value) {
			this.attackerRaceType = value;
			this.hasAttackerRaceType = true;
			return this;
		}

		public Builder setAttackerGender(Gender value) {
			this.attackerGender = value;
			this.hasAttackerGender = true;
			return this;
		}

		public Builder setDefenseTarget(ResponseAttackTarget value) {
			this.defenseTarget = value;
			this.hasDefenseTarget = true;
			return this;
		}

		public Builder setBonusDamage(int value) {
			this.bonusDamage = value;
			this.hasBonusDamage = true;
			return this;
		}

		public Builder setCriticalHit(boolean value) {
			this.criticalHit = value;
			this.hasCriticalHit = true;
			return this;
		}

		/**
		 * Throws UninitializedMessageException when any of the nine required fields is unset. The
		 * Builder keeps its values, so a caller can set the missing ones and call build again.
		 */
		public AttackUserResponse build() {
			return new AttackUserResponse(this);
		}
	}
}
