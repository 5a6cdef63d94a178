package com.evdarix.tq;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.ItemType.ItemTypeEnum;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Inventory extends RelativeLayout
{
	/**
	 * Equipped slot values map to array index value-2, so the per-slot arrays hold the 14 slots
	 * from 2 to 15; EMPTY_SPOT is kept out of them.
	 */
	public void AddUserItem(UserItem userItem)
	{
		int imageId = -1;
		
		int itemId = userItem.getItemId();
		if(userItem.hasImageId())
			imageId = userItem.getImageId();
		ItemSlot itemSlot = userItem.getItemSlot();
		int itemSlotEnum = itemSlot.getItemSlot();
		if(itemSlotEnum == ItemSlotEnum.STORAGE || itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
		{
			boolean isOnline = itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE;
			// Before init, storage cells are not marked here; hiding the view rebuilds them from
			// m_inventoryItemsList.
			if(m_isInit)
				updateFreeStorageCells(isOnline,itemSlot.getSlotX(),itemSlot.getSlotY(),userItem.getItemWidth(),userItem.getItemHeight(),false);
		}
		else
		{
			if(m_visibleItemsIds == null)
				initVisibleItemIds();
			m_freeEquippedItemSlots.put(itemSlotEnum,false);
			
			if(itemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
			{
				// Clearing the right-hand entry first means a two-handed weapon does not leave an
				// old one-handed weapon showing; for RIGHT_HAND the next lines overwrite it
				// anyway.
				if(itemSlotEnum == ItemSlotEnum.RIGHT_HAND || itemSlotEnum == ItemSlotEnum.BOTH_HANDS)
				{
					m_visibleItemsIds[ItemSlotEnum.RIGHT_HAND-2] = -1;
					m_visibleItemsImageIds[ItemSlotEnum.RIGHT_HAND-2] = -1;
					m_currWeaponUserItem = userItem;
					Player.GetInstance().SetAttackRange(userItem.getRange());
				}
				m_visibleItemsIds[itemSlotEnum-2] = itemId;
				m_visibleItemsImageIds[itemSlotEnum-2] = imageId;
				
				if(userItem.hasHslModifier())
					m_itemsHslModifiers[itemSlotEnum-2] = userItem.getHslModifier();
				else
					m_itemsHslModifiers[itemSlotEnum-2] = -1;
				if(userItem.hasColorOverlay())
					m_itemsColorOverlays[itemSlotEnum-2] = userItem.getColorOverlay();
				else
					m_itemsColorOverlays[itemSlotEnum-2] = -1;
			}
		}
		
		// Items without their own image id use the item id for the icon file name.
		if(imageId == -1)
			imageId = itemId;
		InventoryItem inventoryItem = new InventoryItem(userItem,"images/icons/items/inventory/" + imageId);
		m_inventoryItemsList.add(inventoryItem);

		if(isShown())
		{
			// With the save button enabled, a full reload is done instead of appending one item to
			// the shown layout.
			if(!m_saveButton.isEnabled())
				addInventoryItemToVisibleList(inventoryItem);
			else
				reloadInvetoryItems();
			m_needToReload = false;
		}
		else
			m_needToReload = true;
	}
	
	/**
	 * True only for a spell of the given type whose level range includes the player level, both
	 * ends inclusive.
	 */
	public boolean HasSpellItem(int spellType)
	{
		int size = m_inventoryItemsList.size();
		if(size > 0)
		{
			for(int i=0; i < size; i++)
			{
				UserItem userItem = m_inventoryItemsList.get(i).GetUserItem();
				int level = Player.GetInstance().GetLevel();
				if(userItem != null && userItem.getItemType().getItemType() == ItemTypeEnum.SPELL &&
						userItem.hasSpellInfo() && userItem.getSpellInfo().getSpellType().getType() == spellType && 
						level >= userItem.getMinimumLevel() && level <= userItem.getSpellInfo().getMaximumLevel())
					return true;
			}
		}
		return false;
	}
	
	public void OnClose()
	{
		// Clicking the button lets its own handler collapse the storage view.
		if(m_storageViewExpanded)
			m_expandButton.performClick();
		
		AttackDialogView attackDialogView = m_gameFrameView.GetAttackDialogView();
		// The map and game view come back only when an attack dialog exists and is not showing;
		// with no dialog they stay as they are.
		if(attackDialogView != null && !attackDialogView.isShown())
		{
			GameActivity.m_mapView.setVisibility(VISIBLE);
			
			GameActivity.m_gameView.setVisibility(VISIBLE);
			GameActivity.m_gameView.LoadFogAndDarkLayer();
		}
		if(!TutorialManager.GetInstance().IsRunning())
				FlurryUtil.EndTimedEvent("Open inventory.");
	}

	@Override
	public void setVisibility(int visibility) 
	{
		int i;
		// 8 is GONE: hiding drops every bitmap and selection, and a pending unsaved layout is
		// thrown away by forcing a reload.
		if(8 == visibility)
		{
			if(m_onlineStorageView.isShown())
			{
				m_onlineStorageView.setVisibility(GONE);
				m_offlineStorageView.setVisibility(VISIBLE);
			}
			m_selectedInventoryItem = null;
			Collection<ImageView> imageViews = m_inventorySlotsMap.values();
			for(ImageView imageView : imageViews)
			{
				imageView.setSelected(false);
				imageView.setImageBitmap(null);
			}
			
			m_offlineSelectedRect.setEmpty();
			m_onlineSelectedRect.setEmpty();

			Collection<InventoryItem> inventoryItems = m_equippedInventoryItems.values();
			for(InventoryItem inventoryItem : inventoryItems)
				inventoryItem.SetBitmap(null, -1);
			
			for(InventoryItem offlineInventoryItem : m_offlineStorageInventoryItems)
				offlineInventoryItem.SetBitmap(null,-1);
			
			for(InventoryItem onlineInventoryItem : m_onlineStorageInventoryItems)
				onlineInventoryItem.SetBitmap(null,-1);
			
			if(m_saveButton.isEnabled())	
			{
				m_saveButton.setEnabled(false);
				m_needToReload = true;
			}
			if(m_isInit && m_needToReload)
			{
				m_numOfFreeOnlineStorageCells = m_offlineStorageWidth*m_onlineStorageHeight;
				m_numOfFreeOfflineStorageCells = m_offlineStorageWidth*m_onlineStorageHeight;
				
				// All cells are set free first, then each stored item marks its cells again, so
				// the grid matches the list rather than the edited layout.
				int length = m_freeOfflineStorageCells.length;
				for(i=0; i < length; i++)
					m_freeOfflineStorageCells[i] = true;

				length = m_freeOnlineStorageCells.length;
				for(i=0; i< length; i++)
					m_freeOnlineStorageCells[i] = true;
	
				for(InventoryItem inventoryItem : m_inventoryItemsList)
				{
					ItemSlot itemSlot = inventoryItem.GetItemSlot();
					int itemSlotEnum = itemSlot.getItemSlot();
					if(itemSlotEnum == ItemSlotEnum.STORAGE || itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
					{
						boolean isOnline = itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE;
						updateFreeStorageCells(isOnline,itemSlot.getSlotX(),itemSlot.getSlotY(),inventoryItem.GetItemWidth(),inventoryItem.GetItemHeight(),false);
					}
				}
			}
			m_onlineStorageChanged = false;
			
			hideSelectedItemLayout();
			recycleBitmaps();
			// A save still in flight when the view closes makes the inventory request a fresh
			// init.
			if(m_waitingForUpdateStorageResponse)
			{
				SetInitRequired();
				m_gameFrameView.OnInventoryInitRequired();
				m_waitingForUpdateStorageResponse = false;
			}
		}
		else if(visibility == VISIBLE)
		{
			loadBitmaps();
			m_saveButton.setVisibility(VISIBLE);
			// Every show starts with nothing to save.
			m_saveButton.setEnabled(false);
			if(!m_isInit)
				m_gameFrameView.SetProgressBarVisibility(VISIBLE);
			else
			{
				m_gameFrameView.SetTouchEnabled(true);

				// Without a reload, the existing items only need their images loaded again and
				// their storage cell rects placed again.
				if(!m_needToReload)
				{
					Collection<InventoryItem> inventoryItems = m_equippedInventoryItems.values();
					for(InventoryItem inventoryItem : inventoryItems)
					{
						String bitmapFileName = inventoryItem.GetBitmapFileName();
						m_resourceManager.LoadImage(bitmapFileName, inventoryItem,-1,false);
					}
					InventoryItem inventoryItem = null;
					int size = m_offlineStorageInventoryItems.size();
					if(size > 0)
					{
						for(i=0; i < size; i++)
						{
							inventoryItem = m_offlineStorageInventoryItems.get(i);
							m_resourceManager.LoadImage(inventoryItem.GetBitmapFileName(),inventoryItem,-1,false);
							ItemSlot itemSlot = inventoryItem.GetItemSlot();
							setItemStorageCellRect(itemSlot.getSlotX(),itemSlot.getSlotY(),inventoryItem.GetItemWidth(),inventoryItem.GetItemHeight(),inventoryItem);
						}
					}
			
					size = m_onlineStorageInventoryItems.size();
					if(size > 0)
					{
						for(i=0; i < size; i++)
						{
							inventoryItem = m_onlineStorageInventoryItems.get(i);
							m_resourceManager.LoadImage(inventoryItem.GetBitmapFileName(),inventoryItem,-1,false);
							ItemSlot itemSlot = inventoryItem.GetItemSlot();
							setItemStorageCellRect(itemSlot.getSlotX(),itemSlot.getSlotY(),inventoryItem.GetItemWidth(),inventoryItem.GetItemHeight(),inventoryItem);
						}
					}
				}
				else
					reloadInvetoryItems();
			}
		}
		// Children are switched before the view itself so they follow its state.
		int childCount = getChildCount();
		for(i = 0; i < childCount; i++)
			getChildAt(i).setVisibility(visibility);
		super.setVisibility(visibility);

		System.gc();
	}
	
	/**
	 * The arrays are returned as the live fields, so a caller's writes change this inventory;
	 * before init a one-element fallback is returned, which for item ids is 0.
	 */
	public int[] GetVisibleItemIds()
	{
		if(m_visibleItemsIds != null)
			return m_visibleItemsIds;
		else
			return new int[1];
	}
	
	public int[] GetVisibleItemImageIds()
	{
		if(m_visibleItemsImageIds != null)
			return m_visibleItemsImageIds;
		else
			return new int[] { -1 };
	}
	
	public int[] GetItemsHslModifiers()
	{
		if(m_itemsHslModifiers != null)
			return m_itemsHslModifiers;
		else
			return new int[] { -1 };
	}
	
	public long[] GetItemsColorOverlays()
	{
		if(m_itemsColorOverlays != null)
			return m_itemsColorOverlays;
		else
			return new long[] { -1 };
	}

	public void RemoveUserItem(long userItemId)
	{
		UserItem userItem = null;
		int itemSlotEnum = -1;
		// Only the first item with this user item id is removed.
		Iterator<InventoryItem> iter = m_inventoryItemsList.iterator();
		while(iter.hasNext())
		{
			InventoryItem inventoryItem = iter.next();
			userItem = inventoryItem.GetUserItem();
			// If nothing matches, itemSlotEnum stays -1 and only the selection branch below can
			// run.
			if(userItem.getUserItemId() == userItemId)
			{
				iter.remove();
				
				itemSlotEnum = userItem.getItemSlot().getItemSlot();
				if(itemSlotEnum != ItemSlotEnum.STORAGE && itemSlotEnum != ItemSlotEnum.ONLINE_STORAGE)
				{
					if(itemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
					{
						if(m_visibleItemsIds != null)
						{
							m_visibleItemsIds[itemSlotEnum-2] = -1;
							m_visibleItemsImageIds[itemSlotEnum-2] = -1;
							
							m_itemsHslModifiers[itemSlotEnum-2] = -1;
							m_itemsColorOverlays[itemSlotEnum-2] = -1;
						}
						if(itemSlotEnum == ItemSlotEnum.RIGHT_HAND || itemSlotEnum == ItemSlotEnum.BOTH_HANDS)
						{
							m_currWeaponUserItem = null;
							// 250 is the attack range used whenever no weapon is held, as also set
							// after a save.
							Player.GetInstance().SetAttackRange(250);
							if(m_visibleItemsIds != null)
							{
								// The right-hand id becomes 0 here, not -1.
								m_visibleItemsIds[ItemSlotEnum.RIGHT_HAND-2] = 0;
								m_visibleItemsImageIds[ItemSlotEnum.RIGHT_HAND-2] = -1;	
								m_itemsHslModifiers[ItemSlotEnum.RIGHT_HAND-2] = -1;
								m_itemsColorOverlays[ItemSlotEnum.RIGHT_HAND-2] = -1;
							}
						}
						m_gameFrameView.OnInventoryUpdated(CheckIfItemIsIcon(itemSlotEnum));
					}
					m_freeEquippedItemSlots.put(itemSlotEnum, true);
				}
				m_needToReload = true;
				break;
			}
		}
		// A selected item takes precedence: its storage cells or equipped slot view are cleared
		// using its own slot, with the final flag true as on every removal; additions pass false.
		if(m_selectedInventoryItem != null)
		{
			ItemSlot itemSlot = m_selectedInventoryItem.GetItemSlot();
			itemSlotEnum = m_selectedInventoryItem.GetItemSlot().getItemSlot();
			if(itemSlotEnum == ItemSlotEnum.STORAGE)
			{
				m_offlineStorageInventoryItems.remove(m_selectedInventoryItem);
				updateFreeStorageCells(false,itemSlot.getSlotX(),itemSlot.getSlotY(),m_selectedInventoryItem.GetItemWidth(),m_selectedInventoryItem.GetItemHeight(),true);
			}
			else if(itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
			{
				m_onlineStorageInventoryItems.remove(m_selectedInventoryItem);
				updateFreeStorageCells(true,itemSlot.getSlotX(),itemSlot.getSlotY(),m_selectedInventoryItem.GetItemWidth(),m_selectedInventoryItem.GetItemHeight(),true);
			}
			else
			{
				m_equippedInventoryItems.remove(itemSlotEnum);
				
				// A two-handed item shows in both hand slots, so both images are cleared.
				if(itemSlotEnum == ItemSlotEnum.BOTH_HANDS)
				{
					m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND).setImageBitmap(null);
					m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND).setImageBitmap(null);
				}
				else
					m_inventorySlotsMap.get(itemSlotEnum).setImageBitmap(null);
			}
		}
		else if(itemSlotEnum != -1)
		{
			ItemSlot itemSlot = userItem.getItemSlot();
			if(itemSlotEnum == ItemSlotEnum.STORAGE)
				updateFreeStorageCells(false,itemSlot.getSlotX(),itemSlot.getSlotY(),userItem.getItemWidth(),userItem.getItemHeight(),true);
			else if(itemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
				updateFreeStorageCells(true,itemSlot.getSlotX(),itemSlot.getSlotY(),userItem.getItemWidth(),userItem.getItemHeight(),true);
		}
	}

	public void UpdateStorageResponse(boolean isSucceeded)
	{
		// On success the local layout becomes the new state: the item list and free-slot map are
		// rebuilt from the equipped and storage collections.
		if(isSucceeded)
		{
			if(!TutorialManager.GetInstance().IsRunning())
				FlurryUtil.LogEvent("Save inventory.");
			m_currWeaponUserItem = null;
			m_inventoryItemsList.clear();
			m_freeEquippedItemSlots.clear();
			
			boolean updatedVisuals = false;
			
			if(m_visibleItemsIds == null)
				initVisibleItemIds();
			
			Collection<InventoryItem> equippedInventoryItems = m_equippedInventoryItems.values();
			for(InventoryItem equippedInventoryItem : equippedInventoryItems)
			{
				int itemSlotEnum = equippedInventoryItem.GetItemSlot().getItemSlot();
				boolean isWeapon = itemSlotEnum == ItemSlotEnum.RIGHT_HAND | itemSlotEnum == ItemSlotEnum.BOTH_HANDS;
				
				if(isWeapon)
					m_currWeaponUserItem = equippedInventoryItem.GetUserItem();
				m_freeEquippedItemSlots.put(itemSlotEnum, false);
				
				// Clones are stored, so later edits to the shown items do not change the saved
				// list.
				m_inventoryItemsList.add(equippedInventoryItem.Clone());
			}
			
			// Index i maps to equipped slot i+2; updatedVisuals is set only when a value differs,
			// so OnInventoryUpdated fires only on a real change.
			for(int i=0; i<14; i++)
			{
				InventoryItem equippedInventoryItem = m_equippedInventoryItems.get(i+2);
				if(equippedInventoryItem == null)
				{
					if(m_visibleItemsIds[i] != -1)
					{
						m_visibleItemsIds[i] = -1;
						m_visibleItemsImageIds[i] = -1;
						
						m_itemsHslModifiers[i] = -1;
						m_itemsColorOverlays[i] = -1;
						
						updatedVisuals = true;
					}
				}
				else
				{
					UserItem userItem = equippedInventoryItem.GetUserItem();
					int itemId = userItem.getItemId();
					int imageId,hslModifier;
					long colorOverlay;
					
					if(userItem.hasImageId())
						imageId = userItem.getImageId();
					else
						imageId = -1;
					
					if(userItem.hasHslModifier())
						hslModifier = userItem.getHslModifier();
					else
						hslModifier = -1;
					
					if(userItem.hasColorOverlay())
						colorOverlay = userItem.getColorOverlay();
					else
						colorOverlay = -1;
					
					// The image id is only replaced together with a changed item id.
					if(m_visibleItemsIds[i] != itemId)
					{
						m_visibleItemsIds[i] = itemId;
						m_visibleItemsImageIds[i] = imageId;	
						updatedVisuals = true;
					}
					
					if(m_itemsHslModifiers[i] != hslModifier)
					{	
						m_itemsHslModifiers[i] = hslModifier;
						updatedVisuals = true;
					}
					
					if(m_itemsColorOverlays[i] != colorOverlay)
					{
						m_itemsColorOverlays[i] = colorOverlay;
						updatedVisuals = true;
					}
				}
			}
		
			for(InventoryItem offlineInventoryItem : m_offlineStorageInventoryItems)
				m_inventoryItemsList.add(offlineInventoryItem.Clone());
			
			for(InventoryItem onlineInventoryItem : m_onlineStorageInventoryItems)
				m_inventoryItemsList.add(onlineInventoryItem.Clone());

			m_saveButton.setEnabled(false);
			m_onlineStorageChanged = false;
			
			if(m_currWeaponUserItem != null)
				Player.GetInstance().SetAttackRange(m_currWeaponUserItem.getRange());
			else
			{
				Player.GetInstance().SetAttackRange(250);
				if(m_visibleItemsIds != null)
				{	
					m_visibleItemsIds[ItemSlotEnum.RIGHT_HAND-2] = 0;
					m_visibleItemsImageIds[ItemSlotEnum.RIGHT_HAND-2] = -1;
					
					m_itemsHslModifiers[ItemSlotEnum.RIGHT_HAND-2] = -1;
					m_itemsColorOverlays[ItemSlotEnum.RIGHT_HAND-2] = -1;

				}
			}
			if(updatedVisuals)
				m_gameFrameView.OnInventoryUpdated(false);
		}
		else
		{
			// On failure the local edits are dropped: init is required again and the storage is
			// requested afresh.
			TQToast.Show(m_resources.getString(R.string.save_inventory_failed),R.raw.error);
			SetInitRequired();
			m_gameFrameView.OnInventoryInitRequired();
			m_connectionManager.SendGetUserStorage();
			FlurryUtil.OnError("Save inventory.", m_resources.getString(R.string.save_inventory_failed), "Inventory");
		}
		
		// Cleared on success and failure alike, so a later hide does not start another init.
		m_waitingForUpdateStorageResponse = false;
		m_gameFrameView.SetProgressBarVisibility(GONE);
	}
	
	public int GetStoragesHeight()
	{
		// The offline height is returned for both storages.
		return m_offlineStorageHeight;
	}
	
	public ButtonView GetOfflineStorageButton()
	{
		return m_offlineStorageButton;
	}
	
	public ButtonView GetOnlineStorageButton()
	{
		return m_onlineStorageButton;
	}

	public ButtonView GetUseButton()
	{
		return m_useButton;
	}
	
	public ButtonView GetSellButton()
	{
		return m_sellButton;
	}
	
	public ButtonView GetSaveButton()
	{
		return m_saveButton;
	}
	
	private HashMap<Integer,ImageView> m_inventorySlotsMap;
	private ArrayList<InventoryItem> m_inventoryItemsList;
	private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
	private ArrayList<InventoryItem> m_onlineStorageInventoryItems;
	private SparseBooleanArray m_freeEquippedItemSlots;
	
	private HashMap<Integer,InventoryItem> m_equippedInventoryItems;
	
	private ButtonView m_offlineStorageButton;
	private ButtonView m_onlineStorageButton;
	private ButtonView m_sellButton;
	private ButtonView m_useButton;
	private ButtonView m_saveButton;
	private ButtonView m_expandButton;
	
	private StorageView m_offlineStorageView;
	private StorageView m_onlineStorageView;
	private Rect m_offlineSelectedRect;
	private Rect m_onlineSelectedRect;
	
	private GameFrameView m_gameFrameView;
	private InventoryItem m_selectedInventoryItem;
	private int[] m_visibleItemsIds;
	private int[] m_visibleItemsImageIds;
	private int[] m_itemsHslModifiers;
	private long[] m_itemsColorOverlays;
	private boolean[] m_freeOfflineStorageCells;
	private boolean[] m_freeOnlineStorageCells;
	
	private int m_numOfFreeOfflineStorageCells;
	private int m_numOfFreeOnlineStorageCells;
	private ConnectionManager m_connectionManager;
	
	private int m_offlineStorageWidth;
	private int m_offlineStorageHeight;
	private int m_onlineStorageHeight;
	
	private Resources m_resources;
	
	private ResourceManager m_resourceManager;
	private UserItem m_currWeaponUserItem;
	
	private boolean m_onlineStorageChanged;
	private boolean m_needToReload;
	private boolean m_waitingForUpdateStorageResponse = false;	
	private boolean m_isInit;
	private boolean m_storageViewExpanded;
	
}
