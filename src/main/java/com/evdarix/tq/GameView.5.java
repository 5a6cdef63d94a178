package com.evdarix.tq;
import android.content.res.Resources;
import android.view.View;
import com.evdarix.tq.consts.Sounds;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Handles the game-side result of a creature attack: updating the attacked creature,
 * playing sounds, showing damage and reward pop-ups, and cleaning up enemy references.
 */
public class GameView extends View{
    private Resources m_resources;

    private MapView m_mapView;
    private GameFrameView m_gameFrameView;

    private Player m_playerGameObject;

    private ArrayList<GameObject> m_gameObjectsList;

    private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;

    public void AddAttackCreature(final AttackCreatureResponse attackCreatureResponse, final long timeStamp) {
        int attackerId = attackCreatureResponse.getAttackerId();
        final long attackeeId = attackCreatureResponse.getWorldCreatureId();
        long playerId = m_playerGameObject.GetId();
        MultiBearingGameObject attacker = null;
        WorldCreatureObject attackee = m_creaturesIndexMap.get(attackeeId);
        // The creature is only present when it is in the index map. Its deletion timer is set once
        // it is reported dead and reset on any hit it survives.
        if (attackee != null) {
            if (attackCreatureResponse.getRemainHp() <= 0) {
                attackee.SetTimeToDeletion(1800000L);
            } else {
                attackee.ResetTimeToDeletion();
            }
        }
        if (attackerId == playerId) {
            attacker = m_playerGameObject;
        } else {
            attacker = GetUserObject(attackerId);
        }
        final MultiBearingGameObject finalAttacker = attacker;
        // There are three cases: both sides visible, attacker not visible, or creature not
        // visible. When neither is visible, nothing is animated, but the enemy-list cleanup below
        // still runs.
        if (attacker != null || attackee != null) {
            if (attacker != null && attackee != null) {
                // The end points are cloned so the projectile path stays fixed even if either
                // object moves during the animation.
                final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
                final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();
                PopUpObject damagePopUpObject = null;
                PopUpObject rewardPopUpObject = null;
                // Damage and reward pop-ups are only built at zoom levels above 13. Below that,
                // the attack still animates and updates state.
                if (m_mapView.getZoomLevel() > 13) {
                    damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
                            java.lang.Math.min(attackCreatureResponse.getDamage(), attackee.GetHp()),
                            attackee.GetScaledHeight());
                    // -1 marks a reward the response does not carry. A reward pop-up is built when
                    // at least one of XP or EP is present.
                    int xp = -1;
                    int ep = -1;
                    if (attackCreatureResponse.hasXp()) {
                        xp = attackCreatureResponse.getXp();
                    }
                    if (attackCreatureResponse.hasEp()) {
                        ep = attackCreatureResponse.getEp();
                    }
                    if (xp != -1 || ep != -1) {
                        rewardPopUpObject = makeRewardPopUp(startGeoPoint,
                                attacker.GetScaledHeight(),
                                false,
                                xp,
                                ep,
                                -1);
                    }
                }
                final PopUpObject damagePopUp = damagePopUpObject;
                final PopUpObject rewardPopUp = rewardPopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                // The attacker is turned to face the creature before the projectile is launched.
                attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                // All HP, sound, item, panel and reward changes wait until the projectile
                // animation ends. Until then the creature keeps its old HP, which is also what the
                // damage pop-up clamp above reads.
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        long attackeeId = attackCreatureResponse.getWorldCreatureId();
                        m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                        // The creature is looked up again at finish time because it may have left
                        // m_creaturesIndexMap while the projectile was flying. If it is gone,
                        // every creature-side update is skipped.
                        WorldCreatureObject attackeeGameObject = m_creaturesIndexMap.get(attackeeId);
                        if (attackeeGameObject != null) {
                            // "critical" here only means the local player is the attacker. Its
                            // sounds are played with no location and the last flag set, while
                            // other attackers' sounds are placed at the creature.
                            boolean critical = (attackCreatureResponse.getAttackerId() == m_playerGameObject.GetId());
                            
                            int damage = attackCreatureResponse.getDamage();
                            int remainHp = attackCreatureResponse.getRemainHp();
                            
                            if(damage > 0)
                            {   // Damage!!!!
                                attackeeGameObject.SetHp(remainHp, timeStamp);
                                
                                // The creature died.
                                if(remainHp <= 0)
                                {
                                    // IsAlive is checked after SetHp, so the death sounds play
                                    // only if the object still reports alive after the HP update.
                                    if(attackeeGameObject.IsAlive())
                                    {
                                        if(critical)
                                        {
                                            PlayGameViewSound(R.raw.hit, false, null, true);
                                            PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()),
                                            				  false, null, true);
                                        }
                                        else
                                        {
                                            PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);
                                            PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()), 
                    				      					  false, destinationGeoPoint, false);
                                        }
                                    }
                                    
                                    // Dropped items are animated here only when someone other than
                                    // the local player made the kill.
                                    if(!critical)   
                                    {   // Add items
                                        Vector<WorldItem> worldItems = attackCreatureResponse.getWorldItems();
                                        if(worldItems != null)
                                        {       		
                                            AddItemsWithAnimation((GeoPoint)attackeeGameObject.GetGeoPoint().clone(), worldItems, false);
                                        }
                                    }
                                    
                                    // This uses the attacker and creature captured when the
                                    // response arrived, not the objects looked up again at finish
                                    // time.
                                    addElfKillCreature(attackerId, attackeeId, playerId, finalAttacker, attackee);
                                }
                            } 
                            // This is reached when the hit did no damage or the creature survived.
                            // A blocked attack swaps the first sound for the block sound.
                            if(damage <= 0 || remainHp > 0)
                            {
                            	// The creature is still alive or attack may have been blocked.
                            	int sound1, sound2;
                            	
                            	if(attackCreatureResponse.getIsAttackBlocked())
                            	{
                            		sound1 = R.raw.block;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	else
                            	{
                            		sound1 = R.raw.hit;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	
                                if(critical)
                                {
                                    PlayGameViewSound(sound1, false, null, true);
                                    PlayGameViewSound(sound2, false, null, true);
                                }
                                else
                                {
                                    PlayGameViewSound(sound1, false, destinationGeoPoint, false);
                                    PlayGameViewSound(sound2, false, destinationGeoPoint, false);
                                }
                            }
                            
                            //  update creature attack panel
                            if(damage <= 0 && remainHp <= 0 && critical && 
                            		m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	    m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId)
                            {
                    			TQToast.Show(m_resources.getString(R.string.enemy_already_dead), R.raw.error);
                    			attackeeGameObject.SetHp(0, timeStamp);
                    			m_gameFrameView.CloseAttackPanel();
                    			m_gameFrameView.CloseMiniAttackPanel();
                            }
                            if(damagePopUp != null)
                            {
                                AddGameObject(true, damagePopUp);
                            }
                            // The dialog is refreshed only when it is currently showing this
                            // creature.
                            if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	attackeeId == m_gameFrameView.GetCurrentDialogGameObjectId())
                            {
                            	m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
                            }
                        }
                        // update attacker
                        MultiBearingGameObject attackerGameObject = null;
                        // The attacker is resolved again at finish time, and EP and XP are skipped
                        // if the attacker is no longer found.
                        int attackerId = attackCreatureResponse.getAttackerId();
                        
                        if(attackerId == m_playerGameObject.GetId()) 
                        {
                            attackerGameObject = m_playerGameObject;
                        }
                        else
                        	attackerGameObject = GetUserObject(attackerId);
                        if(attackerGameObject != null)
                        {
                        	if(attackCreatureResponse.hasEp())
                        	{
                        		attackerGameObject.AddEp(attackCreatureResponse.getEp(), timeStamp);
                        	}
                    		// EP goes to any visible attacker, but XP is only ever added to the
                    		// local player.
                    		if(attackCreatureResponse.hasXp() && attackerGameObject == m_playerGameObject)
                    		{
                    			m_playerGameObject.AddXp(attackCreatureResponse.getXp(), timeStamp);
                    		}
                        	
                        	if(rewardPopUp != null)
                        	{
                        		AddGameObject(true, rewardPopUp);
                        	}
                        }
                    }
                });
                // The moving object is added only after its finish listener is set, so the
                // deferred updates are in place when it starts.
                AddGameObject(true, movingObject);
                boolean critical = false;
                GeoPoint soundGeoPoint = startGeoPoint;
                int attackerGender; // gender of the attacker for playing attack sounds
                if (attacker == m_playerGameObject) {
                    critical = true;
                    soundGeoPoint = null;
                    attackerGender = m_playerGameObject.GetGender();
                } else {
                    // Any attacker other than the local player came from GetUserObject, so this
                    // branch treats it as a UserObject.
                    attackerGender = ((UserObject) attacker).GetGender();
                }
                // The attacker's shout plays at launch, while the hit and death sounds play when
                // the projectile lands.
                int soundId = (attackerGender == Gender.GenderEnum.FEMALE ? R.raw.elffemale1 : R.raw.elf1);
                PlayGameViewSound(soundId, false, soundGeoPoint, critical);
            } else if (attacker == null) { // non visible attacker
                final GeoPoint startGeoPoint = new GeoPoint(attackCreatureResponse.getAttackerLatitude(),
                        attackCreatureResponse.getAttackerLongitude());
                final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();
                PopUpObject damagePopUpObject = null;
                if (m_mapView.getZoomLevel() > 13) {
                    damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
                            java.lang.Math.min(attackCreatureResponse.getDamage(), attackee.GetHp()),
                            attackee.GetScaledHeight());
                }
                final PopUpObject damagePopUp = damagePopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        long attackeeId = attackCreatureResponse.getWorldCreatureId();
                        WorldCreatureObject attackeeGameObject = m_creaturesIndexMap.get(attackeeId);

                        if(attackeeGameObject != null)
                        {
                        	int damage = attackCreatureResponse.getDamage();
                    		int remainHp = attackCreatureResponse.getRemainHp();
                        	
                        	if(damage > 0)
                        	{	// Damage!!!
                            	attackeeGameObject.SetHp(remainHp, timeStamp);
                            	
                            	// The creature died.
                            	if(remainHp <= 0)
                            	{
                            		if(attackeeGameObject.IsAlive())
                            		{
                            			PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);
                            			PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()), 
                            							  false, destinationGeoPoint, false);
                            		}
                            		
                                	Vector<WorldItem> worldItems = attackCreatureResponse.getWorldItems();
                                	if(worldItems != null)
                                	{       		
                                		AddItemsWithAnimation((GeoPoint)attackeeGameObject.GetGeoPoint().clone(), 
                                							  worldItems, 
                                							  false);
                                	}
                            	}
                        	}
                        	if(damage <= 0 || remainHp > 0)
                        	{   // The creature is still alive or attack may have been blocked.
                            	int sound1, sound2;
                            	
                            	if(attackCreatureResponse.getIsAttackBlocked())
                            	{
                            		sound1 = R.raw.block;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	else
                            	{
                            		sound1 = R.raw.hit;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	
                            	PlayGameViewSound(sound1, false, destinationGeoPoint, false);
                            	PlayGameViewSound(sound2, false, destinationGeoPoint, false);
                        	}
                        	// Unlike the both-visible case, OnAttackCreature is reached only if
                        	// the creature still exists when the projectile lands.
                        	m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                            if(damagePopUp != null)
                            {
                                AddGameObject(true, damagePopUp);
                            }
                            if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	attackeeId == m_gameFrameView.GetCurrentDialogGameObjectId())
                            {
                            	m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
                            }
                        }
                    }
                });
                AddGameObject(true, movingObject);
            } else { // non visible attackee
                final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
                final GeoPoint destinationGeoPoint = new GeoPoint(attackCreatureResponse.getAttackeeLatitude(),
                        attackCreatureResponse.getAttackeeLongitude());
                PopUpObject rewardPopUpObject = null;
                if (m_mapView.getZoomLevel() > 13) {
                    int xp = -1;
                    int ep = -1;
                    if (attackCreatureResponse.hasXp()) {
                        xp = attackCreatureResponse.getXp();
                    }
                    if (attackCreatureResponse.hasEp()) {
                        ep = attackCreatureResponse.getEp();
                    }
                    if (xp != -1 || ep != -1) {
                        rewardPopUpObject = makeRewardPopUp(startGeoPoint,
                                attacker.GetScaledHeight(),
                                false,
                                xp,
                                ep,
                                -1);
                    }
                }
                final PopUpObject rewardPopUp = rewardPopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                        MultiBearingGameObject attackerGameObject = null;
                        
                        // update attacker
                        int attackerId = attackCreatureResponse.getAttackerId();
                        
                        if(attackerId == m_playerGameObject.GetId())
                        	attackerGameObject = m_playerGameObject;
                        else
                        	attackerGameObject = GetUserObject(attackerId);
                        
                        if(attackerGameObject != null)
                        {
                        	if(attackCreatureResponse.hasEp())
                        	{
                        		attackerGameObject.AddEp(attackCreatureResponse.getEp(), timeStamp);
                        	}                        	
                    		if(attackCreatureResponse.hasXp() && attackerGameObject == m_playerGameObject)
                    		{
                    			m_playerGameObject.AddXp(attackCreatureResponse.getXp(), timeStamp);
                    		}
                        	
                        	if(rewardPopUp != null)
                        	{
                        		AddGameObject(true, rewardPopUp);
                        	}  
                        }
                    }
                });
                AddGameObject(true, movingObject);
                boolean critical = false;
                GeoPoint soundGeoPoint = startGeoPoint;
                int attackerGender;
                // The player is matched by id here, while the both-visible case compares object
                // references.
                if (attackCreatureResponse.getAttackerId() == m_playerGameObject.GetId()) {
                    attackerGender = m_playerGameObject.GetGender();
                    soundGeoPoint = null;
                    critical = true;
                } else {
                    attackerGender = ((UserObject) attacker).GetGender();
                }
                int soundId = (attackerGender == Gender.GenderEnum.FEMALE ? R.raw.elffemale1 : R.raw.elf1);
                PlayGameViewSound(soundId, false, soundGeoPoint, critical);
            }
        }
        
        // remove killed enemy
        if(attackCreatureResponse.getRemainHp() == 0 && attackCreatureResponse.getDamage() != 0)
        {	// Remove the enemy creature from the player's enemy list.
        	m_playerGameObject.RemoveCreatureEnemyId(attackeeId);
            // Every user on the map drops this creature from its enemy list, not only the
            // attacker.
            int sizeGameObjectList = m_gameObjectsList.size();
            if(sizeGameObjectList > 0)
            {
            	for(int index = 0;index < sizeGameObjectList;index++)
                {
                    GameObject gameObject = m_gameObjectsList.get(index);
                    if(gameObject.GetType() == GameObject.Type.USER)   
                    {   // Remove the enemy creature from user's enemy list.
                        UserObject userGameObject = (UserObject)gameObject;
                        userGameObject.RemoveCreatureEnemyId(attackeeId);
                    }
                }
            }
            
            // Runs after all enemy lists have been cleared of this creature.
            removeEnemyObject(GameObject.Type.CREATURE, attackeeId);
        }
        else if(attacker != null && attacker.GetHp() > 0)
        {
        	attacker.SetCreatureEnemyId(attackeeId, timeStamp);
        }
    }

}
