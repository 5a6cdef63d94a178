package com.evdarix.tq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SetItemSlot;
import com.evdarix.tq.protocol.UpdateHomeLocationRequest;
import com.evdarix.tq.protocol.UpdateStorageRequest;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * This class manages the player inventory and handles the equipping and
 * unequipping of items.
 */
public class Inventory extends RelativeLayout {
    private int m_cellWidth, m_cellHeight;
    private int m_storageCellMargin;

    private int m_gender;
    private int m_race;

    // For resources strings.
    private Context m_context;
    private Resources m_resources;

    // A map of equipped items.
    private HashMap<Integer, InventoryItem> m_equippedInventoryItems;

    // For editing inventory.
    private InventoryItem m_selectedInventoryItem;

    /**
     * Controls both the home-range check and whether online storage items are included in the
     * storage update.
     */
    private boolean m_onlineStorageChanged;

    private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
    private ArrayList<InventoryItem> m_onlineStorageInventoryItems;

    /**
     * These four arrays are parallel and hold one entry per visible slot. They are indexed by the
     * slot enum value minus 2, as the right-hand entry shows.
     */
    private int[] m_visibleItemsIds;
    private int[] m_visibleItemsImageIds;

    private int[] m_itemsHslModifiers;
    private long[] m_itemsColorOverlays;

    /**
     * One entry per storage cell in row-major order. The m_numOf counters below must always equal
     * the number of true entries.
     */
    private boolean[] m_freeOfflineStorageCells;
    private boolean[] m_freeOnlineStorageCells;
    private int m_numOfFreeOfflineStorageCells;
    private int m_numOfFreeOnlineStorageCells;

    /**
     * True between a successfully sent storage update and its response.
     */
    private boolean m_waitingForUpdateStorageResponse = false;

    private GameFrameView m_gameFrameView;
    private ConnectionManager m_connectionManager;

    private StringBuilder m_stringBuilder;

    // Inventory layout.
    private View m_selectedItemLayout;
    private ButtonView m_useButton;
    private TQTextView m_selectedItemTextView;

    // Backpack rects.
    private int m_offlineStorageHeight, m_offlineStorageWidth;
    private Rect m_offlineSelectedRect;

    // Storage rects.
    private int m_onlineStorageHeight, m_onlineStorageWidth;
    private Rect m_onlineSelectedRect;

    // A map for finding an inventory slot by item slot id.
    private HashMap<Integer, ImageView> m_inventorySlotsMap;

    /**
     * Set the item storage cell rect for the UserItem.
     * 
     * @param itemSlotX
     *            The x of the storage cell to place the item in.
     * @param itemSlotY
     *            The y of the storage cell to place the item in.
     * @param itemWidth
     *            The width of the item in storage cells.
     * @param itemHeight
     *            The height of the item in storage cells.
     * @param inventoryItem
     *            The InventoryItem whose destination rect is set.
     */
    private void setItemStorageCellRect(int itemSlotX, int itemSlotY,
            int itemWidth, int itemHeight, InventoryItem inventoryItem) {
        // The left coordinate of the rect.
        int left = m_cellWidth * itemSlotX + m_storageCellMargin * itemSlotX;
        // The top coordinate of the rect.
        int top = m_cellHeight * itemSlotY + m_storageCellMargin * itemSlotY;
        // The right coordinate of the rect.
        int right = m_cellWidth * itemWidth + left + (itemWidth - 1)
                * m_storageCellMargin
                - m_storageCellMargin;
        // The bottom coordinate of the rect.
        int bottom = m_cellHeight * itemHeight + top + (itemHeight - 1)
                * m_storageCellMargin
                - m_storageCellMargin;

        // Reuse the existing rect if there is one.
        Rect rect = inventoryItem.GetDestRect();
        // The item's existing Rect is updated in place, so anything already holding it sees the
        // new position without a new allocation.
        if (rect == null) {
            rect = new Rect(left, top, right, bottom);
            inventoryItem.SetDestRect(rect);
        } else {
            rect.set(left, top, right, bottom);
        }
    }

    /**
     * Initializes the list of items IDs.
     */
    private void initVisibleItemIds() {
        // We have 14 slots in inventory.
        m_visibleItemsIds = new int[14];
        // The items image ids.
        m_visibleItemsImageIds = new int[14];
        m_itemsHslModifiers = new int[14];
        m_itemsColorOverlays = new long[14];

        // -1 marks an empty slot in every array, including the long overlay array.
        for (int i = 0; i < m_visibleItemsIds.length; ++i) {
            // -1 to denote no item.
            m_visibleItemsIds[i] = -1;
            m_visibleItemsImageIds[i] = -1;
            m_itemsHslModifiers[i] = -1;
            m_itemsColorOverlays[i] = -1;
        }

        // The right hand holds the default item (id 0).
        m_visibleItemsIds[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = 0;
    }

    /**
     * Shows the change home dialog. This dialog is for users who are too far
     * from their home location.
     * 
     * @param distanceFromOldHome
     *            The distance from the home location.
     * @param onDeviceStorageString
     *            Text appended to the message.
     */
    private void showChangeHomeDialog(int distanceFromOldHome,
            String onDeviceStorageString) {

        // The range is read each time the dialog is shown, so the message uses the current value.
        int range = Player.GetInstance().GetHomeRange();

        // Build the message with the shared StringBuilder.
        m_stringBuilder.delete(0, m_stringBuilder.length());
        m_stringBuilder.append(m_resources.getString(R.string.you_are))
                .append(Formatter.ConvertDistanceToFullString(
                        distanceFromOldHome))
                .append(m_resources.getString(R.string.distance_from_home))
                .append(Formatter.ConvertDistanceToFullString(range))
                .append(m_resources
                .getString(R.string.meters_at_most_from_your_home_location))
                .append(onDeviceStorageString);

        // Create a builder for the dialog.
        TQDialog.Builder alertDialog = new TQDialog.Builder(m_context);

        boolean canChangeHome = Player.GetInstance().CanChangeHome();
        // The positive button depends on the current permission. It either sends a home change or
        // opens the market.
        if (canChangeHome) {
            m_stringBuilder.append("\n").append(
                    m_resources.getString(R.string.change_home_location_to_current));
            alertDialog.SetPositiveButton(R.drawable.change_home_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();

                            // While the tutorial runs, the home change goes ahead only if the
                            // tutorial accepts this click.
                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                            .OnEvent(TutorialManager
                                                    .Event.CLICK_ON_CHANGE_HOME)) {
                                GeoPoint geoPoint = Player.GetInstance()
                                        .GetGeoPoint();

                                // Set the update home location message.
                                UpdateHomeLocationRequest request = UpdateHomeLocationRequest
                                        .newBuilder()
                                        .setSessionId(
                                                m_connectionManager
                                                        .GetSessionId())
                                        .setHome_latitude(
                                                geoPoint.GetLatitude())
                                        .setHome_longitude(
                                                geoPoint.GetLongitude())
                                        .build();

                                // Send the update home location message.
                                if (m_connectionManager.Send(
                                        ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_HOME_LOCATION_REQUEST,
                                        request)) {
                                    // The permission is cleared only after the request was sent.
                                    // On a failed send the dialog stays open and the option is
                                    // kept.
                                    Player.GetInstance().SetCanChangeHome(false);
                                    dialog.dismiss();
                                } else {
                                    m_gameFrameView
                                            .ShowDialog(6);
                                }
                            }
                        }
                    });
        } else {
            m_stringBuilder.append("\n").append(
                    m_resources
                            .getString(R.string.buy_option_to_change_home));
            alertDialog.SetPositiveButton(R.drawable.dialog_market_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_gameFrameView
                                    .ShowMarketDialog("Change home dialog");
                            dialog.dismiss();
                        }
                    });
        }
        alertDialog.SetNegativeButton(R.drawable.dialog_close_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The selection is kept while the item info view is still on screen,
                        // because that view shows the selected item.
                        ItemInfoDialogView itemInfoDialogView = m_gameFrameView
                                .GetItemInfoDialogView();
                        if (itemInfoDialogView == null
                                || !itemInfoDialogView.isShown()) {
                            clearSelectedItem();
                        }
                    }
                }).SetMessage(m_stringBuilder.toString()).Show();

    }

    /**
     * Shows a dialog that the user is too far from his dead elf.
     * 
     * @param distanceFromItemsList
     *            The maximum allowed distance.
     * @param distanceFromDeadElf
     *            The distance from his dead elf.
     */
    public void ShowFarFromDeadElfDialog(int distanceFromItemsList,
            int distanceFromDeadElf) {

        TQDialog.Builder alertDialog = new TQDialog.Builder(m_context);

        m_stringBuilder.delete(0, m_stringBuilder.length());
        m_stringBuilder
                .append(m_resources
                        .getString(R.string.you_are_currently))
                .append(Formatter
                        .ConvertDistanceToFullString(distanceFromDeadElf))
                .append(m_resources.getString(R.string.from_your_elf))
                .append(m_resources.getString(R.string.you_need_to_be))
                .append(Formatter
                        .ConvertDistanceToFullString(distanceFromItemsList))
                .append(m_resources.getString(R.string.spell_distance_limit));

        alertDialog
                .SetMessage(m_stringBuilder.toString())
                .SetPositiveButton(R.drawable.locate_elf_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                // Panels and any open store dialog are closed first so the map is
                                // visible when it centers on the player.
                                m_gameFrameView.CloseAllPanels();
                                StoreDialog storeDialog = m_gameFrameView
                                        .GetStoreDialog();
                                if (storeDialog != null
                                        && storeDialog.isShowing()) {
                                    storeDialog
                                            .CloseDialog();
                                }

                                m_gameFrameView.LocateOnMap(Player
                                        .GetInstance().GetGeoPoint(), true);
                            }
                        })
                .SetNegativeButton(R.drawable.close_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

        alertDialog.Show();
    }

    /**
     * Creates and send an updated storage inventory message.
     */
    private void sendUpdateStorageRequest() {
        // If the player is trying to update the online storage then
        // ensure he can actually do it.
        if (m_onlineStorageChanged) {
            // The distance rule applies only when online storage changed. Backpack and equipped
            // changes alone are sent from anywhere.
            int distanceFromHomeLocation = Player.GetInstance().GetGeoPoint()
                    .distanceTo(Player.GetInstance().GetHomeGeoPoint());

            int homeRange = Player.GetInstance().GetHomeRange();

            // If the player is out of home range, the whole request is dropped, including equipped
            // and backpack changes, and the selection is cleared.
            if (distanceFromHomeLocation > homeRange) {
                // Build the message with the shared StringBuilder.
                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder
                        .append(m_resources.getString(R.string.you_are))
                        .append(Formatter
                                .ConvertDistanceToFullString(distanceFromHomeLocation))
                        .append(m_resources
                                .getString(R.string.save_inventory_after_changing_online))
                        .append(Formatter.ConvertDistanceToFullString(homeRange))
                        .append(m_resources
                                .getString(R.string.meters_at_most_from_your_home_location));

                TQToast.Show(m_stringBuilder, R.raw.error);

                clearSelectedItem();

                return;
            }
        }

        // Create the items which are not in the online storage.
        Vector<SetItemSlot> items = new Vector<SetItemSlot>();

        // Equipped items send only their slot id. Storage items below also send their x and y cell
        // position.
        for (InventoryItem inventoryItem : m_equippedInventoryItems.values()) {
            UserItem userItem = inventoryItem.GetUserItem();

            ItemSlot itemSlot = userItem.getItemSlot();

            SetItemSlot setItemSlot = SetItemSlot.newBuilder()
                    .setUserItemId(userItem.getUserItemId())
                    .setNewSlotId(itemSlot.getItemSlot())
                    .build();

            items.add(setItemSlot);
        }

        for (InventoryItem inventoryItem : m_offlineStorageInventoryItems) {
            UserItem userItem = inventoryItem.GetUserItem();

            ItemSlot itemSlot = userItem.getItemSlot();

            SetItemSlot setItemSlot = SetItemSlot.newBuilder()
                    .setUserItemId(userItem.getUserItemId())
                    .setNewSlotId(itemSlot.getItemSlot())
                    .setNewSlotX(itemSlot.getSlotX())
                    .setNewSlotY(itemSlot.getSlotY())
                    .build();

            items.add(setItemSlot);
        }

        // If we have any items that should go to the online storage.
        if (m_onlineStorageChanged) {
            for (InventoryItem inventoryItem : m_onlineStorageInventoryItems) {
                UserItem userItem = inventoryItem.GetUserItem();

                ItemSlot itemSlot = userItem.getItemSlot();

                SetItemSlot setItemSlot = SetItemSlot.newBuilder()
                        .setUserItemId(userItem.getUserItemId())
                        .setNewSlotId(itemSlot.getItemSlot())
                        .setNewSlotX(itemSlot.getSlotX())
                        .setNewSlotY(itemSlot.getSlotY())
                        .build();

                items.add(setItemSlot);
            }
        }

        // If we have something to send then send it.
        if (!items.isEmpty()) {
            UpdateStorageRequest request = UpdateStorageRequest.newBuilder()
                    .setIncludeOnlineStorage(m_onlineStorageChanged)
                    .setItems(items)
                    .setSessionId(m_connectionManager.GetSessionId())
                    .build();

            if (m_connectionManager.Send(
                    ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_STORAGE_REQUEST, request)) {
                // Mark that a response to this request is pending.
                m_waitingForUpdateStorageResponse = true;

                // Set the progress bar to visible.
                m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
            } else {
                m_gameFrameView.ShowDialog(6);
            }
        }
    }

    /**
     * Clears the selected item.
     */
    private void clearSelectedItem() {
        clearSelectedItem(true);
    }

    private void clearSelectedItem(boolean removeSelectedInventoryItem) {
        if (m_selectedInventoryItem != null) {
            // Reset the selected slot view.
            int selectedItemSlotEnum = m_selectedInventoryItem.GetItemSlot()
                    .getItemSlot();
            // A two-handed item highlights both hand slots, so both must be cleared.
            if (selectedItemSlotEnum == ItemSlot.ItemSlotEnum.BOTH_HANDS) {
                m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.RIGHT_HAND).setSelected(
                        false);
                m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.LEFT_HAND).setSelected(
                        false);
            }
            else if (selectedItemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE) {
                m_offlineSelectedRect.setEmpty();
            } else if (selectedItemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
                m_onlineSelectedRect.setEmpty();
            } else {
                // Every other slot id must have an entry in m_inventorySlotsMap, or this lookup
                // returns null.
                m_inventorySlotsMap.get(selectedItemSlotEnum).setSelected(
                        false);
            }
        }

        // Clear reference to selected inventory item.
        if (removeSelectedInventoryItem) {
            m_selectedInventoryItem = null;
        }

        // Hide the selected item layout.
        hideSelectedItemLayout(removeSelectedInventoryItem);
    }

    /**
     * Shows the selected item layout.
     */
    private void showSelectedItemLayout() {
        MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null,
                true);
        // Set the selected UserItem text.
        m_selectedItemTextView.setText(m_selectedInventoryItem.GetItemName());

        // The use button is enabled only for spells.
        if (m_selectedInventoryItem.GetUserItem().getItemType().getItemType() == ItemType.ItemTypeEnum.SPELL) {
            m_useButton.setEnabled(true);
        } else {
            m_useButton.setEnabled(false);
        }

        // Set the selected layout visible.
        m_selectedItemLayout.setVisibility(View.VISIBLE);

        // Inform the tutorial manager that an item is selected in the
        // inventory.
        TutorialManager tutorialManager = TutorialManager.GetInstance();

        // Only if the tutorial is running.
        if (tutorialManager.IsRunning()) {
            tutorialManager
                    .OnEvent(TutorialManager.Event.ON_ITEM_SELECTED_IN_INVENTORY);
        }
    }

    /**
     * Hides the selected item layout.
     */
    private void hideSelectedItemLayout() {
        hideSelectedItemLayout(true);
    }

    /**
     * Hides the selected item layout.
     * 
     * @param removeSelectedInventoryItem
     *            Whether to also clear the selected item.
     */
    private void hideSelectedItemLayout(boolean removeSelectedInventoryItem) {

        // The use button is disabled together with clearing the selection, so it never stays
        // enabled with no item selected.
        if (removeSelectedInventoryItem) {
            m_selectedInventoryItem = null;
            m_useButton.setEnabled(false);
        }

        // Empty out the selected UserItem name.
        m_selectedItemTextView.setText("");

        // Set the selected layout NOT visible.
        m_selectedItemLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Log a Flurry event for moving an item in the inventory.
     */
    private boolean logFlurryMoveEvent(String from, String to) {
        Map<String, String> map = FlurryUtil.GetClearedMap();

        String itemName = (m_selectedInventoryItem != null) ? m_selectedInventoryItem
                .GetItemName() : null;

        boolean success = false;

        if (itemName != null) {
            map.put("Item name", m_selectedInventoryItem.GetItemName());
            map.put("From", from);
            map.put("To", to);

            FlurryUtil.LogEvent("Move item in inventory.", map);

            success = true;
        }

        return success;
    }

    /**
     * Maps a slot id to the label used in move-event logs. An unknown id gives an empty string.
     * Changing a label changes the logged values.
     */
    private String toItemSlotString(int itemSlot) {
        String itemSlotString = "";

        if (ItemSlot.ItemSlotEnum.HEAD == itemSlot) {
            itemSlotString = "Head";
        } else if (ItemSlot.ItemSlotEnum.HEAD == itemSlot) {
            itemSlotString = "Head";
        } else if (ItemSlot.ItemSlotEnum.NECK == itemSlot) {
            itemSlotString = "Neck";
        } else if (ItemSlot.ItemSlotEnum.RIGHT_HAND == itemSlot) {
            itemSlotString = "Right hand";
        } else if (ItemSlot.ItemSlotEnum.LEFT_HAND == itemSlot) {
            itemSlotString = "Left hand";
        } else if (ItemSlot.ItemSlotEnum.RIGHT_WRIST == itemSlot) {
            itemSlotString = "Right wrist";
        } else if (ItemSlot.ItemSlotEnum.LEFT_WRIST == itemSlot) {
            itemSlotString = "Left wrist";
        } else if (ItemSlot.ItemSlotEnum.RIGHT_RING == itemSlot) {
            itemSlotString = "Right ring";
        } else if (ItemSlot.ItemSlotEnum.LEFT_RING == itemSlot) {
            itemSlotString = "Left ring";
        } else if (ItemSlot.ItemSlotEnum.ARMS == itemSlot) {
            itemSlotString = "Arms";
        } else if (ItemSlot.ItemSlotEnum.CAPE == itemSlot) {
            itemSlotString = "Cape";
        } else if (ItemSlot.ItemSlotEnum.LEGS == itemSlot) {
            itemSlotString = "Legs";
        } else if (ItemSlot.ItemSlotEnum.FEET == itemSlot) {
            itemSlotString = "Feet";
        } else if (ItemSlot.ItemSlotEnum.EMPTY_SPOT == itemSlot) {
            itemSlotString = "Empty slot";
        }
        else if (ItemSlot.ItemSlotEnum.STORAGE == itemSlot) {
            itemSlotString = "Backpack";
        } else if (ItemSlot.ItemSlotEnum.ONLINE_STORAGE == itemSlot) {
            itemSlotString = "Storage";
        }

        return itemSlotString;
    }

    /**
     * Checks the restrictions for a user item.
     * 
     * @param userItem
     *            The user item to check.
     * @return True if the user is allowed to use the item, false if otherwise.
     */
    private boolean checkUserItemRestrictions(UserItem userItem) {
        boolean canUseItem = false;

        int minimumLevel = userItem.getMinimumLevel();
        Player player = Player.GetInstance();

        int playerLevel = player.GetLevel();
        // If player's level is lower then minimum level reject the item.
        if (minimumLevel > playerLevel) {
            m_stringBuilder.delete(0, m_stringBuilder.length());

            // Cant use item (minimum level XX).
            m_stringBuilder
                    .append(m_resources
                            .getString(R.string.cant_use_item_minimum_level))
                    .append(minimumLevel);

            // Show the error in a nice toast.
            TQToast.Show(m_stringBuilder, R.raw.error);
        } else {
            int gender = userItem.getGender().getGender();

            // Items marked ALL_GENDERS pass for any player gender.
            if (gender != Gender.GenderEnum.ALL_GENDERS
                    && gender != m_gender) {

                m_stringBuilder.delete(0, m_stringBuilder.length());

                // Cant use item (male/female) elf.
                m_stringBuilder
                        .append(m_resources
                                .getString(R.string.cant_use_item))
                        .append(m_resources
                                .getString(ResourceIds
                                        .GetGenderStringId(gender)))
                        .append(m_resources.getString(R.string.elf));

                // Show the error in a nice toast.
                TQToast.Show(m_stringBuilder, R.raw.error);
            } else {
                int race = userItem.getRaceType().getRaceType();

                // Items marked ALL_RACES pass for any player race.
                if (race != RaceType.RaceTypeEnum.ALL_RACES && race != m_race) {

                    m_stringBuilder.delete(0, m_stringBuilder.length());

                    // Cant use item (race) elf.
                    m_stringBuilder
                            .append(m_resources
                                    .getString(R.string.cant_use_item))
                            .append(m_resources
                                    .getString(ResourceIds
                                            .GetRaceStringId(race)))
                            .append(m_resources.getString(R.string.elf));

                    // Show the error in a nice toast.
                    TQToast.Show(m_stringBuilder, R.raw.error);
                } else {
                    canUseItem = true;
                }
            }
        }

        return canUseItem;
    }

    /**
     * Storage is a row-major grid of cells, so cell (x, y) is at index x + y * width. For example,
     * with a width of 6, a 2x3 item at (2, 1) checks indices 8-9, 14-15 and 20-21. The bounds test
     * runs first so the scan never reads outside the array.
     */
    private boolean canPlaceItem(boolean isOnline, int targetX, int targetY,
            int itemWidth, int itemHeight) {
        boolean canPlaceItem = false;

        int storageWidth;
        int storageHeight;
        boolean[] freeStorageCells;

        if (isOnline) {
            storageWidth = m_onlineStorageWidth;
            storageHeight = m_onlineStorageHeight;

            freeStorageCells = m_freeOnlineStorageCells;
        } else {
            storageWidth = m_offlineStorageWidth;
            storageHeight = m_offlineStorageHeight;

            freeStorageCells = m_freeOfflineStorageCells;
        }

        // Check that we are inside the bounds of storage of an item.
        if (targetX >= 0
                && targetY >= 0
                && (targetX + itemWidth) <= storageWidth
                && (targetY + itemHeight) <= storageHeight) {

            // Check that all the cells we place the items in are free.
            int cellIndex = targetX + targetY * storageWidth;

            for (int i = 0; i < itemHeight; ++i) {
                for (int j = 0; j < itemWidth; ++j) {
                    // Any occupied cell ends the scan at once, and false is returned. If the item
                    // has zero width or height, no cell is checked and any in-bounds position is
                    // accepted.
                    if (!freeStorageCells[cellIndex + j]) {
                        // Cell is occupied
                        return canPlaceItem;
                    }
                }

                // We have not found any occupied cells continue to
                // next row.
                cellIndex += storageWidth;
            }

            // We found no occupied cells.
            canPlaceItem = true;
        }

        return canPlaceItem;
    }

    /**
     * Marks every cell covered by the item as free or occupied, and moves the matching free-cell
     * counter by one per cell. There is no bounds check here, so the area must already have been
     * validated, for example by canPlaceItem. The counter stays equal to the number of free cells
     * only if each call flips cells that were in the opposite state.
     */
    private void updateFreeStorageCells(boolean isOnline, int storageX,
            int storageY, int itemWidth, int itemHeight, boolean isFree) {
        int storageWidth;
        boolean[] freeStorageCells;
        // The counter is copied into a local and written back at the end. This lets one loop serve
        // both storages.
        int numOfFreeStorageCells;

        if (isOnline) {
            storageWidth = m_onlineStorageWidth;
            freeStorageCells = m_freeOnlineStorageCells;
            numOfFreeStorageCells = m_numOfFreeOnlineStorageCells;
        } else {
            storageWidth = m_offlineStorageWidth;
            freeStorageCells = m_freeOfflineStorageCells;
            numOfFreeStorageCells = m_numOfFreeOfflineStorageCells;
        }

        // Go over all the cells of an item and change their value.
        int cellIndex = storageX + storageY * storageWidth;

        for (int i = 0; i < itemHeight; ++i) {
            for (int j = 0; j < itemWidth; ++j) {
                freeStorageCells[cellIndex + j] = isFree;

                if (isFree) {
                    ++numOfFreeStorageCells;
                } else {
                    --numOfFreeStorageCells;
                }
            }

            cellIndex += storageWidth;
        }

        if (isOnline) {
            m_numOfFreeOnlineStorageCells = numOfFreeStorageCells;
        } else {
            m_numOfFreeOfflineStorageCells = numOfFreeStorageCells;
        }
    }
}
