package com.evdarix.tq;
import android.view.View;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldCreatureState;
import com.evdarix.tq.protocol.WorldItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.osmdroid.util.GeoPoint;

public class GameView extends View {


    private GameFrameView m_gameFrameView;
    static boolean m_needToSort;
    private boolean m_deadDialogShown;
    private ArrayList<GameObject> m_gameObjectsList;
    private ArrayList<DigObject> m_digObjectsList;
    private ArrayList<ItemObject> m_itemObjectsList;
    private ArrayList<ArenaObject> m_arenaObjectsList;
    private HashMap<Long, UserObject> m_usersIndexMap;
    private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;
    private Comparator<GameObject> m_gameObjectComparator;
    private Comparator<User> m_userComparator;
    private Comparator<WorldCreature> m_creatureComparator;
    private Comparator<WorldItem> m_worldItemsComparator;
    private Player m_playerGameObject;
    public void OnRegisterViewPort(RegisterViewportResponse registerViewportResponse, long currentTimeMilliseconds)
    {
        // The dialog target is read once, before any merging. Every new or updated object is
        // checked against this snapshot.
        GameObject.Type currentAttackeeType = m_gameFrameView.GetCurrentDialogGameObjectType();
        long currentAttackeeId = m_gameFrameView.GetCurrentDialogGameObjectId();

        Vector<User> users;
        Vector<WorldCreature> creatures;
        Vector<Arena> arenas;
        Vector<WorldItem> items = registerViewportResponse.getItems();

        users = registerViewportResponse.getUsers();
        creatures = registerViewportResponse.getCreatures();
        if(!users.isEmpty())
        {

            Collections.sort(users, m_userComparator);
        }
        if(!creatures.isEmpty())
        {
            Collections.sort(creatures, m_creatureComparator);
        }
        if(!items.isEmpty())
        {
            Collections.sort(items, m_worldItemsComparator);
        }

        // The merges below walk each local list and its response list side by side, so both must
        // be sorted by ascending id. The main list must also hold all users first, then creatures,
        // then arenas. Each phase stops at the first object of another type.
        Collections.sort(m_gameObjectsList, m_gameObjectComparator);
        Collections.sort(m_digObjectsList, m_gameObjectComparator);
        Collections.sort(m_itemObjectsList, m_gameObjectComparator);


        //Now let's merge the existing elements with the new ones
        ArrayList<GameObject> gameObjectsToAddList = new ArrayList<GameObject>();
        Iterator<GameObject> gameObjectsListIterator = m_gameObjectsList.iterator();
        GameObject gameObject = null;
        boolean gameObjectHasNext = gameObjectsListIterator.hasNext();
        if(gameObjectHasNext)
            gameObject = gameObjectsListIterator.next();

        User user = null;

        if(!users.isEmpty())
        {
            Iterator<User> usersIterator = users.iterator();
            boolean usersHasNext = usersIterator.hasNext();
            long oldId;
            UserObject userObject;
            EnemyObject enemy;
            long newId;
            if(usersHasNext)
                user = usersIterator.next();
            // Stops at the first non-user object or when either side runs out. Leftovers on each
            // side are handled by the loops that follow.
            while (usersHasNext && gameObjectHasNext && (gameObject.GetType() == GameObject.Type.USER))
            {
                oldId = gameObject.GetId();
                newId = user.getUserId();
                // Both sides are ascending. A response id above the local id means the server no
                // longer reports the local user, so it becomes a candidate for removal.
                if(newId > oldId)
                {
                    // An unreported user is kept if it is persistent, or if it is in combat and
                    // still inside the viewport. Otherwise it leaves the list, the index map and
                    // any open dialog.
                    if(!gameObject.IsPersistent() && (!((UserObject)gameObject).IsInCombat() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
                    {
                        //remove the old user
                        gameObjectsListIterator.remove();

                        if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == oldId)
                        {
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();
                        }



                        m_usersIndexMap.remove(oldId);
                        gameObject.Recycle();
                    }
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
                else if(newId < oldId)
                {
                    //We are in the new user situation, we have to add this new user
                    if(!IsOutOfRegisterViewPort(user.getLatitude(), user.getLongitude()))
                    {
                        userObject = new UserObject(user);
                        gameObjectsToAddList.add(userObject);

                        if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == userObject.GetId())
                            m_gameFrameView.UpdateDialogGameObject(userObject);

                        enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
                        if(enemy != null)
                            enemy.SetGeoPoint(userObject.GetGeoPoint());

                    }
                    if(usersIterator.hasNext())
                        user = usersIterator.next();
                    else
                        usersHasNext = false;
                }
                else //newId == oldId (updated object)
                {
                    // Equal ids mean the same user. Its state is updated in place, and its enemy
                    // marker follows its position.
                    GeoPoint geoPoint;
                    ((UserObject)gameObject).UpdateUser(user, currentTimeMilliseconds);

                    enemy = getEnemyObject(GameObject.Type.USER, oldId);
                    if(enemy != null)
                    {
                        geoPoint = gameObject.GetGeoPoint();
                        if(!(enemy.GetGeoPoint() == geoPoint))
                            enemy.SetGeoPoint(geoPoint);
                    }

                    if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == gameObject.GetId())
                    {
                        m_gameFrameView.UpdateDialogGameObject((UserObject)gameObject);
                    }
                    if(usersIterator.hasNext())
                        user = usersIterator.next();
                    else
                        usersHasNext = false;
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
            }
            // Every response user past the last local user is new. The same viewport check
            // applies.
            while(usersHasNext)
            {
                if(!IsOutOfRegisterViewPort(user.getLatitude(), user.getLongitude()))
                {
                    //this is a new user for sure, add it
                    userObject = new UserObject(user);
                    gameObjectsToAddList.add(userObject);

                    if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == userObject.GetId())
                        m_gameFrameView.UpdateDialogGameObject(userObject);

                    enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
                    if(enemy != null)
                    {
                        enemy.SetGeoPoint(userObject.GetGeoPoint());
                    }
                }
                if(usersIterator.hasNext())
                    user = usersIterator.next();
                else
                    usersHasNext = false;
            }
        }

        // Local users that are left have no match in the response. The removal rule is the same
        // one used inside the merge.
        while (gameObjectHasNext && gameObject.GetType() == GameObject.Type.USER)
        {
            if(!gameObject.IsPersistent() && (!((UserObject)gameObject).IsInCombat() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
            {
                gameObjectsListIterator.remove();
                long id = gameObject.GetId();
                if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == id)
                    m_gameFrameView.SetDialogGameObjectIsOutOfSight();

                m_usersIndexMap.remove(id);
                gameObject.Recycle();

            }
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }
        gameObjectHasNext = gameObjectsListIterator.hasNext();

        if(!creatures.isEmpty())
        {
            Iterator<WorldCreature> creaturesIterator = creatures.iterator();
            WorldCreature creature = null;
            boolean creaturessHasNext = creaturesIterator.hasNext();
            if(creaturessHasNext)
                creature = creaturesIterator.next();

            WorldCreatureObject worldCreatureObject;
            long newId;
            long oldId;

            EnemyObject enemy;
            UserObject userAttacker;
            while (creaturessHasNext && gameObjectHasNext && (gameObject.GetType() == GameObject.Type.CREATURE))
            {
                newId = creature.getWorldCreatureId();
                oldId = gameObject.GetId();
                // The server no longer reports this creature. It is kept while it is the player's
                // enemy. A persistent creature is also kept while it is inside the viewport.
                if(newId > oldId)
                {
                    //keep the creature if it is one of the player's enemies, or if it is persistent and still inside the viewport
                    if(!m_playerGameObject.ContainsCreatureEnemyId(oldId) && (!gameObject.IsPersistent() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
                    {
                        //remove the old creature
                        if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == oldId)
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();

                            gameObjectsListIterator.remove();
                            gameObject.Recycle();
                            m_creaturesIndexMap.remove(oldId);

                    }
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
                else if(newId < oldId)
                {
                   // We are in the new creature situation, we have to add this new creature
                    if(creature.getSecondsToDeletion() > 0)
                    {
                        // Only creatures with time left before deletion are added. A value of 0 or
                        // less drops the creature.
                        worldCreatureObject = new WorldCreatureObject(creature);
                        gameObjectsToAddList.add(worldCreatureObject);

                        if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == worldCreatureObject.GetId())
                            m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);

                        // Only a chasing or attacking creature with positive HP records its
                        // target. A creature with no enemy id records nothing.
                        int creatureState = creature.getCreatureState().getState();
                        if((creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking))
                        {
                            if(creature.hasEnemyId() && creature.getHp() > 0)
                            {
                                int enemyId =  creature.getEnemyId();
                                // When the player is the target, the creature id is stored on the
                                // player. The enemy marker is created, or its time is refreshed if
                                // it already exists.
                                if(enemyId == m_playerGameObject.GetId())
                                {
                                    long worldCreatureId = creature.getWorldCreatureId();

                                    m_playerGameObject.SetCreatureEnemyId(worldCreatureId, currentTimeMilliseconds);
                                    enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);
                                    if(enemy == null)
                                    {
                                        setEnemyObject(GameObject.Type.CREATURE, worldCreatureId,
                                                worldCreatureObject.GetGeoPoint(), -1, -1,
                                                worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(),
                                                worldCreatureObject.GetHslmodifier());
                                    }
                                    else
                                        enemy.SetTime(currentTimeMilliseconds);
                                }
                                else
                                {
                                    // When another user is the target, the creature id is stored
                                    // on that user. Nothing happens if that user has no local
                                    // object.
                                    userAttacker = GetUserObject(enemyId);
                                    if(userAttacker != null)
                                        userAttacker.SetCreatureEnemyId(creature.getWorldCreatureId(), currentTimeMilliseconds);
                                }
                            }
                        }
                    }
                    if( creaturesIterator.hasNext())
                        creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
                }
                else //newId == oldId (updated object)
                {
                    // The position is read before the update. The enemy marker is only moved when
                    // there was no earlier position or the creature actually moved (distance above
                    // 0).
                    GeoPoint geoPoint = gameObject.GetGeoPoint();
                    ((WorldCreatureObject)gameObject).UpdateWorldCreature(creature, currentTimeMilliseconds);

                    if(geoPoint == null || geoPoint.distanceTo(creature.getLatitude(), creature.getLongitude()) > 0)
                    {
                        EnemyObject enemy1 = getEnemyObject(GameObject.Type.CREATURE, oldId);
                        if(enemy1 != null)
                            enemy1.SetGeoPoint(gameObject.GetGeoPoint());
                    }

                    if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == gameObject.GetId())
                    {
                        m_gameFrameView.UpdateDialogGameObject((WorldCreatureObject)gameObject);
                    }

                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;

                    if(creaturesIterator.hasNext())
                         creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
                }
            }


            while(creaturessHasNext )
            {
                // Creatures past the last local creature are all new. The deletion-time and enemy
                // rules here match the ones in the merge above.
                if(creature.getSecondsToDeletion() > 0)
                {
                    //this is a new creature for sure, add it
                    worldCreatureObject = new WorldCreatureObject(creature);
                    gameObjectsToAddList.add(worldCreatureObject);

                    if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == worldCreatureObject.GetId())
                        m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);

                    int creatureState = creature.getCreatureState().getState();
                    if((creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking))
                    {
                        if(creature.hasEnemyId() && creature.getHp() > 0)
                        {
                            int enemyId =  creature.getEnemyId();
                            if(enemyId == m_playerGameObject.GetId())
                            {
                                long worldCreatureId = creature.getWorldCreatureId();

                                m_playerGameObject.SetCreatureEnemyId(worldCreatureId, currentTimeMilliseconds);
                                enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);
                                if(enemy == null)
                                {
                                    setEnemyObject(GameObject.Type.CREATURE, worldCreatureId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
                                }
                                else
                                    enemy.SetTime(currentTimeMilliseconds);
                            }
                            else
                            {
                                userAttacker = GetUserObject(enemyId);
                                if(userAttacker != null)
                                    userAttacker.SetCreatureEnemyId(creature.getWorldCreatureId(), currentTimeMilliseconds);
                            }
                        }
                    }
                }
                    if(creaturesIterator.hasNext())
                        creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
            }

        }
        // Creatures left over with no match in the response follow the same keep rule as inside
        // the merge.
        while (gameObjectHasNext && gameObject.GetType() == GameObject.Type.CREATURE)
        {
            long oldId = gameObject.GetId();
            if(!m_playerGameObject.ContainsCreatureEnemyId(oldId) && (!gameObject.IsPersistent() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
            {
                //remove the old creature
                gameObjectsListIterator.remove();

                gameObject.Recycle();
                m_creaturesIndexMap.remove(oldId);
                if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == oldId)
                    m_gameFrameView.SetDialogGameObjectIsOutOfSight();

            }
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }

        // Arenas are not merged. Every old arena is dropped, and all arenas are rebuilt from the
        // response below.
        while(gameObjectHasNext && gameObject.GetType() == GameObject.Type.ARENA)
        {
            //remove the old arenas
            gameObjectsListIterator.remove();
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }

        //now let's create all the new arenas from the received server information
        arenas = registerViewportResponse.getArenas();
        // The arena list is rebuilt from scratch each time, so it only ever holds the arenas from
        // the latest response.
        m_arenaObjectsList.clear();
        int size = arenas.size();
        int i;
        Arena arena;
        ArenaObject  arenaObject;
        for(i=0; i<size; i++)
        {
            arena = arenas.get(i);
            arenaObject = new ArenaObject(arena);
            m_arenaObjectsList.add(arenaObject);
            AddGameObject(true, arenaObject);

        }

        // New objects are held back until every merge over m_gameObjectsList is done. Adding to
        // the list while its iterator is open would make the iterator throw
        // ConcurrentModificationException on its next call.
        size = gameObjectsToAddList.size();
        if(size > 0)
        {
            for(i=0; i<size; i++)
            {
                AddGameObject(true, gameObjectsToAddList.get(i));
            }
            gameObjectsToAddList.clear();
        }

        Iterator<WorldItem> worldItemsIterator = items.iterator();
        Iterator<DigObject> digObjectsListIterator = m_digObjectsList.iterator();
        Iterator<ItemObject> itemObjectsListIterator = m_itemObjectsList.iterator();


        ArrayList<DigObject> digObjectsListToAdd = new ArrayList<DigObject>();
        ArrayList<ItemObject> itemObjectsListToAdd = new ArrayList<ItemObject>();
        boolean worldItemsHasNext = worldItemsIterator.hasNext();
        boolean digObjectHasNext = digObjectsListIterator.hasNext();
        boolean itemObjectHasNext = itemObjectsListIterator.hasNext();
        WorldItem worldItem = null;
        DigObject digObject = null;
        ItemObject itemObject = null;

        if(worldItemsHasNext)
            worldItem = worldItemsIterator.next();
        if(digObjectHasNext)
            digObject = digObjectsListIterator.next();
        if(itemObjectHasNext)
            itemObject = itemObjectsListIterator.next();

        // With no items in the response, both merges are skipped. The cleanup loops below then
        // empty the dig list and the item list.
        if(!items.isEmpty())
        {


            //let's start by merging all the digs
            while(worldItemsHasNext && worldItem.getItemId() == 2)
            {
                //let's check if we add or remove digable items (item id = 2)
                if(digObjectHasNext)
                {
                    long newId =  worldItem.getWorldItemId();
                    long oldId = digObject.GetId();
                    //sorting already set up, let's compare
                    if(newId > oldId)
                    {
                        // The dig is no longer reported, so it is dropped. Unlike the items below,
                        // it is not recycled.
                        digObjectsListIterator.remove();
                        if(digObjectsListIterator.hasNext())
                            digObject = digObjectsListIterator.next();
                        else
                            digObjectHasNext = false;
                    }
                    else if(newId < oldId)
                    {
                        //add the new dig
                        digObjectsListToAdd.add(new DigObject(new GeoPoint(worldItem.getLatitude(), worldItem.getLongitude()), newId, worldItem.getSecondsToDeletion()));
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                    else
                    {
                        //same dig, keep it
                        if(digObjectsListIterator.hasNext())
                            digObject = digObjectsListIterator.next();
                        else
                            digObjectHasNext = false;
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                }
                else
                {

                    // No local digs are left, so every remaining dig in the response is new.
                    while(worldItemsHasNext  && worldItem.getItemId() == 2)
                    {
                        DigObject newDigObject = new DigObject(new GeoPoint(worldItem.getLatitude(), worldItem.getLongitude()), worldItem.getWorldItemId(), worldItem.getSecondsToDeletion());
                        digObjectsListToAdd.add(newDigObject);
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                    // Leaves the dig loop directly. The inner loop has already consumed every dig
                    // entry.
                    break;
                }

            }

            //we now have to merge all the new items
            while(worldItemsHasNext)
            {
                    if(itemObjectHasNext)
                    {
                        long oldId = itemObject.GetId();
                        long newId =  worldItem.getWorldItemId();
                        //sorting already set up, let's compare

                        if(newId > oldId)
                        {
                            //remove the old item
                            itemObjectsListIterator.remove();
                            // A removed item is recycled as soon as it leaves the list.
                            itemObject.Recycle();

                            if(itemObjectsListIterator.hasNext())
                                itemObject = itemObjectsListIterator.next();
                            else
                                itemObjectHasNext = false;
                        }
                        else if(newId < oldId)
                        {
                            //add the new item
                            itemObjectsListToAdd.add(new ItemObject(worldItem, false));
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                        else
                        {
                            //same item, keep it
                            if(itemObjectsListIterator.hasNext())
                                itemObject = itemObjectsListIterator.next();
                            else
                                itemObjectHasNext = false;
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                    }
                    else
                    {

                        // No local items are left, so all remaining response items are added.
                        while(worldItemsHasNext  )
                        {
                            itemObjectsListToAdd.add(new ItemObject(worldItem, false));
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                        break;
                    }
            }

        }

            //remove all the remaining dig object
        while(digObjectHasNext )
        {
            // Local digs that are left had no match in the response. Only the iterator needs to
            // advance here, because digObject is no longer read.
            digObjectsListIterator.remove();
            if(digObjectsListIterator.hasNext())
                digObjectsListIterator.next();
            else
                digObjectHasNext = false;

        }

        // New digs are appended only after the dig iterator is no longer used, for the same reason
        // as the deferred game objects.
        for(i=0; i<digObjectsListToAdd.size(); i++)
        {
            m_digObjectsList.add(digObjectsListToAdd.get(i));
        }
        digObjectsListToAdd.clear();


        //remove all the remaining item objects
        while(itemObjectHasNext )
        {
            // Items that are left had no match. Each one is recycled as it is removed.
            itemObjectsListIterator.remove();
            itemObject.Recycle();
            if(itemObjectsListIterator.hasNext())
                itemObject = itemObjectsListIterator.next();
            else
                itemObjectHasNext = false;

        }
        for(i=0; i<itemObjectsListToAdd.size(); i++)
        {
            m_itemObjectsList.add(itemObjectsListToAdd.get(i));
        }

        // Newly added objects are appended at the end, so the lists are out of order until they
        // are sorted again. The flag is static, so every GameView instance shares it.
        m_needToSort = true;

    }
    public void OnPlayerUseSpell(UseSpellResponse useSpellResponse, MultiBearingGameObject userGameObject, MultiBearingGameObject targetGameObject ,int previousTargetHp, long currentTimeMilliseconds)
    {

        int hp = -1;
        // hp stays -1 when there is no user object or the response carries no new HP. In that case
        // no gain is passed on.
        if(userGameObject != null && useSpellResponse.hasNewHp())
        {

            // The object's HP is read as it is now, and the caller supplies the value from before
            // the spell. For example, 40 before and 65 now gives 25. 40 before and 30 now gives
            // -1.
            int newHp = userGameObject.GetHp();
            hp = newHp - previousTargetHp;
            if(hp <= 0)
                hp = -1;
            // A resuscitation changes what is drawn, so a re-sort is flagged. For the player, the
            // dead dialog is also marked as not shown.
            if(useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION)
            {
                m_needToSort = true;
                if(userGameObject.GetType() == GameObject.Type.PLAYER)
                    m_deadDialogShown = false;
            }

        }
        onUseSpell(useSpellResponse, userGameObject, targetGameObject, hp, currentTimeMilliseconds);
    }
    public void OnUserUseSpell(UseSpellResponse useSpellResponse, MultiBearingGameObject userGameObject, MultiBearingGameObject targetGameObject, long currentTimeMilliseconds)
    {

        int hp = -1;
        if(userGameObject != null && useSpellResponse.hasNewHp())
        {
            // Unlike the player path, this path applies the new HP from the response itself. The
            // previous value is captured first so the gain can be computed.
            int previousTargetHp = userGameObject.GetHp();
            userGameObject.SetHp(useSpellResponse.getNewHp(), currentTimeMilliseconds);
            int newHp = userGameObject.GetHp();
            // Only a positive change is reported. For example, 20 to 50 gives 30. No change, or a
            // loss, gives -1.
            hp = newHp - previousTargetHp;
            if(hp <= 0)
                hp = -1;
            if(useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION)
            {
                m_needToSort = true;
                if(userGameObject.GetType() == GameObject.Type.PLAYER)
                    m_deadDialogShown = false;
            }

        }
        onUseSpell(useSpellResponse, userGameObject, targetGameObject, hp, currentTimeMilliseconds);
    }



}
