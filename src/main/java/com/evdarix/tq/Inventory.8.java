package com.evdarix.tq;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.ItemType.ItemTypeEnum;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Equipment and storage screen. A tap on an equipment slot either selects the item in it or moves
 * the selected item there. Equipped items are keyed by ItemSlotEnum value, and a two-handed item
 * is keyed under BOTH_HANDS while showing in both hand views.
 */
public class Inventory extends RelativeLayout
{
	/**
	 * Set whenever an item enters or leaves online storage.
	 */
	private boolean 					m_onlineStorageChanged;
	
	private Resources 					m_resources;
	/**
	 * Shared buffer for built toast messages; it is emptied before each use.
	 */
	private StringBuilder				m_stringBuilder;
	
	private ArrayList<InventoryItem> 	m_offlineStorageInventoryItems;
	private ArrayList<InventoryItem> 	m_onlineStorageInventoryItems;
	
	private Rect						m_offlineSelectedRect;
	private Rect						m_onlineSelectedRect;
	
	private ButtonView					m_saveButton;
	
	private int							m_offlineStorageWidth;
	private int							m_offlineStorageHeight;
	private int							m_onlineStorageWidth;
	private int							m_onlineStorageHeight;
	
	/**
	 * Slot views keyed by ItemSlotEnum value. BOTH_HANDS has no view of its own; it draws into the
	 * RIGHT_HAND and LEFT_HAND views.
	 */
	private HashMap<Integer, ImageView> 		m_inventorySlotsMap;
	/**
	 * Holds at most one item per key. A two-handed item occupies BOTH_HANDS, never RIGHT_HAND or
	 * LEFT_HAND.
	 */
	private HashMap<Integer, InventoryItem>		m_equippedInventoryItems;
	private InventoryItem						m_selectedInventoryItem;
	
	
	private class InventorySlotOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// -1 means the selected-item name was tapped and 0 means an unmapped view; both are
			// handled before any slot logic.
			int clickedItemSlotEnum = toItemSlotEnum(v.getId());
			TutorialManager tutorialManager = TutorialManager.GetInstance();
			// Tapping the name label only clears the current selection and never moves anything.
			if(clickedItemSlotEnum == -1)
			{
				if(m_selectedInventoryItem != null)
				{
					// While the tutorial runs, each step goes ahead only if the tutorial accepts
					// the matching event.
					if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(Event.DESELECT_ITEM_FROM_EQUIPPED))
					{
						MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox , false, null, true);
						clearSelectedItem();
					}
				}
			}
			else if(m_selectedInventoryItem == null)
			{
				
				if(tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.SELECT_ITEM_FROM_EQUIPPED))
				{
					return;
				}
				
				m_selectedInventoryItem = m_equippedInventoryItems.get(clickedItemSlotEnum);
				if(m_selectedInventoryItem != null)
				{
					v.setSelected(true);
					showSelectedItemLayout();
				}
				else
				{
					// An empty hand slot may still be covered by a two-handed item, so BOTH_HANDS
					// is looked up and both hand views are marked selected.
					if(clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND || clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND)
					{
						m_selectedInventoryItem = m_equippedInventoryItems.get(ItemSlotEnum.BOTH_HANDS);
						if(m_selectedInventoryItem != null)
						{
							((ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND)).setSelected(true);
							((ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND)).setSelected(true);
							showSelectedItemLayout();
						}
					}
				}
			}
			else
			{
				ItemSlot selectedItemSlot = m_selectedInventoryItem.GetItemSlot();
				final int selectedItemSlotEnum = selectedItemSlot.getItemSlot();
				
				// Items taken out of online storage need the player within home range of the home
				// point; otherwise the selection is dropped before anything changes.
				if(selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
				{
					Player player = Player.GetInstance();
					int distance = player.GetGeoPoint().distanceTo(player.GetHomeGeoPoint());
					if(distance > player.GetHomeRange())
					{
						showChangeHomeDialog(distance, m_resources.getString(R.string.to_use_your_storage));
						clearSelectedItem();
						return;
					}
				}
				
				// A two-handed item counts as being in either hand slot, so tapping either hand
				// deselects it.
				if((clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND || clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND) & (selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS))
				{
					//Deselect item
					if(tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.DESELECT_ITEM_FROM_EQUIPPED))
					{
						return;
					}
					
					MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox , false, null, true);
					((ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND)).setSelected(false);
					((ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND)).setSelected(false);
					hideSelectedItemLayout();
					return;
				}
				else if(selectedItemSlotEnum == clickedItemSlotEnum)
				{
					if(tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.DESELECT_ITEM_FROM_EQUIPPED))
					{
						return;
					}
					
					//Deselect item
					MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox , false, null, true);
					m_selectedInventoryItem = null;
					v.setSelected(false);
					hideSelectedItemLayout();
					return;
				}
				else
				{
					// From here the tap is a move or swap into the tapped slot.
					if(tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.PLACE_ITEM_IN_EQUIPPED))
					{
						return;
					}
					
					//Move Item
					if(clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
					{
						// Item restrictions are checked for real equipment slots only. The empty
						// spot accepts any item.
						if(!checkUserItemRestrictions(m_selectedInventoryItem.GetUserItem()))
						{
							clearSelectedItem();
							return;
						}
						
					}
					
					
					
					final int selectedAllowedItemSlot = m_selectedInventoryItem.GetAllowedItemSlotEnum();
					
					
					// A target is allowed if it is the item's allowed slot, the empty spot, or
					// either hand for a two-handed item. Anything else shows an error naming both
					// slots.
					if(clickedItemSlotEnum != selectedAllowedItemSlot && clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT && ((clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND || clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND) & selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS) == false)
					{
						
						m_stringBuilder.delete( 0 , m_stringBuilder.length());
						m_stringBuilder.append( m_resources.getString( R.string.not_allowed_to_put_a));
						
						if(m_selectedInventoryItem.GetUserItem().getItemType().getItemType() == ItemTypeEnum.SPELL)
						{
							m_stringBuilder.append(m_resources.getString(R.string.spell_item));
						}
						else
						{
							m_stringBuilder.append(m_resources.getString(ResourceIds.GetItemSlotStringId(m_selectedInventoryItem.GetAllowedItemSlotEnum())));
						}
						
						m_stringBuilder.append(m_resources.getString(R.string.in_a)).append(m_resources.getString(ResourceIds.GetItemSlotStringId(clickedItemSlotEnum))).append(m_resources.getString(R.string.slot));
						
						TQToast.Show( m_stringBuilder , R.raw.error );
						clearSelectedItem();
						return;
					}
					
					// The current occupant of the target decides between a plain move and a swap.
					InventoryItem inventoryItem = m_equippedInventoryItems.get(clickedItemSlotEnum);
					
					if((inventoryItem == null) & (clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND || clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND))
					{
						// An empty hand slot may belong to a two-handed item. The target then
						// becomes BOTH_HANDS, so the swap removes the right key.
						inventoryItem = m_equippedInventoryItems.get(ItemSlotEnum.BOTH_HANDS);
						if(inventoryItem != null)
						{
							clickedItemSlotEnum = ItemSlotEnum.BOTH_HANDS;
						}
					}
					
					// A two-handed item dropped on a free hand must still push out whatever holds
					// the other hand.
					if(inventoryItem == null && selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS)
					{
						if(clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND)
						{
							inventoryItem = m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND);
						}
						else if(clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND)
						{
							inventoryItem = m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND);
						}
					}
					
					
					// The target is free: take the item out of its source, then place it.
					if(inventoryItem == null)
					{
						// Leaving storage frees the grid cells it covered (true frees cells, false
						// occupies them).
						if(selectedItemSlotEnum == ItemSlotEnum.STORAGE)
						{
							if(m_offlineStorageInventoryItems.remove(m_selectedInventoryItem) == false)
							{
								return;
							}
							updateFreeStorageCells(false, selectedItemSlot.getSlotX(), selectedItemSlot.getSlotY(), m_selectedInventoryItem.GetItemWidth(), m_selectedInventoryItem.GetItemHeight(), true);
							m_offlineSelectedRect.setEmpty();
						}
						else if(selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE)
						{
							if(m_onlineStorageInventoryItems.remove(m_selectedInventoryItem) == false)
							{
								return;
							}
							updateFreeStorageCells(true, selectedItemSlot.getSlotX(), selectedItemSlot.getSlotY(), m_selectedInventoryItem.GetItemWidth(), m_selectedInventoryItem.GetItemHeight(), true);
							m_onlineSelectedRect.setEmpty();					
							m_onlineStorageChanged = true;
						}
						else
						{
							// The equipped source entry must exist before the move goes on.
							if(m_equippedInventoryItems.remove(selectedItemSlotEnum) == null)
							{
								m_stringBuilder.delete(0, m_stringBuilder.length());
								m_stringBuilder.append( "Failed to remove selected object from equippedInventoryItems. seleceted item slot:" ).append(ItemSlotEnum.getStringValue(selectedItemSlotEnum));
								
								return;
							}
							
							// A two-handed source clears both hand views.
							if(selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
							{
	
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setImageBitmap(null);
								imageView.setSelected(false);
								
								
								imageView = (ImageView) m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setImageBitmap(null);
								imageView.setSelected(false);
							}
							else
							{
								ImageView imageView = (ImageView) m_inventorySlotsMap.get(selectedItemSlotEnum);
								imageView.setImageBitmap(null);
								imageView.setSelected(false);
							}
						}
						
						// Two-handed items go under BOTH_HANDS and show in both hand views. When
						// the target is the empty spot they are stored there like any other item.
						if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS & clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
						{
							ItemSlot itemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.BOTH_HANDS).build();
							
							ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
							imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
							imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
							imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
							
							m_selectedInventoryItem.SetItemSlot(itemSlot);
							m_equippedInventoryItems.put(ItemSlotEnum.BOTH_HANDS, m_selectedInventoryItem);
						}
						else
						{
							ItemSlot itemSlot = ItemSlot.newBuilder().setItemSlot(clickedItemSlotEnum).build();
							((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
							
							m_selectedInventoryItem.SetItemSlot(itemSlot);
							m_equippedInventoryItems.put(clickedItemSlotEnum, m_selectedInventoryItem);
							// Only the empty spot view tints its fill by whether the item can be
							// used.
							if(clickedItemSlotEnum == ItemSlotEnum.EMPTY_SPOT)
							{
								((InventorySlotImageView)v).SetFillRectColor(m_selectedInventoryItem.CanUse());
							}
							
							
						}
						
						UserItem userItem = m_selectedInventoryItem.GetUserItem();
						
						SpellInfo spellInfo = null;
						
						if(userItem.hasSpellInfo())
						{
							spellInfo = userItem.getSpellInfo();
						}
						
						final int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
						MediaManager.GetInstance().PlaySound(soundId, false, null, true);	
						
						
						
						// Move events are logged only outside the tutorial.
						if(TutorialManager.GetInstance().IsRunning() == false)
						{
							String from = toItemSlotString(selectedItemSlotEnum);
							String to = toItemSlotString(clickedItemSlotEnum);
							
							if( logFlurryMoveEvent(from, to) == false )
							{
								FlurryUtil.OnError("Move item in inventory.", "m_selectedInventoryItem = null in InventorySlotOnClickListener (move item)", "Inventory");
							}
						}
						hideSelectedItemLayout();
					}
					else
					{
						
						final int inventoryItemSlotEnum = inventoryItem.GetItemSlot().getItemSlot();
						
						// A two-handed item cannot go onto a hand while both hands hold separate
						// items, because only one occupant can be moved out.
						if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS && inventoryItemSlotEnum != ItemSlotEnum.BOTH_HANDS && ((clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND) != null && m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND) != null) || (clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND) != null && m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND) != null)))
						{
							TQToast.Show(m_resources.getString(R.string.cant_replace_both_with_not_empty), R.raw.error);
							clearSelectedItem();
							return;
						}
						
	
						// Storage to equipment swap: the displaced item goes into the same storage
						// the selected item came from.
						if((selectedItemSlotEnum == ItemSlotEnum.STORAGE || selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE))
						{
							final boolean online = (selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE);
							final ArrayList<InventoryItem> inventoryItemsList = online ? m_onlineStorageInventoryItems : m_offlineStorageInventoryItems;
							final int selectedWidth = m_selectedInventoryItem.GetItemWidth();
							final int selectedHeight = m_selectedInventoryItem.GetItemHeight();
							final int selectedX = selectedItemSlot.getSlotX();
							final int selectedY = selectedItemSlot.getSlotY();
							final int inventoryWidth = inventoryItem.GetItemWidth();
							final int inventoryHeight = inventoryItem.GetItemHeight();
							boolean canReplaceItems = false;
							int newSlotX = -1;
							int newSlotY = -1;
							
							// The selected item's cells are freed first so the displaced item can
							// reuse them. For example, a 2x2 item at (1,1) can be swapped with
							// another 2x2 that then lands at (1,1).
							updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, true);
							
							
							// Try the vacated position first. Otherwise scan rows top-down and
							// columns left to right, and take the first fit. With width 5 and an
							// item 2 wide, x runs from 0 to 3.
							if(canPlaceItem(online, selectedX, selectedY, inventoryWidth, inventoryHeight) == false)
							{
								int storageWidth = m_offlineStorageWidth;
								int storageHeight = m_offlineStorageHeight;
								
								if(online)
								{
									storageWidth = m_onlineStorageWidth;
									storageHeight = m_onlineStorageHeight;
								}
								
								for(int y = 0; y <= storageHeight - inventoryHeight; ++y)
								{
									for(int x = 0; x <= storageWidth - inventoryWidth; ++x)
									{
										if(canPlaceItem(online, x, y, inventoryWidth, inventoryHeight))
										{
											canReplaceItems = true;
											newSlotX = x;
											newSlotY = y;
											break;
										}
									}
									
									if(canReplaceItems)
									{
										break;
									}
								}
							}
							else
							{
								canReplaceItems = true;
								newSlotX = selectedX;
								newSlotY = selectedY;
							}
							
							// With no room anywhere, the freed cells are marked occupied again and
							// nothing changes.
							if(canReplaceItems == false)
							{
								updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, false);
								
								TQToast.Show(m_resources.getString(R.string.cant_replace_not_enough_space), R.raw.error);
								clearSelectedItem();
								return;
							}
							
							// Each later failure undoes the earlier steps in reverse, so list, map
							// and grid stay in step.
							if(inventoryItemsList.remove(m_selectedInventoryItem) == false)
							{
								updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, false);
								clearSelectedItem();
								return;
							}
							
							
							if(m_equippedInventoryItems.remove(inventoryItemSlotEnum) == null)
							{
								inventoryItemsList.add(m_selectedInventoryItem);
								updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, false);
								clearSelectedItem();
								return;
							}
							
							
							if(inventoryItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
							{
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setImageBitmap(null);
								
								imageView = (ImageView) m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setImageBitmap(null);
							}
							else
							{
								ImageView imageView = (ImageView) m_inventorySlotsMap.get(inventoryItemSlotEnum);
								imageView.setImageBitmap(null);
							}
							
							
							// The displaced item's cells are marked occupied only after its new
							// slot is recorded.
							setItemStorageCellRect(newSlotX, newSlotY, inventoryWidth, inventoryHeight, inventoryItem);
							
							final int newItemSlotEnum;
							if(online)
							{
								m_onlineSelectedRect.setEmpty();
								newItemSlotEnum = ItemSlotEnum.ONLINE_STORAGE;
								m_onlineStorageChanged = true;
							}
							else
							{
								m_offlineSelectedRect.setEmpty();	
								newItemSlotEnum = ItemSlotEnum.STORAGE ;
							}
							ItemSlot newItemSlot = ItemSlot.newBuilder().setItemSlot( newItemSlotEnum ).setSlotX( newSlotX ).setSlotY( newSlotY ).build();
							inventoryItem.SetItemSlot( newItemSlot );
							inventoryItemsList.add( inventoryItem );
							
							updateFreeStorageCells( online , newSlotX , newSlotY , inventoryWidth , inventoryHeight , false );

							// The selected item takes the tapped slot, or BOTH_HANDS for a
							// two-handed item on a hand.
							if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS & clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
							{

								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
								imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
								newItemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.BOTH_HANDS).build();
							}
							else
							{
								((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
								if(clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
								{
									newItemSlot = ItemSlot.newBuilder().setItemSlot(selectedAllowedItemSlot).build();
								}
								else
								{
									newItemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build();
									((InventorySlotImageView)v).SetFillRectColor(m_selectedInventoryItem.CanUse());
								}
							}
							
							
							// The map key comes from newItemSlot, so a two-handed item lands under
							// BOTH_HANDS and not under the tapped hand.
							m_equippedInventoryItems.put(newItemSlot.getItemSlot(), m_selectedInventoryItem);

							UserItem userItem = m_selectedInventoryItem.GetUserItem();
							
							SpellInfo spellInfo = null;
							
							if(userItem.hasSpellInfo())
							{
								spellInfo = userItem.getSpellInfo();
							}
							
							final int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
							MediaManager.GetInstance().PlaySound(soundId, false, null, true);
							
							// The selected item's slot is updated last; the sound and the log
							// above use its UserItem only.
							m_selectedInventoryItem.SetItemSlot(newItemSlot);

							if( TutorialManager.GetInstance().IsRunning() == false )
							{
								String from = toItemSlotString( selectedItemSlotEnum );
								String to = toItemSlotString( clickedItemSlotEnum );
								
								if( logFlurryMoveEvent( from , to ) == false )
								{
									FlurryUtil.OnError( "Move item in inventory."
											, "m_selectedInventoryItem = null in InventorySlotOnClickListener (swap items from storage)"
											, "Inventory" );
								}
							}
							
							
							hideSelectedItemLayout();	
						}
						else if(selectedItemSlotEnum == ItemSlotEnum.EMPTY_SPOT)
						{
							// If the second removal fails, the first is put back so the map does
							// not lose the selected item.
							if(m_equippedInventoryItems.remove(selectedItemSlotEnum) == null)
							{
								clearSelectedItem();
								return;
							}
							if(m_equippedInventoryItems.remove(inventoryItemSlotEnum) == null)
							{
								m_equippedInventoryItems.put(selectedItemSlotEnum, m_selectedInventoryItem);
								clearSelectedItem();
								return;
							}
							
							// A two-handed occupant frees both hand views before they are redrawn
							// below.
							if(inventoryItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
							{
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setImageBitmap(null);
								
								imageView = (ImageView) m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setImageBitmap(null);
							}
							
							//The clicked item goes to the empty spot
							inventoryItem.SetItemSlot(selectedItemSlot);
							ImageView emptySpotView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.EMPTY_SPOT);
							emptySpotView.setImageBitmap(inventoryItem.GetBitmap());
							((InventorySlotImageView)emptySpotView).SetFillRectColor(inventoryItem.CanUse());
							emptySpotView.setSelected(false);
							m_equippedInventoryItems.put(selectedItemSlotEnum, inventoryItem);
							
							if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS)
							{
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
								imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
							}
							else
							{
								((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
							}
							
							ItemSlot newItemSlot = ItemSlot.newBuilder().setItemSlot(selectedAllowedItemSlot).build();
							m_selectedInventoryItem.SetItemSlot(newItemSlot);
							m_equippedInventoryItems.put(newItemSlot.getItemSlot(), m_selectedInventoryItem);
							
							UserItem userItem = m_selectedInventoryItem.GetUserItem();
							
							SpellInfo spellInfo = null;
							
							if(userItem.hasSpellInfo())
							{
								spellInfo = userItem.getSpellInfo();
							}
							
							final int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
							MediaManager.GetInstance().PlaySound(soundId, false, null, true);
							
							if(TutorialManager.GetInstance().IsRunning() == false)
							{
								String from = toItemSlotString(selectedItemSlotEnum);
								String to = toItemSlotString(clickedItemSlotEnum);
								
								if( logFlurryMoveEvent(from, to) == false )
								{
									FlurryUtil.OnError("Move item in inventory.", "m_selectedInventoryItem = null in InventorySlotOnClickListener (swap items selectedItemSlotEnum == ItemSlotEnum.EMPTY_SPOT)", "Inventory");
								}
							}
							
							hideSelectedItemLayout();
						}
						else if(clickedItemSlotEnum == ItemSlotEnum.EMPTY_SPOT)
						{
							int clickAllowedItemSlot = inventoryItem.GetAllowedItemSlotEnum();
							
							// A two-handed occupant needs a hand slot being vacated while the
							// other hand is empty, or a BOTH_HANDS item being vacated.
							if(clickAllowedItemSlot == ItemSlotEnum.BOTH_HANDS)
							{
								if(selectedItemSlotEnum != ItemSlotEnum.BOTH_HANDS)
								{
									if(selectedItemSlotEnum == ItemSlotEnum.RIGHT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND) != null || selectedItemSlotEnum == ItemSlotEnum.LEFT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND) != null)
									{
										TQToast.Show(m_resources.getString(R.string.cant_replace_one_hand_with_both_hand), R.raw.error);
										clearSelectedItem();
										return;
									}
									
									if((selectedItemSlotEnum != ItemSlotEnum.RIGHT_HAND) & (selectedItemSlotEnum != ItemSlotEnum.LEFT_HAND))
									{
										m_stringBuilder.delete(0, m_stringBuilder.length());
										m_stringBuilder.append(m_resources.getString(R.string.cant_replace_a)).append(m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum))).append(m_resources.getString(R.string.with_a)).append(m_resources.getString(ResourceIds.GetItemSlotStringId(clickAllowedItemSlot)));
										TQToast.Show(m_stringBuilder, R.raw.error);
										clearSelectedItem();
										return;
									}
								}
							}
							else if(selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
							{
								// Vacating BOTH_HANDS is allowed only for a one-handed occupant.
								if((clickAllowedItemSlot != ItemSlotEnum.RIGHT_HAND) && (clickAllowedItemSlot != ItemSlotEnum.LEFT_HAND))
								{
									m_stringBuilder.delete(0, m_stringBuilder.length());
									m_stringBuilder.append(m_resources.getString(R.string.cant_replace_a)).append(m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum))).append(m_resources.getString(R.string.with_a) );
									if(inventoryItem.GetUserItem().getItemType().getItemType() == ItemTypeEnum.SPELL)
									{
										m_stringBuilder.append(m_resources.getString(R.string.spell_item));
									}
									else
									{
										m_stringBuilder.append(m_resources.getString(ResourceIds.GetItemSlotStringId(clickAllowedItemSlot)));
									}
										
									TQToast.Show(m_stringBuilder, R.raw.error);
									clearSelectedItem();
									return;
								}
							}
							else
							{
								// Otherwise the occupant's allowed slot must equal the slot being
								// vacated.
								if(selectedItemSlotEnum != clickAllowedItemSlot)
								{
									m_stringBuilder.delete(0, m_stringBuilder.length());
									m_stringBuilder.append(m_resources.getString(R.string.cant_replace_a)).append(m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum))).append(m_resources.getString(R.string.with_a));
									
									if(inventoryItem.GetUserItem().getItemType().getItemType() == ItemTypeEnum.SPELL)
									{
										m_stringBuilder.append(m_resources.getString(R.string.spell_item));
									}
									else
									{
										m_stringBuilder.append(m_resources.getString(ResourceIds.GetItemSlotStringId(clickAllowedItemSlot)));
									}
									
									TQToast.Show(m_stringBuilder, R.raw.error);
									clearSelectedItem();
									return;
								}
							}
							
							if(m_equippedInventoryItems.remove(selectedItemSlotEnum) == null) {return;}
							if(m_equippedInventoryItems.remove(inventoryItemSlotEnum) == null)
							{
								m_equippedInventoryItems.put(selectedItemSlotEnum, m_selectedInventoryItem);
								return;
							}
							
							if(selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
							{
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setSelected(false);
								imageView.setImageBitmap(null);
								
								imageView = (ImageView) m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setSelected(false);
								imageView.setImageBitmap(null);
							}
							else
							{
								// The bitmap is left as is here because the checks above ensure
								// the occupant is drawn into this view below.
								ImageView imageView = (ImageView) m_inventorySlotsMap.get(selectedItemSlotEnum);
								imageView.setSelected(false);	
							}
							
							
							ItemSlot newItemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build();
							m_selectedInventoryItem.SetItemSlot(newItemSlot);
							
							((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
							((InventorySlotImageView) v).SetFillRectColor(m_selectedInventoryItem.CanUse());
							m_equippedInventoryItems.put(ItemSlotEnum.EMPTY_SPOT, m_selectedInventoryItem);
							
							Bitmap bitmap = inventoryItem.GetBitmap();
							
							// A two-handed occupant is drawn into both hand views and keyed under
							// BOTH_HANDS.
							if(clickAllowedItemSlot == ItemSlotEnum.BOTH_HANDS)
							{
								newItemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.BOTH_HANDS).build();
								inventoryItem.SetItemSlot(newItemSlot);
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
								imageView.setSelected(false);
								imageView.setImageBitmap(bitmap);
								imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
								imageView.setSelected(false);
								imageView.setImageBitmap(bitmap);
								
								m_equippedInventoryItems.put(ItemSlotEnum.BOTH_HANDS, inventoryItem);
							}
							else
							{
								newItemSlot = ItemSlot.newBuilder().setItemSlot(clickAllowedItemSlot).build();
								inventoryItem.SetItemSlot(newItemSlot);
								ImageView imageView = (ImageView)m_inventorySlotsMap.get(clickAllowedItemSlot);
								imageView.setImageBitmap(bitmap);
								
								m_equippedInventoryItems.put(clickAllowedItemSlot, inventoryItem);
							}
							

							UserItem userItem = m_selectedInventoryItem.GetUserItem();
							
							SpellInfo spellInfo = null;
							
							if(userItem.hasSpellInfo())
							{
								spellInfo = userItem.getSpellInfo();
							}
							
							final int soundsId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);	
							MediaManager.GetInstance().PlaySound(soundsId, false, null, true);
							
							if(TutorialManager.GetInstance().IsRunning() == false)
							{
								String from = toItemSlotString(selectedItemSlotEnum);
								String to = toItemSlotString(clickedItemSlotEnum);
								
								if( logFlurryMoveEvent(from, to) == false )
								{
									FlurryUtil.OnError("Move item in inventory.", "m_selectedInventoryItem = null in InventorySlotOnClickListener (swap items)", "Inventory");
								}
							}
							
							hideSelectedItemLayout();
						}
					}
					
				}
				// Reached only when a move or swap, or the BOTH_HANDS fallback selection, did not
				// return early.
				m_saveButton.setEnabled(true);
			}//else m_selectedInventoryItem == null end
			
			// While the tutorial runs, every tap that gets this far reports the end of the
			// placement step.
			if(tutorialManager.IsRunning())
			{
				tutorialManager.OnEvent(Event.FINISHED_PLACE_ITEM_IN_EQUIPPED);
			}
		}
		
		/**
		 * Maps a slot view id to its ItemSlotEnum value. The selected-item name maps to -1 and any
		 * other view to 0.
		 */
		private int toItemSlotEnum(final int viewId)
		{
			int retVal;
			
			switch(viewId)
			{
				case R.id.headView:
					retVal = ItemSlotEnum.HEAD;
					break;
				case R.id.neckView:	
					retVal = ItemSlotEnum.NECK;
					break;		
				case R.id.chestView:
					retVal = ItemSlotEnum.CHEST;
					break;
				case R.id.armsView:
					retVal = ItemSlotEnum.ARMS;
					break;
				case R.id.capeView:
					retVal = ItemSlotEnum.CAPE;
					break;
				case R.id.legsView:
					retVal = ItemSlotEnum.LEGS;
					break;
				case R.id.feetView:
					retVal = ItemSlotEnum.FEET;
					break;
				case R.id.leftHandView:
					retVal = ItemSlotEnum.LEFT_HAND;
					break;
				case R.id.leftWristView:
					retVal = ItemSlotEnum.LEFT_WRIST;
					break;
				case R.id.leftRingView:
					retVal = ItemSlotEnum.LEFT_RING;
					break;
				case R.id.rightHandView:
					retVal = ItemSlotEnum.RIGHT_HAND;
					break;
				case R.id.rightWristView:
					retVal = ItemSlotEnum.RIGHT_WRIST;
					break;
				case R.id.rightRingView:
					retVal = ItemSlotEnum.RIGHT_RING;
					break;
				case R.id.emptySpotView:
				{
					retVal = ItemSlotEnum.EMPTY_SPOT;
					break;
				}
				case R.id.selectedSlotName:
				{
					retVal = -1;
					break;				
				}
				default:
					retVal = 0;
			}
			
			return retVal;
		}
	}
	
	/**
	 * Gesture handling for one storage grid, online or offline.
	 */
	private class StorageGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private boolean m_online;
		private int m_storageSlotEnum;
		private Rect m_selectedRect;
		
		public StorageGestureListener(boolean online)
		{
			m_online = online;
			
			if(online)
			{
				m_storageSlotEnum = ItemSlotEnum.ONLINE_STORAGE;
				// This holds the same Rect object as the field, so setEmpty calls on the field
				// affect this reference too.
				m_selectedRect = m_onlineSelectedRect;
			}
			else
			{
				m_storageSlotEnum = ItemSlotEnum.STORAGE;
				m_selectedRect = m_offlineSelectedRect;
			}
		}
		
		/**
		 * Returning true claims the down event. GestureDetector then keeps passing on the rest of
		 * the gesture.
		 */
		@Override
		public boolean onDown( MotionEvent e )
		{
			return true;
		}
	}
}
