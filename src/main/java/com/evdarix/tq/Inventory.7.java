package com.evdarix.tq;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inventory view whose items live in one of three places: online storage, offline storage or an
 * equipped slot. A stored item covers a grid block of its width by height cells.
 */
public class Inventory extends RelativeLayout
{
  private InventoryItem m_selectedInventoryItem;
  private Rect m_onlineSelectedRect;
  private Rect m_offlineSelectedRect;
  /**
   * Set whenever the online storage list or an item's position in it changes. Moves that touch
   * only offline storage leave it as it is.
   */
  private boolean m_onlineStorageChanged;
  private Resources m_resources;
  private ResourceManager m_resourceManager;
  private StringBuilder m_stringBuilder;
  private ButtonView m_saveButton;
  private ArrayList<InventoryItem> m_onlineStorageInventoryItems;
  private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
  /**
   * Keyed by the equipped slot enum the item occupies.
   */
  private HashMap<Integer, InventoryItem> m_equippedInventoryItems;
  /**
   * Keyed by slot enum. A two-handed item uses both the RIGHT_HAND and LEFT_HAND entries.
   */
  private HashMap<Integer, ImageView> m_inventorySlotsMap;

  private void placeItem(boolean inOnlineStorage, int slotX, int slotY)
  {
    TutorialManager tutorialManager = TutorialManager.GetInstance();
    // While the tutorial runs, it may refuse the event. The drop is then ignored and no state
    // changes.
    if (tutorialManager.IsRunning())
    {
      TutorialManager.Event event;
      if (inOnlineStorage)
        event = TutorialManager.Event.PLACE_ITEM_IN_ONLINE_STORAGE;
      else
        event = TutorialManager.Event.PLACE_ITEM_IN_OFFLINE_STORAGE;

      if (!tutorialManager.OnEvent(event))
        return;
    }
    
    int itemWidth = m_selectedInventoryItem.GetItemWidth();
    int itemHeight = m_selectedInventoryItem.GetItemHeight();
    
    // Stays null unless one of nine candidate positions fits. The exact spot is tried first, then
    // right, left, up, down and the four diagonals. Dropping at (3,2) tries (3,2), (4,2), (2,2),
    // (3,1), (3,3), (4,3), (2,3), (4,1), (2,1) in that order, and nothing further than one cell
    // away is tried.
    ItemSlot selectedSlot = null;
    ItemSlot.Builder selectedItemSlotBuilder = ItemSlot.newBuilder();
    if (inOnlineStorage)
    {
      selectedItemSlotBuilder.setItemSlot(ItemSlot.ItemSlotEnum.ONLINE_STORAGE);
    }
    else
    {
      selectedItemSlotBuilder.setItemSlot(ItemSlot.ItemSlotEnum.STORAGE);
    }
    
    ItemSlot itemSlot = m_selectedInventoryItem.GetItemSlot();
    int itemSlotEnum = itemSlot.getItemSlot();
    // The item's own cells are freed before the search so canPlaceItem does not count them as
    // taken, which lets an item shift one cell onto part of its old footprint. Every later exit
    // has to mark them occupied again, or the grid shows free cells under an item.
    if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE)
    {
      // Free up the current occupied spots.
      updateFreeStorageCells(false, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, true);
    }
    else if (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
    {
      // Free up the current occupied spots.
      updateFreeStorageCells(true, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, true);
    }
    
    // Can we place the item?
    if (canPlaceItem(inOnlineStorage, slotX, slotY, itemWidth, itemHeight))
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX).setSlotY(slotY).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX + 1, slotY, itemWidth, itemHeight)) // Right.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX + 1).setSlotY(slotY).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX - 1, slotY, itemWidth, itemHeight)) // Left.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX - 1).setSlotY(slotY).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX, slotY - 1, itemWidth, itemHeight)) // Top.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX).setSlotY(slotY - 1).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX, slotY + 1, itemWidth, itemHeight)) // Bottom.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX).setSlotY(slotY + 1).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX + 1, slotY + 1, itemWidth, itemHeight)) // Right, bottom.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX + 1).setSlotY(slotY + 1).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX - 1, slotY + 1, itemWidth, itemHeight)) // Left, bottom.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX - 1).setSlotY(slotY + 1).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX + 1, slotY - 1, itemWidth, itemHeight)) // Right, top.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX + 1).setSlotY(slotY - 1).build();
    }
    else if (canPlaceItem(inOnlineStorage, slotX - 1, slotY - 1, itemWidth, itemHeight)) // Left, top.
    {
      selectedSlot = selectedItemSlotBuilder.setSlotX(slotX - 1).setSlotY(slotY - 1).build();
    }
    
    if (selectedSlot != null)
    {
      if (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
      {
        m_onlineSelectedRect.setEmpty();

        if (inOnlineStorage)
        {
          // When the item is dropped back on its own position, its cells are occupied again and
          // the method returns early. The online change flag and the save button are left
          // untouched, and the tutorial's FINISHED event is skipped.
          if (selectedSlot.getSlotX() == itemSlot.getSlotX() && selectedSlot.getSlotY() == itemSlot.getSlotY())
          {
            updateFreeStorageCells(true, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);

            MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
            hideSelectedItemLayout();
            
            return;
          }
          
          m_onlineStorageChanged = true;
        }
        else
        {
          // For a move from online to offline storage, the item must still be in the online list.
          // If it is not, its old cells are occupied again and nothing moves.
          if (!m_onlineStorageInventoryItems.remove(m_selectedInventoryItem))
          {
            // Failed.
            updateFreeStorageCells(true, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
            hideSelectedItemLayout();
            return;
          }

          m_onlineStorageChanged = true;
          m_offlineStorageInventoryItems.add(m_selectedInventoryItem);
        }
      }
      else if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE)
      {
        m_offlineSelectedRect.setEmpty();
        
        if (!inOnlineStorage)
        {
          if (selectedSlot.getSlotX() == itemSlot.getSlotX() && selectedSlot.getSlotY() == itemSlot.getSlotY())
          {
            updateFreeStorageCells(false, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
            m_selectedInventoryItem = null;

            MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
            hideSelectedItemLayout();
            
            return;
          }
        }
        else
        {
          // For a move from offline to online storage, the item must still be in the offline list.
          // If it is not, its old cells are occupied again and the selection is dropped.
          if (!m_offlineStorageInventoryItems.remove(m_selectedInventoryItem))
          {
            // Failed.
            updateFreeStorageCells(false, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
            m_selectedInventoryItem = null;
            hideSelectedItemLayout();
            return;
          }
          
          m_onlineStorageInventoryItems.add(m_selectedInventoryItem);
          m_onlineStorageChanged = true;
        }
      }
      else
      {
        // Any other source is an equipped slot, and the item is keyed by its slot enum in
        // m_equippedInventoryItems. A missing entry abandons the move.
        InventoryItem inventoryItem = null;
        inventoryItem = m_equippedInventoryItems.remove(itemSlotEnum);
        if (inventoryItem == null) // Something went wrong!
        {
          if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE)
          {
            updateFreeStorageCells(false, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
          }
          else if (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
          {
            updateFreeStorageCells(true, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
          }
          
          clearSelectedItem();
          return;
        }
        
        // Clear the equipped slot image(s) the item is leaving.
        int selectedItemAllowedItemSlotEnum = m_selectedInventoryItem.GetItemSlot().getItemSlot();
        // A two-handed item shows its image in both hand slots, so both views are cleared. Every
        // other slot has a single view keyed by its slot enum.
        if (selectedItemAllowedItemSlotEnum == ItemSlot.ItemSlotEnum.BOTH_HANDS)
        {
          ImageView inventorySlotImageView = m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.RIGHT_HAND);
          inventorySlotImageView.setSelected(false);
          inventorySlotImageView.setImageBitmap(null);
          
          inventorySlotImageView = m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.LEFT_HAND);
          inventorySlotImageView.setSelected(false);
          inventorySlotImageView.setImageBitmap(null);
        }
        else
        {
          ImageView inventorySlotImageView = m_inventorySlotsMap.get(selectedItemAllowedItemSlotEnum);
          inventorySlotImageView.setSelected(false);
          inventorySlotImageView.setImageBitmap(null);
        }
        
        if (inOnlineStorage)
        {
          m_onlineStorageInventoryItems.add(m_selectedInventoryItem);
          m_onlineStorageChanged = true;
        }
        else
        {
          m_offlineStorageInventoryItems.add(m_selectedInventoryItem);
        }
      }
      
      // From here on the code uses the position actually chosen, which may be one cell off the one
      // requested.
      slotX = selectedSlot.getSlotX();
      slotY = selectedSlot.getSlotY();
      
      // The last argument false marks the new footprint occupied, which is the reverse of the
      // freeing call at the start.
      updateFreeStorageCells(inOnlineStorage, slotX, slotY, itemWidth, itemHeight, false);
      setItemStorageCellRect(slotX, slotY, itemWidth, itemHeight, m_selectedInventoryItem);
      
      UserItem userItem = m_selectedInventoryItem.GetUserItem();
      SpellInfo spellInfo = null;
      if (userItem.hasSpellInfo())
        spellInfo = userItem.getSpellInfo();
      
      MediaManager mediaManager = MediaManager.GetInstance();
      int itemSoundId = mediaManager.GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
      mediaManager.PlaySound(itemSoundId, false, null, true);

      // This runs after every read of the old itemSlot. SetItemSlot replaces the UserItem, so
      // userItem above still holds the old slot.
      m_selectedInventoryItem.SetItemSlot(selectedSlot);
      
      int clickedItemSlotp = selectedSlot.getItemSlot();
      // A move is logged only when the item changes slot kind, for example from storage to online
      // storage. Moves within one storage and moves made during the tutorial are not logged.
      if (itemSlotEnum != clickedItemSlotp && !TutorialManager.GetInstance().IsRunning())
      {
          String from = toItemSlotString(itemSlotEnum);
          String to = toItemSlotString(clickedItemSlotp);
          boolean successLog = logFlurryMoveEvent(from, to);
          if(!successLog)
              FlurryUtil.OnError("Move item in inventory.", "m_selectedInventoryItem = null in placeItem", "Inventory");
      }
      
      // Every completed move leaves changes to save.
      m_saveButton.setEnabled(true);
      
      hideSelectedItemLayout();
    }
    else
    {
      // The shared builder is emptied before reuse so earlier text does not carry over into the
      // toast.
      m_stringBuilder.delete(0, m_stringBuilder.length());
      m_stringBuilder.append(m_resources.getString(R.string.cant_place_item_not_enough_space));
      TQToast.Show(m_stringBuilder, R.raw.error);
      
      // Restore the previously occupied spots.
      if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE)
      {
        updateFreeStorageCells(false, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
      }
      else if (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
      {
        updateFreeStorageCells(true, itemSlot.getSlotX(), itemSlot.getSlotY(), itemWidth, itemHeight, false);
      }
      
      clearSelectedItem();
    }
    
    // This is reached after both a completed and a refused placement. The early returns above skip
    // it.
    if (tutorialManager.IsRunning())
    {
      if (inOnlineStorage)
        tutorialManager.OnEvent(TutorialManager.Event.FINISHED_PLACE_ITEM_IN_ONLINE_STORAGE);
      else
        tutorialManager.OnEvent(TutorialManager.Event.FINISHED_PLACE_ITEM_IN_OFFLINE_STORAGE);
    }
  }
  
  /**
   * Non-static inner class, because it uses the enclosing Inventory's m_resourceManager and
   * m_inventorySlotsMap.
   */
  private class InventoryItem implements BitmapContainer
  {
    private Bitmap m_bitmap;
    private boolean m_canUse;
    private String m_bitmapFileName;
    private String m_itemName;
    private UserItem m_userItem;
    private Rect m_destRect;
    
    public InventoryItem(UserItem userItem, String bitmapFileName)
    {
      m_userItem = userItem;
      m_bitmapFileName = bitmapFileName;
      m_canUse = true;
      
      int minimumLevel = userItem.getMinimumLevel();
      int gender = userItem.getGender().getGender();
      int raceType = userItem.getRaceType().getRaceType();
      
      Player player = Player.GetInstance();
      int level = player.GetLevel();
      
      if (userItem.hasSpellInfo())
      {
        SpellInfo spellInfo = userItem.getSpellInfo();
        if (spellInfo.hasMaximumLevel())
        {
          // A spell's maximum level is checked only when the spell has one set.
          if (level > spellInfo.getMaximumLevel())
            m_canUse = false;
        }
      }
      
      // The item is unusable when the player is below its minimum level, or when it is restricted
      // to another gender or race. ALL_GENDERS and ALL_RACES match any player. UpdateCanUse
      // applies the same rule, and the two must stay in step.
      if (minimumLevel > level ||
         (gender != Gender.GenderEnum.ALL_GENDERS && gender != player.GetGender()) ||
         (raceType != RaceType.RaceTypeEnum.ALL_RACES && raceType != player.GetRaceType()))
      {
        m_canUse = false;
      }
      
      m_itemName = StringTable.GetInstance().GetString(userItem.getName());
    }
    
    /**
     * Builds a separate UserItem with the same fields. Slot coordinates are copied only when both
     * X and Y are set, and optional fields only when present, so the copy's has-checks give the
     * same answers. The clone starts with no bitmap and recomputes m_canUse for the current
     * player.
     */
    public InventoryItem Clone()
    {
      UserItem inventoryItem = m_userItem;
      ItemSlot itemSlot = inventoryItem.getItemSlot();
      int itemSlotEnum = itemSlot.getItemSlot();
      ItemSlot.Builder itemSlotBuilder = ItemSlot.newBuilder().setItemSlot(itemSlotEnum);
      
      if (itemSlot.hasSlotX() && itemSlot.hasSlotY())
        itemSlot = itemSlotBuilder.setSlotX(itemSlot.getSlotX()).setSlotY(itemSlot.getSlotY()).build();
      else
        itemSlot = itemSlotBuilder.build();
      
      UserItem.Builder userItemBuilder = UserItem.newBuilder()
                                                  .setName(inventoryItem.getName())
                                                  .setAllowedItemSlot(inventoryItem.getAllowedItemSlot())
                                                  .setItemWidth(inventoryItem.getItemWidth())
                                                  .setItemHeight(inventoryItem.getItemHeight())
                                                  .setItemId(inventoryItem.getItemId())
                                                  .setItemSlot(itemSlot)
                                                  .setGender(inventoryItem.getGender())
                                                  .setRaceType(inventoryItem.getRaceType())
                                                  .setUserItemId(inventoryItem.getUserItemId())
                                                  .setMinimumLevel(inventoryItem.getMinimumLevel())
                                                  .setItemType(inventoryItem.getItemType());
      
      if (m_userItem.hasImageId())
        userItemBuilder.setImageId(m_userItem.getImageId());
      
      if (m_userItem.hasHslModifier())
        userItemBuilder.setHslModifier(m_userItem.getHslModifier());
      
      if (m_userItem.hasColorOverlay())
        userItemBuilder.setColorOverlay(m_userItem.getColorOverlay());
      
      if (m_userItem.hasRange())
        userItemBuilder.setRange(inventoryItem.getRange());
      
      if (m_userItem.hasSpellInfo())
        userItemBuilder.setSpellInfo(m_userItem.getSpellInfo());
      
      inventoryItem = userItemBuilder.build();
      
      return new InventoryItem(inventoryItem, m_bitmapFileName);
    }
    
    public UserItem GetUserItem()
    {
      return m_userItem;
    }
    
    public String GetItemName()
    {
      return m_itemName;
    }
    
    public boolean CanUse()
    {
      return m_canUse;
    }
    
    public void UpdateCanUse()
    {
      m_canUse = true;
      
      int minimumLevel = m_userItem.getMinimumLevel();
      int gender = m_userItem.getGender().getGender();
      int raceType = m_userItem.getRaceType().getRaceType();
      
      Player player = Player.GetInstance();
      int level = player.GetLevel();
      
      if (m_userItem.hasSpellInfo())
      {
        SpellInfo spellInfo = m_userItem.getSpellInfo();
        if (spellInfo.hasMaximumLevel())
        {
          if (level > spellInfo.getMaximumLevel())
            m_canUse = false;
        }
      }
      
      if (minimumLevel > level ||
         (gender != Gender.GenderEnum.ALL_GENDERS && gender != player.GetGender()) ||
         (raceType != RaceType.RaceTypeEnum.ALL_RACES && raceType != player.GetRaceType()))
      {
        m_canUse = false;
      }
    }

    /**
     * Rebuilds the UserItem with the new slot, and any field not copied here is lost. A field
     * added to UserItem has to be copied both here and in Clone.
     */
    public void SetItemSlot(ItemSlot itemSlot)
    {
      UserItem.Builder userItemBuilder = UserItem.newBuilder()
                                                  .setAllowedItemSlot(m_userItem.getAllowedItemSlot())
                                                  .setItemWidth(m_userItem.getItemWidth())
                                                  .setGender(m_userItem.getGender())
                                                  .setRaceType(m_userItem.getRaceType())
                                                  .setName(m_userItem.getName())
                                                  .setUserItemId(m_userItem.getUserItemId())
                                                  .setMinimumLevel(m_userItem.getMinimumLevel())
                                                  .setItemType(m_userItem.getItemType())
                                                  .setItemHeight(m_userItem.getItemHeight())
                                                  .setItemId(m_userItem.getItemId())
                                                  .setItemSlot(itemSlot);
      
      if (m_userItem.hasImageId())
        userItemBuilder.setImageId(m_userItem.getImageId());
      
      if (m_userItem.hasHslModifier())
        userItemBuilder.setHslModifier(m_userItem.getHslModifier());
      
      if (m_userItem.hasColorOverlay())
        userItemBuilder.setColorOverlay(m_userItem.getColorOverlay());
      
      if (m_userItem.hasRange())
        userItemBuilder.setRange(m_userItem.getRange());
      
      if (m_userItem.hasSpellInfo())
        userItemBuilder.setSpellInfo(m_userItem.getSpellInfo());
      
      m_userItem = userItemBuilder.build();
    }
    
    public ItemSlot GetItemSlot()
    {
      return m_userItem.getItemSlot();
    }
    
    public int GetItemWidth()
    {
      return m_userItem.getItemWidth();
    }
    
    public int GetItemHeight()
    {
      return m_userItem.getItemHeight();
    }
    
    public int GetAllowedItemSlotEnum()
    {
      return m_userItem.getAllowedItemSlot().getItemSlot();
    }
    
    public String GetBitmapFileName()
    {
      return m_bitmapFileName;
    }
    
    @Override
    public void SetBitmap(Bitmap bitmap, int imageSize)
    {
      // A null bitmap recycles and drops the one held, and the slot views are then cleared. If
      // nothing is held, the placeholder image is shown instead.
      if (bitmap == null && m_bitmap != null)
      {
        m_bitmap.recycle();
        m_bitmap = null;
      }
      else if (bitmap == null)
      {
        m_bitmap = m_resourceManager.LoadImage(R.drawable.x_image);
      }
      else
      {
        // -1 marks each modifier as not set. If either one is set, a modified bitmap is created;
        // otherwise the given bitmap is used as is.
        int hslModifier = -1;
        long colorOverlay = -1;
        
        if (m_userItem.hasHslModifier())
          hslModifier = m_userItem.getHslModifier();
        
        if (m_userItem.hasColorOverlay())
          colorOverlay = m_userItem.getColorOverlay();
        
        if (hslModifier != -1 || colorOverlay != -1)
          m_bitmap = ResourceManager.CreateModifiedBitmap(bitmap, colorOverlay, hslModifier);
        else
          m_bitmap = bitmap;
      }

      int itemSlotEnum = m_userItem.getItemSlot().getItemSlot();
      // Storage items have no slot view to update here. The EMPTY_SPOT view's fill color shows
      // whether the player can use the item.
      if (itemSlotEnum == ItemSlot.ItemSlotEnum.BOTH_HANDS)
      {
        ImageView inventorySlotImageView = m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.RIGHT_HAND);
        inventorySlotImageView.setImageBitmap(m_bitmap);
        
        inventorySlotImageView = m_inventorySlotsMap.get(ItemSlot.ItemSlotEnum.LEFT_HAND);
        inventorySlotImageView.setImageBitmap(m_bitmap);
      }
      else if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE || itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
      {
        //Nothing to do here.
      }
      else
      {
        ImageView inventorySlotImageView = m_inventorySlotsMap.get(itemSlotEnum);
        inventorySlotImageView.setImageBitmap(m_bitmap);
        
        if (itemSlotEnum == ItemSlot.ItemSlotEnum.EMPTY_SPOT)
          ((InventorySlotImageView)inventorySlotImageView).SetFillRectColor(m_canUse);
      }
    }
    
    public Bitmap GetBitmap()
    {
      return m_bitmap;
    }
    
    public void SetDestRect(Rect rect)
    {
      m_destRect = rect;
    }
    
    public Rect GetDestRect()
    {
      return m_destRect;
    }
  }
}
