package com.evdarix.tq;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.DropItemResponse;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class Inventory extends RelativeLayout {

    private GameFrameView m_gameFrameView;

    private int m_offlineStorageHeight;
    private int m_offlineStorageWidth;
    private int m_onlineStorageHeight;
    private int m_onlineStorageWidth;

    private ArrayList<InventoryItem> m_inventoryItemsList;

    private boolean[] m_freeOfflineStorageCells;
    private boolean[] m_freeOnlineStorageCells;
    private SparseBooleanArray m_freeEquippedItemSlots;

    private int m_numOfFreeOfflineStorageCells;
    private int m_numOfFreeOnlineStorageCells;

    private HashMap<Integer, InventoryItem> m_equippedInventoryItems;
    private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
    private ArrayList<InventoryItem> m_onlineStorageInventoryItems;

    private ScrollView m_scrollView;
    private int m_storageScrollViewHeight;
    private StorageView m_offlineStorageView;
    private StorageView m_onlineStorageView;
    private ButtonView m_expandButton;
    private boolean m_storageViewExpanded;

    private UserItem m_currWeaponUserItem;

    private long m_toastTimer;
    private long m_toastLastUpdateTime;

    private boolean m_needToReload;

    private StringBuilder m_stringBuilder;
    private String m_baseText;
    private String m_baseText2;

    private int m_topPadding;

    private int m_offlineStorageMeasuredHeight;
    private int m_onlineStorageMeasuredHeight;

    private long m_toastLastStrUpdateTime;

    private ProgressAnimation m_progressAnimation;

    private boolean m_waitingForUpdateStorageResponse = false;

    private Resources m_resources;

    private boolean m_isInit;

    private int m_race;
    private int m_gender;

    private int[] m_visibleItemsIds;
    private int[] m_visibleItemsImageIds;
    private int[] m_itemsHslModifiers;
    private long[] m_itemsColorOverlays;

    /**
     * Drops all item state and marks the inventory uninitialised, so InitStorageHeight is ignored
     * until InitInventory runs again.
     */
    public void SetInitRequired() {

        m_inventoryItemsList.clear();
        m_equippedInventoryItems.clear();
        m_offlineStorageInventoryItems.clear();
        m_onlineStorageInventoryItems.clear();

        m_visibleItemsIds = null;
        m_visibleItemsImageIds = null;
        m_itemsHslModifiers = null;
        m_itemsColorOverlays = null;

        m_needToReload = true;
        m_isInit = false;

    }

    /**
     * Drives the progress animation and the countdown text of a cooldown toast.
     */
    public void Update(long tickTime) {

        if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {
            m_progressAnimation.Update(tickTime);
        }

        // A zero last-update time means no cooldown toast is being tracked.
        if (m_toastLastUpdateTime != 0) {

            if (m_toastTimer > 0) {

                long currentTime = System.currentTimeMillis();
                // The countdown uses wall-clock time, not tickTime, so it keeps pace even if ticks
                // are irregular.
                m_toastTimer -= (currentTime - m_toastLastUpdateTime);
                m_toastLastUpdateTime = currentTime;

                // refresh the cooldown text once per second
                if ((currentTime - m_toastLastStrUpdateTime) >= 1000L) {

                    // Rounds the remaining milliseconds up to whole seconds and never shows less
                    // than 1, e.g. 1500 ms gives 2, 1 ms gives 1, and a timer that has just gone
                    // negative (-5 ms) still gives 1 rather than 0.
                    String coolDownStr = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1L, (m_toastTimer + 999L) / 1000L));
                    m_stringBuilder.delete(0, m_stringBuilder.length());
                    m_stringBuilder.append(m_baseText).append(coolDownStr).append(m_baseText2);

                    if (TQToast.IsShown()) {
                        TQToast.UpdateText(m_stringBuilder);
                        m_toastLastStrUpdateTime = currentTime;
                    } else {
                        // The toast was dismissed, so tracking stops and the next pass does
                        // nothing until a new cooldown starts it.
                        m_toastLastUpdateTime = 0;
                    }
                }

                if (!TQToast.IsShown()) {
                    m_toastLastUpdateTime = 0;
                }

            } else {
                // The cooldown has run out, so the toast is removed and tracking stops.
                m_toastLastUpdateTime = 0;
                TQToast.cancel();
            }
        }
    }

    public UserItem GetWeapon() {
        return m_currWeaponUserItem;
    }

    public boolean IsInit() {
        return m_isInit;
    }

    /**
     * While the progress animation is visible, gold, gems, sounds and touch re-enabling wait for
     * its finish listener. Otherwise they are applied at once. A failed or missing response closes
     * the panel and asks for a fresh inventory.
     */
    public void OnItemSold(final SellItemResponse response) {

        if (response != null) {

            if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {

                m_progressAnimation.Finish(
                        new ProgressAnimation.OnFinishListener() {

                            @Override
                            public void OnFinish() {

                                m_gameFrameView.SetTouchEnabled(true);

                                if (response.getSuccess()) {

                                    MediaManager.GetInstance().PlaySound(R.raw.gold, false, null, true);

                                    int gold = response.getGold();
                                    Player player = Player.GetInstance();
                                    player.AddGold(gold);
                                    // Gold is still added when over 100000; the value is only
                                    // reported.
                                    if (gold > 100000) {
                                        FlurryUtil.OnGoldError("SellItemResponse.getGold()");
                                    } else if (player.GetGold() > 100000) {
                                        FlurryUtil.OnGoldError("SellItemResponse.getGold() m_player.GetGold() > 100000");
                                    }
                                    player.AddGems(response.getGems());

                                    TQToast.Show(m_resources.getString(R.string.sell_item_success), -1);

                                    AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SELL_ITEM,
                                            String.valueOf(response.getItemId()));

                                } else {
                                    TQToast.Show(m_resources.getString(R.string.sell_item_failed), R.raw.error);

                                    m_gameFrameView.CloseCurrentPanel();
                                    SetInitRequired();
                                    m_gameFrameView.OnInventoryInitRequired();
                                }
                            }
                        });

            } else if (response.getSuccess()) {

                int gold = response.getGold();
                Player player = Player.GetInstance();
                player.AddGold(gold);
                if (gold > 100000) {
                    FlurryUtil.OnGoldError("SellItemResponse.getGold()");
                } else if (player.GetGold() > 100000) {
                    FlurryUtil.OnGoldError("SellItemResponse.getGold() m_player.GetGold() > 100000");
                }
                player.AddGems(response.getGems());

                TQToast.Show(m_stringBuilder, -1);
                TQToast.Show(m_resources.getString(R.string.sell_item_success), -1);

                AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SELL_ITEM,
                        String.valueOf(response.getItemId()));

            } else {
                TQToast.Show(m_resources.getString(R.string.sell_item_failed), R.raw.error);
                m_gameFrameView.CloseCurrentPanel();
                SetInitRequired();
                m_gameFrameView.OnInventoryInitRequired();
            }

        } else {
            TQToast.Show(m_resources.getString(R.string.sell_item_failed), R.raw.error);
            if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {
                // With the animation still visible, the panel is left open and the animation is
                // told to end on its next tick.
                m_progressAnimation.SetFinishNextTick();
            } else {
                m_gameFrameView.CloseCurrentPanel();
                SetInitRequired();
                m_gameFrameView.OnInventoryInitRequired();
            }
        }

    }

    /**
     * The response is dereferenced without a null check, so callers must pass a non-null one.
     */
    public void OnDropItemResponse(final DropItemResponse response) {

        if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {

            m_progressAnimation.Finish(
                    new ProgressAnimation.OnFinishListener() {

                        @Override
                        public void OnFinish() {

                            MediaManager.GetInstance().PlaySound(m_progressAnimation.GetSoundId(), false, null, true);

                            if (response.getSuccess()) {

                                TQToast.Show(m_resources.getString(R.string.drop_item_success), -1);

                            } else {
                                TQToast.Show(m_resources.getString(R.string.drop_item_failed), R.raw.error);
                                m_gameFrameView.CloseCurrentPanel();
                                SetInitRequired();
                                m_gameFrameView.OnInventoryInitRequired();
                            }

                            m_gameFrameView.SetTouchEnabled(true);

                            // The drop achievement fires whenever the response carries a world
                            // item, even if success is false.
                            if (response.hasWorldItem()) {
                                AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.DROP_ITEM,
                                        String.valueOf(response.getWorldItem().getItemId()));
                            }
                        }
                    });

        } else {
            m_gameFrameView.SetTouchEnabled(true);

            if (response.getSuccess()) {

                TQToast.Show(m_resources.getString(R.string.drop_item_success), -1);

            } else {
                TQToast.Show(m_resources.getString(R.string.drop_item_failed), R.raw.error);
                m_gameFrameView.CloseCurrentPanel();
                SetInitRequired();
            }

            if (response.hasWorldItem()) {
                AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.DROP_ITEM,
                        String.valueOf(response.getWorldItem().getItemId()));
            }
        }

    }

    public void CancelProgressAnimationFinishListener() {
        if (m_progressAnimation != null) {
            m_progressAnimation.Finish(null);
        }
    }

    public void OnUseSpellResponse(final GameView gameView, final UseSpellResponse response,
                                   final MultiBearingGameObject userGameObject, final MultiBearingGameObject targetGameObject,
                                   final MyLocationListener.Listener gameLocationListener, final long timeStamp) {

        if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {

            // -1 marks that the response carried no new HP; the listeners receive it as the old
            // HP.
            int oldHp = -1;
            if (response.hasNewHp()) {
                m_gameFrameView.GetTopPanelView().UpdateHpText(false);
                oldHp = userGameObject.GetHp();
                // HP is applied before the animation finishes; only the sound, panel closing and
                // follow-up events wait for the listener.
                userGameObject.SetHp(response.getNewHp(), System.currentTimeMillis());
            }

            final int finalOldHp = oldHp;
            m_progressAnimation.Finish(
                    new ProgressAnimation.OnFinishListener() {

                        @Override
                        public void OnFinish() {

                            GameActivity.m_gameView.PlayGameViewSound(R.raw.use_spell, false, null, true);

                            Inventory.this.m_gameFrameView.CloseCurrentPanel();
                            Inventory.this.m_gameFrameView.SetTouchEnabled(true);

                            m_gameFrameView.OnPlayerUseSpell(response, finalOldHp);
                            gameView.OnPlayerUseSpell(response, userGameObject, targetGameObject, finalOldHp, timeStamp);

                            // After a resuscitation the player's location must be sent again
                            // before the action radius is shown and the resurrection panel is
                            // closed.
                            if (response.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION) {
                                Player player = Player.GetInstance();
                                player.SetNeedsToUpdateLocation(true);
                                m_gameFrameView.SendUpdateLocationAfterResurrection(gameLocationListener);
                                m_gameFrameView.ShowActionRadius();
                                m_gameFrameView.CloseResurrectionPanel();
                            }

                            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.USE_ITEM,
                                    String.valueOf(response.getItemId()));

                            TutorialManager tutorialManager = TutorialManager.GetInstance();
                            if (tutorialManager.IsRunning()) {
                                tutorialManager.OnEvent(TutorialManager.Event.USE_ITEM_FINISHED);
                            }

                            Inventory.this.m_gameFrameView.GetTopPanelView().UpdateHpText(true);
                        }
                    });

        } else {
            m_gameFrameView.OnUseSpellResponse(response);

            int oldHp = -1;
            if (response.hasNewHp()) {
                oldHp = userGameObject.GetHp();
                userGameObject.SetHp(response.getNewHp(), System.currentTimeMillis());
            }

            gameView.OnPlayerUseSpell(response, userGameObject, targetGameObject, oldHp, timeStamp);

            if (response.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION) {
                Player.GetInstance().SetNeedsToUpdateLocation(true);
                m_gameFrameView.SendUpdateLocationAfterResurrection(gameLocationListener);
                m_gameFrameView.ShowActionRadius();
                m_gameFrameView.CloseResurrectionPanel();
            }

            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.USE_ITEM,
                    String.valueOf(response.getItemId()));
        }

    }

    /**
     * 1.Allocate the free cell arrays of both storages
     * 2.Start the count of free storage cells
     * 3.Add all UserItems
     * 4.Measure the storage views and update the expand button
     */
    public void InitInventory(int storageWidth, int storageHeight,
                              int onlineStorageWidth, int onlineStorageHeight,
                              Vector<UserItem> userItems) {

        // Set first so that a later InitStorageHeight call is honoured.
        m_isInit = true;

        m_inventoryItemsList.clear();

        Player player = Player.GetInstance();
        m_race = player.GetRaceType();
        m_gender = player.GetGender();

        m_offlineStorageWidth = storageWidth;
        m_offlineStorageHeight = storageHeight;

        m_onlineStorageWidth = onlineStorageWidth;
        m_onlineStorageHeight = onlineStorageHeight;

        m_offlineStorageView.measure(-2, -2);
        m_onlineStorageView.measure(-2, -2);

        // Every cell of a fresh grid starts free, and the free count equals width times height,
        // e.g. 6x4 gives 24.
        int numOfOfflineStorageCells = storageWidth * storageHeight;
        m_freeOfflineStorageCells = new boolean[numOfOfflineStorageCells];
        for (int i = 0; i < numOfOfflineStorageCells; i++) {
            m_freeOfflineStorageCells[i] = true;
        }
        m_numOfFreeOfflineStorageCells = numOfOfflineStorageCells;

        int numOfOnlineStorageCells = onlineStorageWidth * onlineStorageHeight;
        m_freeOnlineStorageCells = new boolean[onlineStorageWidth * onlineStorageHeight];
        for (int i = 0; i < numOfOnlineStorageCells; i++) {
            m_freeOnlineStorageCells[i] = true;
        }
        m_numOfFreeOnlineStorageCells = numOfOnlineStorageCells;

        m_freeEquippedItemSlots.clear();

        // Cleared so that AddUserItem can record the equipped weapon; if it stays null the right
        // hand is reset below.
        m_currWeaponUserItem = null;

        if (userItems != null && !userItems.isEmpty()) {

            for (UserItem userItem : userItems) {
                AddUserItem(userItem);
            }

            // no weapon equipped: clear the right hand visible item
            if (m_currWeaponUserItem == null && m_visibleItemsIds != null) {
                // The visible-item arrays are indexed by slot value minus 2. Without an equipped
                // weapon, the right hand entry is reset to 0 and the -1 markers.
                m_visibleItemsIds[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = 0;
                m_visibleItemsImageIds[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1;
                m_itemsHslModifiers[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1;
                m_itemsColorOverlays[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1L;
            }

            // A reload is only flagged when items arrive while the view is hidden. An empty or
            // null item list leaves the flag unchanged.
            if (isShown()) {
                m_needToReload = false;
            } else {
                m_needToReload = true;
            }

        }

        m_offlineStorageView.requestLayout();
        m_onlineStorageView.requestLayout();

        m_gameFrameView.SetProgressBarVisibility(GONE);

        m_offlineStorageMeasuredHeight = m_offlineStorageView.getMeasuredHeight();
        m_onlineStorageMeasuredHeight = m_onlineStorageView.getMeasuredHeight();

        // Heights within 3 pixels count as equal, so the expand button is hidden when the scroll
        // view already fits the offline storage.
        if (Math.abs(m_storageScrollViewHeight - m_offlineStorageMeasuredHeight) <= 3) {
            m_expandButton.setVisibility(INVISIBLE);
        } else {
            m_expandButton.setVisibility(VISIBLE);
        }

        m_waitingForUpdateStorageResponse = false;

    }

    /**
     * Changes the height of both storages, keeping their widths.
     */
    public void InitStorageHeight(int newHeight) {

        if (m_isInit) {
            InitStoragesSize(m_offlineStorageWidth, newHeight,
                    m_onlineStorageWidth, newHeight);
        }

    }

    public void InitStoragesSize(int offlineWidth, int offlineHeight,
                                 int onlineWidth, int onlineHeight) {

        boolean[] freeCells;
        int oldLen;
        int newLen;

        // initialize m_freeOfflineStorageCells, keeping the old cells
        oldLen = m_offlineStorageWidth * m_offlineStorageHeight;
        newLen = offlineWidth * offlineHeight;
        // Only the free-cell arrays and sizes change here; the free-cell counters keep their
        // previous values.
        freeCells = new boolean[newLen];
        for (int i = 0; i < newLen; i++) {

            if (i < oldLen) {
                freeCells[i] = m_freeOfflineStorageCells[i];
            } else {
                freeCells[i] = true;
            }

        }
        m_freeOfflineStorageCells = freeCells;
        m_offlineStorageWidth = offlineWidth;
        m_offlineStorageHeight = offlineHeight;

        // initialize m_freeOnlineStorageCells, keeping the old cells
        oldLen = m_onlineStorageWidth * m_onlineStorageHeight;
        newLen = onlineWidth * onlineHeight;
        freeCells = new boolean[newLen];
        for (int i = 0; i < newLen; i++) {

            if (i < oldLen) {
                freeCells[i] = m_freeOnlineStorageCells[i];
            } else {
                freeCells[i] = true;
            }

        }
        m_freeOnlineStorageCells = freeCells;
        m_onlineStorageWidth = onlineWidth;
        m_onlineStorageHeight = onlineHeight;

        // now measure the heights of the inventories
        m_offlineStorageView.measure(-2, -2);
        m_onlineStorageView.measure(-2, -2);

        m_offlineStorageMeasuredHeight = m_offlineStorageView.getMeasuredHeight();
        m_onlineStorageMeasuredHeight = m_onlineStorageView.getMeasuredHeight();

        if (m_storageScrollViewHeight != m_offlineStorageMeasuredHeight) {

            m_expandButton.setVisibility(VISIBLE);

            if (isShown() && m_storageViewExpanded) {

                // A zero measured height is skipped so the scroll view is never collapsed to
                // nothing.
                if (m_offlineStorageMeasuredHeight != 0) {
                    // Example: a view height of 800 with top padding 100 and a measured storage of
                    // 900 gives a scroll height of 700.
                    m_scrollView.getLayoutParams().height =
                            Math.min(getHeight() - m_topPadding, m_offlineStorageMeasuredHeight);
                    m_scrollView.requestLayout();
                }

            }

        }

    }

    /**
     * Determines if a new item can be added to the inventory. It can if an
     * empty spot is free or the equipment slot the item is allowed in is free.
     * Otherwise, scan the offline storage and try to discover a spot where the
     * item can be placed, and if it found one - the item is accepted.
     */
    public boolean CanAddItem(Item item) {

        // SparseBooleanArray.get with a default of true treats any slot never written to the map
        // as free, so an empty map accepts every item.
        if (m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.EMPTY_SPOT, true)) {
            return true;
        } else {

            int allowedItemSlot = item.getItemAllowedSlot().getItemSlot();
            // A two-handed item needs the BOTH_HANDS slot and both single hands free; a one-handed
            // item needs its own hand free and no two-handed item equipped.
            if (allowedItemSlot == ItemSlot.ItemSlotEnum.BOTH_HANDS) {
                if (m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.BOTH_HANDS, true)
                        && m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.RIGHT_HAND, true)
                        && m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.LEFT_HAND, true)) {
                    return true;
                }
            } else if (allowedItemSlot == ItemSlot.ItemSlotEnum.RIGHT_HAND
                    || allowedItemSlot == ItemSlot.ItemSlotEnum.LEFT_HAND) {
                if (m_freeEquippedItemSlots.get(allowedItemSlot, true)
                        && m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.BOTH_HANDS, true)) {
                    return true;
                }
            } else if (m_freeEquippedItemSlots.get(allowedItemSlot, true)) {
                return true;
            }

            // try to look for an offline storage slot for current item
            // item width and height
            int itemWidth = item.getWidth();
            int itemHeight = item.getHeight();

            // if itemWidth * itemHeight > numOfFreeCells no need to check all bad cases
            if (itemWidth * itemHeight <= m_numOfFreeOfflineStorageCells) {

                // go over all possible positions
                for (int i = 0; i <= m_offlineStorageHeight - itemHeight; i++) {
                    for (int j = 0; j <= m_offlineStorageWidth - itemWidth; j++) {

                        // Arguments are passed as column j then row i.
                        if (canPlaceItem(false, j, i, itemWidth, itemHeight))
                            return true;

                    }
                }

            }

        }

        return false;

    }

}
