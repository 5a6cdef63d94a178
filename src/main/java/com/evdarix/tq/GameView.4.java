package com.evdarix.tq;
import android.view.View;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameView extends View {

	private ArrayList<GameObject> m_gameObjectsList;

	private Player m_playerGameObject;

	private int m_blinkRedCounter;

	private GameObject m_deadElfPinObject;

	private MapView m_mapView;

	private GameFrameView m_gameFrameView;
	
	/**
	 * Resolves both sides of an attack to the player or to visible USER objects, then picks one of
	 * three paths: both known, only the attackee known, or only the attacker known. When neither
	 * is known, no animation is made, but the enemy bookkeeping at the end still runs.
	 */
	public void AddAttackUser(AttackUserResponse attackUserResponse, long timeStamp) {
		MultiBearingGameObject attacker = null;
		MultiBearingGameObject attackee = null;

		int attackerId = attackUserResponse.getAttackerId();
		int attackeeId = attackUserResponse.getAttackeeId();
		long playerId = m_playerGameObject.GetId();

		// The player is matched as attacker first, so combat mode starts only when the player is
		// attacked by someone else.
		if (attackerId == playerId) {
			attacker = m_playerGameObject;
		} else if (attackeeId == playerId) {
			attackee = m_playerGameObject;

			MediaManager.GetInstance().StartCombatMode();
		}

		// Only USER objects are searched, and the scan stops once both sides are found.
		int size = m_gameObjectsList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				GameObject gameObject = m_gameObjectsList.get(i);
				if (gameObject.GetType() == GameObject.Type.USER) {
					long id = gameObject.GetId();
					if (attackerId == id) {
						attacker = (UserObject) gameObject;
					} else if (attackeeId == id) {
						attackee = (UserObject) gameObject;
					}
				}
				if (attacker != null && attackee != null) {
					break;
				}
			}
		}

		// A final copy is needed because the anonymous listeners below capture it, and attacker is
		// reassigned above.
		final MultiBearingGameObject attackerGameObject = attacker;
		if (attacker != null || attackee != null) {
			if (attacker != null && attackee != null) {
				// The points are cloned so the projectile path stays fixed even if either object
				// moves during the animation.
				final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();

				PopUpObject damagePopUp = null;
				PopUpObject rewardPopUp = null;
				// Pop-ups are only built when zoomed in past level 13; at lower zoom the attack
				// shows no damage or reward numbers.
				if (m_mapView.getZoomLevel() > 13) {
					// The shown damage is capped at the attackee's current HP, so 30 damage
					// against 12 HP shows 12.
					damagePopUp = makeDamagePopUp(destinationGeoPoint, Math.min(attackUserResponse.getDamage(), attackee.GetHp()), attackee.GetScaledHeight());
					// A value of -1 marks a reward as absent, and a reward pop-up is made only if
					// XP or EP was sent.
					int xp = -1;
					int ep = -1;
					if (attackUserResponse.hasXp()) {
						xp = attackUserResponse.getXp();
					}
					if (attackUserResponse.hasEp()) {
						ep = attackUserResponse.getEp();
					}
					if (xp != -1 || ep != -1) {
						rewardPopUp = makeRewardPopUp(startGeoPoint, attacker.GetScaledHeight(), false, xp, ep, -1);
					}
				}
				final PopUpObject damagePopUpObject = damagePopUp;
				final PopUpObject rewardPopUpObject = rewardPopUp;
				
				// The attacker is turned to face the target before the projectile starts.
				double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
				attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());

				MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
				// HP, sounds, pop-ups and rewards are applied only when the projectile arrives.
				// Objects are looked up again by id because they may have left the list in the
				// meantime.
				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
					@Override
					public void OnFinish() {
						int attackeeId = attackUserResponse.getAttackeeId();

						m_gameFrameView.OnAttackUser(attackUserResponse);

						boolean critical = false;

						MultiBearingGameObject attackeeGameObject = null;

						boolean vibrate = false;
						int attackeeGender = Gender.GenderEnum.MALE;
						// A hit on the player plays non-positional sound, vibrates, and blinks the
						// view red four times, but only while the view is shown.
						if (attackeeId == m_playerGameObject.GetId()) {
							attackeeGameObject = m_playerGameObject;
							
							critical = true;
							vibrate = true;
							
							attackeeGender = m_playerGameObject.GetGender();							
							if (isShown()) {
								m_blinkRedCounter = 4;
							}
						} else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						int attackerId = attackUserResponse.getAttackerId();
						long playerId = m_playerGameObject.GetId();
						if (attackerId == playerId) {
							critical = true;
						}

						if (attackeeGameObject != null) {
							if (!critical) {
								attackeeGender = ((UserObject) attackeeGameObject).GetGender();								
							}

							int remainHp = attackUserResponse.getRemainHp();
							int damage = attackUserResponse.getDamage();
							
							// HP is updated only on real damage. Kill sounds play only while the
							// target still counts as alive, so one death does not replay them.
							if (damage > 0) {
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if (remainHp <= 0) {
									if (attackUserResponse.getAttackeeId() == playerId) {
										if (m_playerGameObject.IsAlive()) {
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
											}
											
											PlayGameViewSound(R.raw.hit, vibrate, null, critical);											
											PlayGameViewSound(soundId, false, null, critical);
											
											// The dead pin goes to the shown position when
											// teleported, and to the real location otherwise.
											if (m_playerGameObject.IsTeleported()){
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											} else {
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
											}
										}
									} else {
										if (attackeeGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, vibrate, null, critical);											
											PlayGameViewSound(soundId, false, null, critical);
										}
									}

									addElfKillElf(attackerId, attackeeId, playerId, attackerGameObject, attackeeGameObject,
											attackUserResponse);
								}
							}

							// Hit or block sounds play only when the attack did not kill, because
							// the kill path above has its own sounds.
							if (damage <=0 || remainHp > 0){
								int firstSoundId;
								int secondSoundId;

								if (attackUserResponse.getIsAttackBlocked()) {
									firstSoundId = R.raw.block;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale2;
									} else {
										secondSoundId = R.raw.elf2;
									}
								} else {
									firstSoundId = R.raw.hit;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale3;
									} else {
										secondSoundId = R.raw.elf3;
									}								
								}
								
								// Attacks involving the player play without a position; others
								// play at the target's location, vibrating only if the player was
								// hit.
								if (critical) {
									PlayGameViewSound(firstSoundId, vibrate, null, critical);							
									PlayGameViewSound(secondSoundId, false, null, critical);
								} else {
									PlayGameViewSound(firstSoundId, attackeeId == playerId, destinationGeoPoint, critical);							
									PlayGameViewSound(secondSoundId, false, destinationGeoPoint, critical);
								}
							}

							if (damagePopUpObject != null) {
								AddGameObject(true, damagePopUpObject);
							}
							
							if (!critical){
								if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId){
									m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
								}
							}
						}

						// EP goes to any known attacker, but XP is added only to the player.
						MultiBearingGameObject attackerObject;
						if (attackerId == m_playerGameObject.GetId()) {
							attackerObject = m_playerGameObject;
						} else {
							attackerObject = GetUserObject(attackerId);
						}
						
						if (attackerObject != null){															
							if (attackUserResponse.hasEp()) {
								attackerObject.AddEp(attackUserResponse.getEp(), timeStamp);
							}
							
							if (attackUserResponse.hasXp() && attackerObject == m_playerGameObject) {
								m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
							}

							if (rewardPopUpObject != null){
								AddGameObject(true, rewardPopUpObject);
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// The attacker's cry is positional for other users and non-positional, critical,
				// for the player.
				GeoPoint geoPoint = startGeoPoint;
				int gender = Gender.GenderEnum.MALE;
				
				if (attacker == m_playerGameObject) {
					geoPoint = null;
					gender = m_playerGameObject.GetGender();					
				} else {
					gender = ((UserObject) attacker).GetGender();
				}
				
				int soundId;
				
				if (gender == Gender.GenderEnum.FEMALE) {
					soundId = R.raw.elffemale1;
				} else {
					soundId = R.raw.elf1;					
				}
						
				PlayGameViewSound(soundId, false, geoPoint, geoPoint == null);

			} else if (attacker == null) {
				// The attacker is not visible, so the projectile starts from the position sent in
				// the response, and no bearing is set.
				final GeoPoint startGeoPoint = new GeoPoint(attackUserResponse.getLatitude(), attackUserResponse.getLongitude());
				final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();

				PopUpObject damagePopUp = null;
				if (m_mapView.getZoomLevel() > 13) {
					damagePopUp = makeDamagePopUp(destinationGeoPoint, Math.min(attackUserResponse.getDamage(), attackee.GetHp()), attackee.GetScaledHeight());
				}
				final PopUpObject damagePopUpObject = damagePopUp;

				double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
					@Override
					public void OnFinish() {
						m_gameFrameView.OnAttackUser(attackUserResponse);

						int attackeeId = attackUserResponse.getAttackeeId();

						int attackeeGender = Gender.GenderEnum.MALE;

						boolean critical = false;

						MultiBearingGameObject attackeeGameObject;
						if (attackeeId == m_playerGameObject.GetId()) {
							attackeeGameObject = m_playerGameObject;
							attackeeGender = m_playerGameObject.GetGender();
							critical = true;
							if (isShown()) {
								m_blinkRedCounter = 4;
							}
						} else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						if (attackeeGameObject != null) {
							if (!critical) {
								attackeeGender = ((UserObject) attackeeGameObject).GetGender();
							}

							int remainHp = attackUserResponse.getRemainHp();
							int damage = attackUserResponse.getDamage();
							
							if (damage > 0) {
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if (remainHp <= 0) {
									if (attackeeGameObject == m_playerGameObject) {
										if (m_playerGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, true, null, true);
											PlayGameViewSound(soundId, false, null, true);
											
											if (m_playerGameObject.IsTeleported()){
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											} else {
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
											}
										}
									} else {
										if (attackeeGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);											
											PlayGameViewSound(soundId, false, destinationGeoPoint, false);
										}
									}

									// Here attackerGameObject is null, and attackerId and playerId
									// are the values captured when the method was called.
									addElfKillElf(attackerId, attackeeId, playerId, attackerGameObject, attackeeGameObject,
											attackUserResponse);

								}
							}
							
							if (damage <=0 || remainHp > 0){
								int firstSoundId;
								int secondSoundId;

								if (attackUserResponse.getIsAttackBlocked()) {
									firstSoundId = R.raw.block;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale2;
									} else {
										secondSoundId = R.raw.elf2;
									}
								} else {
									firstSoundId = R.raw.hit;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale3;
									} else {
										secondSoundId = R.raw.elf3;
									}								
								}
								
								if (critical) {
									PlayGameViewSound(firstSoundId, critical, null, true);							
									PlayGameViewSound(secondSoundId, false, null, true);
								} else {
									PlayGameViewSound(firstSoundId, critical, destinationGeoPoint, false);							
									PlayGameViewSound(secondSoundId, false, destinationGeoPoint, false);
								}
							}

							if (damagePopUpObject != null) {
								AddGameObject(true, damagePopUpObject);
							}
							
							if (!critical){
								if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId){
									m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
								}
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// An unseen attacker's cry plays only when the player is the target; the gender
				// defaults to male unless the response carries one.
				if (attackee == m_playerGameObject) {
					int gender = Gender.GenderEnum.MALE;
					
					if (attackUserResponse.hasAttackerGender()){
						gender = attackUserResponse.getAttackerGender().getGender();
					}
					
					int soundId;
					
					if (gender == Gender.GenderEnum.FEMALE) {
						soundId = R.raw.elffemale1;
					} else {
						soundId = R.raw.elf1;						
					}
							
					PlayGameViewSound(soundId, false, null, true);
				}
			} else /* attackee == null */{
				
				final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = new GeoPoint(attackUserResponse.getAttackeeLatitude(), attackUserResponse.getAttackeeLongitude());

				// The attack is animated only when the target lies outside both the register
				// viewport and the visible map. Inside the register viewport, rewards are applied
				// at once and the method returns, skipping the enemy bookkeeping below.
				if (isOutOfRegisterViewPort(destinationGeoPoint)) {
					if (!m_mapView.getBoundingBox().contains(destinationGeoPoint)) {

						PopUpObject rewardPopUp = null;
						if (m_mapView.getZoomLevel() > 13) {

							int xp = -1;
							int ep = -1;
							if (attackUserResponse.hasXp()) {
								xp = attackUserResponse.getXp();
							}
							
							if (attackUserResponse.hasEp()) {
								ep = attackUserResponse.getEp();
							}
							
							if (xp != -1 || ep != -1) {
								rewardPopUp = makeRewardPopUp(startGeoPoint, attacker.GetScaledHeight(), false, xp, ep, -1);
							}
						}
						final PopUpObject rewardPopUpObject = rewardPopUp;
						
						double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
						attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
						
						MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
						movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
							@Override
							public void OnFinish() {
								m_gameFrameView.OnAttackUser(attackUserResponse);

								int attackerId = attackUserResponse.getAttackerId();

								MultiBearingGameObject attackerObject;
								if (attackerId == m_playerGameObject.GetId()) {
									attackerObject = m_playerGameObject;
								} else {
									attackerObject = GetUserObject(attackerId);
								}

								if (attackerObject != null) {
									if (attackUserResponse.hasEp()) {
										attackerObject.AddEp(attackUserResponse.getEp(), timeStamp);
									}

									if (attackUserResponse.hasXp() && attackerObject == m_playerGameObject) {
										m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
									}
									if (rewardPopUpObject != null) {
										AddGameObject(true, rewardPopUpObject);
									}
								}
							}
						});
						
						AddGameObject(true, movingObject);

						GeoPoint geoPoint = startGeoPoint;
						int gender = Gender.GenderEnum.MALE;
						boolean critical = false;
						
						if (attacker == m_playerGameObject) {
							geoPoint = null;
							critical = true;
							gender = m_playerGameObject.GetGender();
						} else {
							gender = ((UserObject) attacker).GetGender();
						}
						
						int soundId;
						
						if (gender == Gender.GenderEnum.FEMALE) {
							soundId = R.raw.elffemale1;
						} else {
							soundId = R.raw.elf1;
						}
								
						PlayGameViewSound(soundId, false, geoPoint, critical);
					}
				} else {
					// There is no animation in this path, so the frame view is notified
					// immediately.
					m_gameFrameView.OnAttackUser(attackUserResponse);

					if (attackerGameObject != null) {
						if (attackUserResponse.hasEp()) {
							attackerGameObject.AddEp(attackUserResponse.getEp(), timeStamp);
						}
						
						if (attackUserResponse.hasXp() && attackerGameObject == m_playerGameObject) {
							m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
						}	
					}
					return;
				}
			}
		}

		// This bookkeeping runs as soon as the attack is received, before the animation finishes.
		// HP read here is still the value from before this attack.
		int remainHp = attackUserResponse.getRemainHp();
		// Only an exact zero with non-zero damage counts as a death here; the listeners above use
		// remainHp <= 0.
		if (remainHp == 0) {
			if (attackUserResponse.getDamage() != 0) {
				clearEnemiesAfterElfDeath(attackeeId);
			}
		} else {
			// Living attacker and attackee record each other as enemies, stamped with the response
			// time.
			if (attacker != null) {
				if (attacker.GetHp() > 0) {
					attacker.SetElfEnemyId(attackeeId, timeStamp);
				}
			}

			if (attackee != null) {
				if (attackee.GetHp() > 0) {
					attackee.SetElfEnemyId(attackerId, timeStamp);
					if (attackee == m_playerGameObject) {
						// When the player is attacked, an enemy marker for the attacker is created
						// once and later only has its time refreshed.
						EnemyObject enemy = getEnemyObject(GameObject.Type.USER, attackerId);
						if (enemy == null) {
							GeoPoint geoPoint;
							if (attacker != null){
								geoPoint = attacker.GetGeoPoint();
							} else {
								// The attacker's position falls back to the coordinates sent in
								// the response when the attacker is not visible.
								geoPoint = new GeoPoint(attackUserResponse.getLatitude(), attackUserResponse.getLongitude());
							}

							// Gender and race default to male and day unless the attacker object
							// or the response supplies them.
							int gender = Gender.GenderEnum.MALE;
							int race = RaceType.RaceTypeEnum.DAY;
							
							if (attacker != null) {
								UserObject user = (UserObject) attacker;
								gender = user.GetGender();
								race = user.GetRaceType();
							} else {
								if (attackUserResponse.hasAttackerGender()){
									gender = attackUserResponse.getAttackerGender().getGender();
								}
								
								if (attackUserResponse.hasAttackerRaceType()){
									race = attackUserResponse.getAttackerRaceType().getRaceType();
								}								
							}

							setEnemyObject(GameObject.Type.USER, attackerId, geoPoint, gender, race, attackerId, -1L, -1);
						} else {
							enemy.SetTime(timeStamp);
						}
					}
				}
			}
		}
	}
	
	public void SetDeadElfPinGeoPoint(GeoPoint geoPoint) {
		m_deadElfPinObject.SetGeoPoint(geoPoint);
	}
	
	public void PlayGameViewSound(int soundId, boolean vibrate, GeoPoint geoPoint, boolean critical){
		AttackDialogView attackDialogView = m_gameFrameView.GetAttackDialogView();
		
		// Sounds are muted while the attack dialog is open
		if (attackDialogView == null || !attackDialogView.isShown()){
			MediaManager.GetInstance().PlaySound(soundId, vibrate, geoPoint, critical);
		}		
	}
	
	public void AddPopUpObject(boolean levelUp, int xp, int ep, int hp){
		// The position is cloned so the pop-up stays where the player was when it appeared.
		PopUpObject rewardPopUp = makeRewardPopUp((GeoPoint) m_playerGameObject.GetGeoPoint().clone(), m_playerGameObject.GetScaledHeight(), false, xp, ep, hp);
		AddGameObject(true, rewardPopUp);
	}	
}
