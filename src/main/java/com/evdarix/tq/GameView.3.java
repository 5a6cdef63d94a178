package com.evdarix.tq;
import android.view.View;
import com.evdarix.tq.consts.Sounds;
import com.evdarix.tq.protocol.UpdateWorldCreature;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldCreatureState;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.HashMap;
import org.osmdroid.util.GeoPoint;

public class GameView extends View {

    private Player m_playerGameObject;
    private GameFrameView m_gameFrameView;
    private ArrayList<GameObject> m_gameObjectsList;
    private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;

    public void WakeUpWorldCreature(WorldCreature worldCreature) {
        int creatureImageId;
        int angryCreatureEnemyId;
        long generatedId = worldCreature.getWorldCreatureId();
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        if (worldCreature.hasEnemyId()) {
            angryCreatureEnemyId = worldCreature.getEnemyId();
        } else {
            // -1 means the creature has no enemy, and the combat bookkeeping below is skipped.
            angryCreatureEnemyId = -1;
        }
        if (worldCreatureObject != null) {
            worldCreatureObject.WakeUpWorldCreature(worldCreature);
        } else {
            worldCreatureObject = new WorldCreatureObject(worldCreature);
            // Only a creature whose message carries no seconds-to-deletion has its deletion timer
            // reset.
            if (!worldCreature.hasSecondsToDeletion()) {
                worldCreatureObject.ResetTimeToDeletion();
            }
            worldCreatureObject.FadeIn(255);
            this.AddGameObject(true, worldCreatureObject);
        }
        // If the creature is the one shown in the open dialog, the dialog gets the current object,
        // whether it was just created or updated.
        if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && generatedId == m_gameFrameView.GetCurrentDialogGameObjectId()) {
            m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);
        }

        if (worldCreature.hasImageId()) {
            creatureImageId = worldCreature.getImageId();
        } else {
            // When no separate image id is sent, the creature id selects the sounds.
            creatureImageId = worldCreature.getCreatureId();
        }

        if (worldCreatureObject != null) {
            GeoPoint gp;
            boolean forcePlaySound;
            // Sounds aimed at the local player are played without position and as critical
            if (angryCreatureEnemyId == Player.GetInstance().GetId()) {
                gp = null;
                forcePlaySound = true;
            } else {
                gp = worldCreatureObject.GetGeoPoint();
                forcePlaySound = false;
            }
            if (worldCreature.getCreatureState().getState() == WorldCreatureState.CreatureState.Angry) {
                int angrySoundId = Sounds.GetCreatureAngrySound(creatureImageId);
                PlayGameViewSound(angrySoundId, forcePlaySound, gp, forcePlaySound);
                // When the local player is the target, the creature turns to face the player.
                // Otherwise it faces the targeted user, but only if that user is known locally.
                if (forcePlaySound) {
                    double directionAngle = LocationCalc.GetBearing(worldCreatureObject.GetGeoPoint(), m_playerGameObject.GetGeoPoint());
                    worldCreatureObject.SetBearing(LocationCalc.GetBearing(directionAngle), worldCreatureObject.GetState());
                } else {
                    UserObject userObject = GetUserObject(angryCreatureEnemyId);
                    if (userObject != null) {
                        double directionAngle = LocationCalc.GetBearing(worldCreatureObject.GetGeoPoint(), userObject.GetGeoPoint());
                        worldCreatureObject.SetBearing(LocationCalc.GetBearing(directionAngle), worldCreatureObject.GetState());
                    }
                }
            } else if (worldCreature.getCreatureState().getState() == WorldCreatureState.CreatureState.Chasing) {
                // This is the same test as forcePlaySound. Sound aimed at the local player goes
                // straight to MediaManager rather than through PlayGameViewSound.
                if (angryCreatureEnemyId == Player.GetInstance().GetId()) {
                    int attackSoundId = Sounds.GetCreatureStartAttackSound(creatureImageId);
                    MediaManager.GetInstance().PlaySound(attackSoundId, forcePlaySound, gp, forcePlaySound);
                } else {
                    int attackSoundId = Sounds.GetCreatureStartAttackSound(creatureImageId);
                    PlayGameViewSound(attackSoundId, forcePlaySound, gp, forcePlaySound);
                }
            }
        }
        int creatureState = worldCreature.getCreatureState().getState();
        // Chasing or Attacking binds the creature to its target, with a timestamp. The local
        // player also enters combat mode and gets an enemy marker. Other users only record the
        // creature id.
        if (creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking) {
            if (-1 != angryCreatureEnemyId) {
                if (angryCreatureEnemyId == m_playerGameObject.GetId()) {
                    long currentTime = System.currentTimeMillis();
                    m_playerGameObject.SetCreatureEnemyId(generatedId, currentTime);
                    MediaManager.GetInstance().StartCombatMode();
                    EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
                    // The enemy marker is created once. Later wake-ups only refresh its time.
                    if (enemyObject == null) {
                        this.setEnemyObject(GameObject.Type.CREATURE, generatedId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
                    } else {
                        enemyObject.SetTime(currentTime);
                    }
                } else {
                    UserObject userObject = this.GetUserObject(angryCreatureEnemyId);
                    if (userObject != null) {
                        userObject.SetCreatureEnemyId(generatedId, System.currentTimeMillis());
                    }
                }
            }
        }
        // Anger aimed at the local player also creates or refreshes the enemy marker, but does not
        // start combat mode.
        if (creatureState == WorldCreatureState.CreatureState.Angry && m_playerGameObject.GetId() == angryCreatureEnemyId) {
            EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
            if (enemyObject == null) {
                this.setEnemyObject(GameObject.Type.CREATURE, generatedId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
            } else {
                enemyObject.SetTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Updates for creatures not in the index change no object, but a Chasing update still records
     * the enemy link below.
     */
    public void UpdateWorldCreature(UpdateWorldCreature updateWorldCreature, long currentTime) {
        long generatedId = updateWorldCreature.getWorldCreatureId();
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        if (worldCreatureObject != null) {
            // WanderAround means the creature gave up. Its id is cleared from the player and from
            // every user, and its enemy marker is removed.
            if (updateWorldCreature.hasState() && updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.WanderAround) {
                m_playerGameObject.RemoveCreatureEnemyId(generatedId);
                int gameObjectsListSize = m_gameObjectsList.size();
                if (gameObjectsListSize > 0) {
                    for (int i = 0; i < gameObjectsListSize; i++) {
                        GameObject proto = m_gameObjectsList.get(i);
                        if (proto != null) {
                            if (proto.GetType() == GameObject.Type.USER) {
                                ((UserObject) proto).RemoveCreatureEnemyId(generatedId);
                            }
                        }
                    }
                }
                removeEnemyObject(GameObject.Type.CREATURE, generatedId);
                boolean hasFocus = false;
                if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureObject.GetId()) {
                    hasFocus = true;
                }
                // A creature that is not persistent, or that lies outside the register viewport,
                // fades out. A persistent one in view stays and only switches state. While its
                // attack dialog is open, a focused creature is kept. Otherwise it fades and the
                // dialog is told it is out of sight.
                if (!worldCreatureObject.IsPersistent() || isOutOfRegisterViewPort(worldCreatureObject.GetGeoPoint())) {
                    if (!hasFocus) {
                        worldCreatureObject.FadeOut(0);
                    } else if (!m_gameFrameView.IsOneOfAttackDialogsOpened()) {//we don't remove creature if its attack dialog is open
                        worldCreatureObject.FadeOut(0);
                        if (hasFocus) {
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();
                        }
                    }
                } else {
                    worldCreatureObject.SetCreatureState(WorldCreatureState.CreatureState.WanderAround);
                }
            } else {
                if (updateWorldCreature.hasState() && updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.Chasing) {
                    // The start-attack sound plays only on a transition into Chasing. This check
                    // must run before UpdateWorldCreature below, which would otherwise already
                    // have stored the new state.
                    if (worldCreatureObject.GetCreatureState() != WorldCreatureState.CreatureState.Chasing) {
                        MediaManager.GetInstance().PlaySound(Sounds.GetCreatureStartAttackSound(worldCreatureObject.GetImageId()), false, worldCreatureObject.GetGeoPoint(), false);
                    }
                }
                worldCreatureObject.UpdateWorldCreature(updateWorldCreature, currentTime);
                // The marker follows the position just applied by UpdateWorldCreature.
                EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
                if (enemyObject != null) {
                    enemyObject.SetGeoPoint(worldCreatureObject.GetGeoPoint());
                }
            }
        }
        if (updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.Chasing) {
            if (updateWorldCreature.hasEnemyId()) {
                int enemyId = updateWorldCreature.getEnemyId();
                if (enemyId == m_playerGameObject.GetId()) {
                    m_playerGameObject.SetCreatureEnemyId(generatedId, currentTime);
                    MediaManager.GetInstance().StartCombatMode();
                } else {
                    UserObject userObject = this.GetUserObject(enemyId);
                    if (userObject != null) {
                        userObject.SetCreatureEnemyId(generatedId, currentTime);
                    }
                }
            }
        }
    }

    public boolean IsWorldCreatureExists(long generatedId) {
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        return worldCreatureObject != null;
    }
}
