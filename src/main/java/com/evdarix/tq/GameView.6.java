package com.evdarix.tq;

import android.view.View;
import com.evdarix.tq.consts.Sounds;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.utils.LocationCalc;
import java.util.HashMap;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameView extends View 
{
	/**
	 * This flag is static, so it is shared by every GameView instance.
	 */
	static boolean m_needToSort;

	private GameFrameView m_gameFrameView;
	private Player m_playerGameObject;
	private GameObject m_deadElfPinObject;
	private int m_blinkRedCounter = 0;
	private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;
	private MapView m_mapView;

	/**
	 * Three cases: both sides known locally animate a projectile, only the attackee known animates
	 * from the message coordinates, and only the creature known animates toward the attackee
	 * coordinates in the message. If neither is known, nothing is animated, but the enemy
	 * bookkeeping at the end still runs.
	 */
	public void AddWorldCreatureAttack(final WorldCreatureAttack worldCreatureAttack, final long timeStamp)
	{
		final long worldCreatureId = worldCreatureAttack.getWorldCreatureId();
		final long attackeeId = worldCreatureAttack.getAttackeeId();

		final EnemyObject enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);

		int imageId;
		if(worldCreatureAttack.hasImageId())
		{
			imageId = worldCreatureAttack.getImageId();
		}
		else
		{
			imageId = worldCreatureAttack.getCreatureId();
		}

		// -1 means no overlay or modifier. The message values are used only when the creature has
		// no local object; otherwise the local object's values win.
		long colorOverlay = -1;
		int hslModifier = -1;

		WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(worldCreatureId);

		if(worldCreatureObject == null)
		{
			if(worldCreatureAttack.hasColorOverlay())
				colorOverlay = worldCreatureAttack.getColorOverlay();

			if(worldCreatureAttack.hasHslModifier())
				hslModifier = worldCreatureAttack.getHslModifier();
		}
		else
		{
			colorOverlay = worldCreatureObject.GetColorOverlay();
			hslModifier = worldCreatureObject.GetHslmodifier();

			final GeoPoint geoPoint = worldCreatureObject.GetGeoPoint();
			final double newLatitude = worldCreatureAttack.getLatitude();
			final double newLongitude = worldCreatureAttack.getLongitude();

			// Only a latitude change flags a re-sort. A move in longitude alone leaves
			// m_needToSort untouched.
			if(geoPoint != null && geoPoint.GetLatitude() != newLatitude)
				m_needToSort = true;

			// The position is updated before it is cloned below, so the projectile starts from the
			// creature's new position.
			worldCreatureObject.SetGeoPointCoords(newLatitude, newLongitude);

			if(enemy != null)
				enemy.SetGeoPoint(worldCreatureObject.GetGeoPoint());

			if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureId)
				m_gameFrameView.UpdateDialogsDistance();

			// An attacking creature has its deletion countdown restarted.
			worldCreatureObject.ResetTimeToDeletion();
		}

		MultiBearingGameObject attackeeGameObject = null;

		final long playerId = m_playerGameObject.GetId();

		if(attackeeId == playerId)
		{
			attackeeGameObject = m_playerGameObject;

			// Combat mode starts when the attack is received, before the projectile lands.
			MediaManager.GetInstance().StartCombatMode();
		}
		else
		{
			attackeeGameObject = GetUserObject(attackeeId);
		}

		if(attackeeGameObject != null || worldCreatureObject != null)
		{
			if(attackeeGameObject != null && worldCreatureObject != null)
			{
				// The endpoints are cloned so later moves of either object do not shift the
				// animation path.
				final GeoPoint startGeoPoint = (GeoPoint)worldCreatureObject.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = (GeoPoint)attackeeGameObject.GetGeoPoint().clone();

				// The shown damage is capped at the attackee's HP before the hit, since SetHp runs
				// only later in the listener. For example, damage 30 against 12 HP shows 12.
				final PopUpObject damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
						Math.min(worldCreatureAttack.getDamage(), attackeeGameObject.GetHp()),
						attackeeGameObject.GetScaledHeight());

				final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				worldCreatureObject.SetBearing(LocationCalc.GetBearing(bearingDegree), 0);

				final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						// The effects below wait until the projectile arrives. The attackee is
						// looked up again because it may have gone in the meantime.
						m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

						MultiBearingGameObject attackeeGameObject = null;
						boolean isJustAttackerAttacked = false;
						int gender = Gender.GenderEnum.MALE;

						final long attackeeId = worldCreatureAttack.getAttackeeId();

						if(attackeeId == m_playerGameObject.GetId())
						{
							attackeeGameObject = m_playerGameObject;
							isJustAttackerAttacked = true;
							gender = m_playerGameObject.GetGender(); 

							// The red blink is armed only while the view is shown.
							if(isShown())
								m_blinkRedCounter = 4;
						}
						else
						{
							attackeeGameObject = GetUserObject(attackeeId);
						}

						final int remainHp = worldCreatureAttack.getRemainHp();
						final int damage = worldCreatureAttack.getDamage();

						if(attackeeGameObject != null)
						{
							// A non-player attackee is always a UserObject, since it comes from
							// GetUserObject.
							if(isJustAttackerAttacked == false)
								gender = ((UserObject)attackeeGameObject).GetGender();

							// HP is written only for a damaging hit. Blocked or zero-damage
							// attacks leave HP as it was.
							if(damage > 0)
							{
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if(remainHp <= 0)
								{
									int soundId = 0;

									if(attackeeGameObject == m_playerGameObject)
									{
										if(m_playerGameObject.IsAlive())
										{
											if(gender == Gender.GenderEnum.FEMALE)
												soundId = R.raw.elffemale4;
											else
												soundId = R.raw.elf4;

// Play hit sound and vibration (player has died)
PlayGameViewSound(R.raw.hit, true, null, true);

// Play elf death voice (player has died)
PlayGameViewSound(soundId, false, null, true);

											// A teleported player's pin goes to the displayed
											// position; otherwise it goes to the real location.
											if(m_playerGameObject.IsTeleported())
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											else
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
										}
									}
									else
									{
										if(gender == Gender.GenderEnum.FEMALE)
											soundId = R.raw.elffemale4;
										else
											soundId = R.raw.elf4;

										if(attackeeGameObject.IsAlive())
										{
// Play hit sound (Attackee has died)
PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);

// Play elf death voice (Attackee has died)
PlayGameViewSound(soundId, false, destinationGeoPoint, false);
										}
									}

									// The kill is recorded on every killing blow, whatever the
									// IsAlive checks above decided.
									addCreatureKillElf(worldCreatureObject, attackeeGameObject, worldCreatureId, attackeeId);
								}
							}

							// Hit or block sounds play only when the attack did not kill,
							// including any zero-damage attack.
							if(damage <= 0 || remainHp > 0)
							{
								int soundId1 = 0;
								int soundId2 = 0;

								if(worldCreatureAttack.getIsAttackBlocked())
								{
// Blocked attack sound
soundId1 = R.raw.block;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale2;
else
	soundId2 = R.raw.elf2;
								}
								else
								{
// Damage attack sound
soundId1 = R.raw.hit;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale3;
else
	soundId2 = R.raw.elf3;
								}

								if(isJustAttackerAttacked)
								{
// Play attack sound and vibration (player has been attacked)
PlayGameViewSound(soundId1, true, null, isJustAttackerAttacked);

// Play elf voice (player has been attacked)
PlayGameViewSound(soundId2, false, null, isJustAttackerAttacked);
								}
								else
								{
// Play attack sound (Attackee has been attacked)
PlayGameViewSound(soundId1, false, destinationGeoPoint, isJustAttackerAttacked);

// Play elf voice (Attackee has been attacked)
PlayGameViewSound(soundId2, false, destinationGeoPoint, isJustAttackerAttacked);
								}
							}

// Show damage number
AddGameObject(true, damagePopUpObject);
						}

						// The attacker is fetched again at arrival because it may have been
						// removed from the map meanwhile.
						final WorldCreatureObject attackerGameObject = m_creaturesIndexMap.get(worldCreatureAttack.getWorldCreatureId());

						if(attackerGameObject != null)
						{
							boolean isDialogOpened = false;

							if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == attackerGameObject.GetId())
								isDialogOpened = true;

							// Once the attackee is killed, a non-persistent attacker fades out
							// unless its dialog is opened with one of the attack dialogs.
							if(worldCreatureAttack.getDamage() > 0 && remainHp <= 0 && attackerGameObject.IsPersistent() == false
							&& (isDialogOpened == false || m_gameFrameView.IsOneOfAttackDialogsOpened() == false))
							{
								attackerGameObject.FadeOut(0);

								// Mark the attacker of the opened dialog as out of sight
								if(isDialogOpened)
									m_gameFrameView.SetDialogGameObjectIsOutOfSight();
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// The launch sound is positional at the creature when another elf is targeted, and
				// non-positional when the player is.
				GeoPoint geoPoint = null;
				boolean isBeingAttacked = false;

				if(attackeeId == m_playerGameObject.GetId())
				{
					isBeingAttacked = true;
				}
				else
				{
					geoPoint = startGeoPoint;
				}

				PlayGameViewSound(Sounds.GetCreatureAttackSound(worldCreatureObject.GetImageId()), false, geoPoint, isBeingAttacked);
			}
			else if(worldCreatureObject == null)
			{
				// With no local creature, the start point comes from the message and no creature
				// is rotated.
				final GeoPoint startGeoPoint = new GeoPoint(worldCreatureAttack.getLatitude(), worldCreatureAttack.getLongitude());
				final GeoPoint destinationGeoPoint = (GeoPoint)attackeeGameObject.GetGeoPoint().clone();

				final PopUpObject damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
						Math.min(worldCreatureAttack.getDamage(), attackeeGameObject.GetHp()),
						attackeeGameObject.GetScaledHeight());

				final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

						MultiBearingGameObject attackeeGameObject = null;
						boolean isJustAttackerAttacked = false;
						int gender = Gender.GenderEnum.MALE;

						final long attackeeId = worldCreatureAttack.getAttackeeId();

						if(attackeeId == m_playerGameObject.GetId())
						{
							attackeeGameObject = m_playerGameObject;
							isJustAttackerAttacked = true;
							gender = m_playerGameObject.GetGender(); 

							// blink red on me
							if(isShown()) {
								m_blinkRedCounter = 4;
							}
						}
						else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						if(attackeeGameObject != null)
						{
							if(isJustAttackerAttacked == false)
								gender = ((UserObject)attackeeGameObject).GetGender();

							int soundId1 = 0;
							int soundId2 = 0;

							final int remainHp = worldCreatureAttack.getRemainHp();
							final int damage = worldCreatureAttack.getDamage();

							if(damage > 0)
							{
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if(remainHp <= 0)
								{
									if(attackeeGameObject == m_playerGameObject)
									{
										if(m_playerGameObject.IsAlive())
										{
											if(gender == Gender.GenderEnum.FEMALE)
												soundId2 = R.raw.elffemale4;
											else
												soundId2 = R.raw.elf4;

// Play hit sound and vibration (player has died)
PlayGameViewSound(R.raw.hit, true, null, true);

// Play elf death voice (player has died)
PlayGameViewSound(soundId2, false, null, true);

											if(m_playerGameObject.IsTeleported())
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											else
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
										}
									}
									else
									{
										if(gender == Gender.GenderEnum.FEMALE)
											soundId2 = R.raw.elffemale4;
										else
											soundId2 = R.raw.elf4;

										if(attackeeGameObject != null && attackeeGameObject.IsAlive())
										{
// Play hit sound (Attackee has died)
PlayGameViewSound(R.raw.hit, false, null, true);

// Play elf death voice (Attackee has died)
PlayGameViewSound(soundId2, false, attackeeGameObject.GetGeoPoint(), false);
										}
									}
								}
							}

							if(damage <= 0 || remainHp > 0)
							{
								if(worldCreatureAttack.getIsAttackBlocked())
								{
// Blocked attack sound
soundId1 = R.raw.block;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale2;
else
	soundId2 = R.raw.elf2;
								}
								else
								{
// Damage attack sound
soundId1 = R.raw.hit;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale3;
else
	soundId2 = R.raw.elf3;
								}

								if(isJustAttackerAttacked)
								{
// Play attack sound and vibration (player has been attacked)
PlayGameViewSound(soundId1, true, null, isJustAttackerAttacked);

// Play elf voice (player has been attacked)
PlayGameViewSound(soundId2, false, null, isJustAttackerAttacked);
								}
								else
								{
// Play attack sound (Attackee has been attacked)
PlayGameViewSound(soundId1, false, destinationGeoPoint, isJustAttackerAttacked);

// Play elf voice (Attackee has been attacked)
PlayGameViewSound(soundId2, false, destinationGeoPoint, isJustAttackerAttacked);
								}
							}
						}

// Show damage number
AddGameObject(true, damagePopUpObject);
					}
				});

				AddGameObject(true, movingObject);

				// Without a local creature, the launch sound plays only when the player is the
				// target. It uses the image id taken from the message.
				if(attackeeGameObject == m_playerGameObject)
					PlayGameViewSound(Sounds.GetCreatureAttackSound(imageId), false, null, true);
			}
			else
			{
				final GeoPoint startGeoPoint = (GeoPoint)worldCreatureObject.GetGeoPoint().clone();
				// With no local attackee, the target point comes from the attackee coordinates in
				// the message.
				final GeoPoint destinationGeoPoint = new GeoPoint(worldCreatureAttack.getAttackeeLatitude(), worldCreatureAttack.getAttackeeLongitude());

				// A destination inside the register viewport is handled at once, with no
				// animation. The return also skips the enemy bookkeeping at the end of this
				// method.
				if(isOutOfRegisterViewPort(destinationGeoPoint) == false)
				{
					updateWorldCreatureAttackWhenAtackeeIsNull(worldCreatureAttack);
					return;
				}

				// The projectile is drawn only when the target lies outside the visible map
				// bounds. Otherwise this branch adds nothing.
				if(m_mapView.getBoundingBox().contains(destinationGeoPoint) == false)
				{
					final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
					worldCreatureObject.SetBearing(LocationCalc.GetBearing(bearingDegree), 0);
					final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

					movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
					{
						@Override
						public void OnFinish()
						{
							updateWorldCreatureAttackWhenAtackeeIsNull(worldCreatureAttack);
						}
					});

					AddGameObject(true, movingObject);

					PlayGameViewSound(Sounds.GetCreatureAttackSound(worldCreatureObject.GetImageId()), false, null, false);
				}
			}
		}

		// This runs for every path except the early return above. Only remainHp exactly 0 with
		// nonzero damage clears enemies, and zero damage with 0 HP changes nothing here.
		final int remainHp = worldCreatureAttack.getRemainHp();

		if(remainHp == 0)
		{
			if(worldCreatureAttack.getDamage() != 0)
				clearEnemiesAfterElfDeath(attackeeId);
		}
		else
		{
			// attackeeGameObject is null when the attackee was unknown. In that case no enemy id
			// is stored.
			if(attackeeGameObject != null)
			{
				// Preserve creature enemy Id and update time
				// since attackee is still alive
				attackeeGameObject.SetCreatureEnemyId(worldCreatureId, timeStamp);

				if(attackeeGameObject == m_playerGameObject)
				{
					// Only the player gets an enemy marker. It is created once and afterwards only
					// has its time refreshed.
					if(enemy == null)
					{
						GeoPoint geoPoint;

						if(worldCreatureObject != null)
						{
							geoPoint = worldCreatureObject.GetGeoPoint();
						}
						else
						{
							// Without a local creature, the marker is placed at the coordinates
							// from the message.
							geoPoint = new GeoPoint(worldCreatureAttack.getLatitude(), worldCreatureAttack.getLongitude());
						}

						setEnemyObject(
								GameObject.Type.CREATURE,
								worldCreatureId,
								geoPoint,
								-1,
								-1,
								imageId,
								colorOverlay,
								hslModifier);
					}
					else
					{
						enemy.SetTime(timeStamp);
					}
				}
			}
		}
	}

	/**
	 * A creature kill is logged only when both names are known. An unknown attacker keeps gender
	 * and race 1, and the creature side is always logged as 1, 1.
	 */
	private void addElfKillCreature(final long attackerId, final long attackeeId, final long playerId, final MultiBearingGameObject attacker, final WorldCreatureObject attackee)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;

		if(attacker != null)
		{
			attackerName = attacker.GetName();

			if(attackerId == playerId)
			{
				attackerGender = m_playerGameObject.GetGender();
				attackerRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackerGender = ((UserObject)attacker).GetGender();
				attackerRace = ((UserObject)attacker).GetRaceType();
			}
		}

		if(attackee != null)
		{
			attackeeName = attackee.GetName();
		}

		if(attackerName != null && attackeeName != null)
		{
			final int attackeeImageId = attackee.GetImageId();

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(attackerId, attackerName, attackeeId, attackeeName, false, true, attackeeImageId, attackerGender, attackerRace, 1, 1);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

	/**
	 * An attacker missing locally falls back to the fields of attackUserResponse. That response
	 * must then be non-null. Fields it lacks stay at 1.
	 */
	private void addElfKillElf(final long attackerId, final long attackeeId, final long playerId, 
			final MultiBearingGameObject attacker, final MultiBearingGameObject attackee, AttackUserResponse attackUserResponse)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;
		int attackeeGender = 1;
		int attackeeRace = 1;

		if(attacker != null)
		{
			attackerName = attacker.GetName();

			if(attackerId == playerId)
			{
				attackerGender = m_playerGameObject.GetGender();
				attackerRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackerGender = ((UserObject)attacker).GetGender();
				attackerRace = ((UserObject)attacker).GetRaceType();
			}
		}
		else
		{
			if(attackUserResponse.hasAttackerUserName())
				attackerName = attackUserResponse.getAttackerUserName();

			if(attackUserResponse.hasAttackerGender())
				attackerGender = attackUserResponse.getAttackerGender().getGender();

			if(attackUserResponse.hasAttackerRaceType())
				attackerRace = attackUserResponse.getAttackerRaceType().getRaceType();
		}

		if(attackee != null)
		{
			attackeeName = attackee.GetName();

			if(attackeeId == playerId)
			{
				attackeeGender = m_playerGameObject.GetGender();
				attackeeRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackeeGender = ((UserObject)attackee).GetGender();
				attackeeRace = ((UserObject)attackee).GetRaceType();
			}
		}

		if(attackerName != null && attackeeName != null)
		{
			// The attackee id, narrowed to int, is passed in the image id slot.
			final int attackeeImageId = (int)attackeeId;

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(attackerId, attackerName, attackeeId, attackeeName, false, false, attackeeImageId, attackerGender, attackerRace, attackeeGender, attackeeRace);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

	/**
	 * The creature side is logged with gender and race 1. The entry is skipped if the creature
	 * object or the attackee is missing, because a name would then be null.
	 */
	private void addCreatureKillElf(final WorldCreatureObject worldCreatureObject, final MultiBearingGameObject attackeeGameObject, final long worldCreatureId, final long attackeeId)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;
		int attackeeGender = 1;
		int attackeeRace = 1;

		if(worldCreatureObject != null)
			attackerName = worldCreatureObject.GetName();

		if(attackeeGameObject != null)
		{
			attackeeName = attackeeGameObject.GetName();

			// The player is matched through Player.GetInstance here rather than a passed player
			// id.
			if(attackeeId == Player.GetInstance().GetId())
			{
				attackeeGender = m_playerGameObject.GetGender();
				attackeeRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackeeGender = ((UserObject)attackeeGameObject).GetGender();
				attackeeRace = ((UserObject)attackeeGameObject).GetRaceType();
			}
		}

		if(attackerName != null && attackeeName != null)
		{
			final int attackerImageId = worldCreatureObject.GetImageId();

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(worldCreatureId, attackerName, attackeeId, attackeeName, true, false, attackerImageId, attackerGender, attackerRace, attackeeGender, attackeeRace);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

}
