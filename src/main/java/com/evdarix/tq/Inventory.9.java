package com.evdarix.tq;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

public class Inventory
	extends RelativeLayout
{
	/**
	 * Handles taps on one storage grid. m_online picks which list and dimensions are used.
	 * m_storageSlotEnum is the slot value given to items placed here. m_selectedRect outlines the
	 * current selection in this grid.
	 */
	private class StorageGestureListener
		extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Converts the tap from pixels to a grid cell. With a cell width of 40, x = 130 gives
			// column 3. Placement uses these cell numbers, but hit-testing below uses raw pixels.
			int x = (int)e.getX() / Inventory.this.m_cellWidth;
			int y = (int)e.getY() / Inventory.this.m_cellHeight;

			//check if the player is in home range
			if (null != Inventory.this.m_selectedInventoryItem) {

				int selectedItemSlotEnum = Inventory.this.m_selectedInventoryItem.GetItemSlot().getItemSlot();

				//if it is eq. to online or offline storage & it is a swap - check if player is in home range
				if (((selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE) && (!this.m_online))
					|| ((selectedItemSlotEnum != ItemSlotEnum.ONLINE_STORAGE) && (this.m_online))
					|| ((selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE) && (this.m_online)))
				{
					// Distance and home range are compared in whatever unit distanceTo and
					// GetHomeRange share.
					int distance = Player.GetInstance().GetGeoPoint().distanceTo(Player.GetInstance().GetHomeGeoPoint());
					if (distance > Player.GetInstance().GetHomeRange()) {

						showChangeHomeDialog(distance, Inventory.this.m_resources.getString(R.string.to_use_your_storage));

						Inventory.this.clearSelectedItem();

						return true;
					}
				}
			}

			ArrayList<InventoryItem> inventoryItemsList;
			if (this.m_online) {
				inventoryItemsList = Inventory.this.m_onlineStorageInventoryItems;
			} else {
				inventoryItemsList = Inventory.this.m_offlineStorageInventoryItems;
			}

			TutorialManager tutorialManager = TutorialManager.GetInstance();

			//go over all the inventory items to find out if the user click on an item
			int inventoryItemsListSize = inventoryItemsList.size();
			if (inventoryItemsListSize > 0) {
				int index = 0;
				while (index < inventoryItemsListSize) {
					InventoryItem inventoryItem = inventoryItemsList.get(index);
					Rect destRect = inventoryItem.GetDestRect();

					// The first item whose drawn rect contains the tap wins.
					if (destRect.contains((int)e.getX(), (int)e.getY()))
					{
						if (null != Inventory.this.m_selectedInventoryItem)
						{
							ItemSlot selectedItemSlot = Inventory.this.m_selectedInventoryItem.GetItemSlot();
							int selectedItemSlotEnum = selectedItemSlot.getItemSlot();

							// A second tap on the item already selected from this grid deselects
							// it by placing it back at the tapped cell.
							if ((selectedItemSlotEnum == this.m_storageSlotEnum) && (destRect.contains(this.m_selectedRect)))
							{
								if (tutorialManager.IsRunning()) {

									TutorialManager.Event event;

									if (this.m_online) {
										event = TutorialManager.Event.DESELECT_ITEM_FROM_ONLINE_STORAGE;
									} else {
										event = TutorialManager.Event.DESELECT_ITEM_FROM_OFFLINE_STORAGE;
									}

									// The tutorial can refuse the step. The tap is then consumed
									// and the selection stays as it is.
									if (!tutorialManager.OnEvent(event))
										return true;
								}

								placeItem(this.m_online, x, y);

								return true;
							}
							else if ((selectedItemSlotEnum != ItemSlotEnum.STORAGE)
									 && (selectedItemSlotEnum != ItemSlotEnum.ONLINE_STORAGE))
							{
								// Restrictions on the clicked item are not checked when it goes to
								// EMPTY_SPOT.
								if (selectedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT) {

									if (!Inventory.this.checkUserItemRestrictions(inventoryItem.GetUserItem())) {
										clearSelectedItem();
										return true;
									}
								}

								//user clicked slot with item
								//and selected slot is empty, or

								//User clicks slot, when item in selected slot fits to the clicked slot
								//i.e. right hand -> right hand
								//and not right hand -> backpack or storage
								//but we do allow backpack -> right hand
								int allowedItemSlotEnum = inventoryItem.GetAllowedItemSlotEnum();

								// Slot mismatch rules. A two-handed item may replace a one-hand
								// item only while the other hand is empty, and may not replace any
								// other slot. A selected two-handed item may be replaced only by a
								// one-hand item. Any other mismatch is refused.
								if ((selectedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
									&& (selectedItemSlotEnum != allowedItemSlotEnum))
								{
									if (allowedItemSlotEnum == ItemSlotEnum.BOTH_HANDS) {

										if (((selectedItemSlotEnum == ItemSlotEnum.RIGHT_HAND)
											 && (null != Inventory.this.m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND)))
											|| ((selectedItemSlotEnum == ItemSlotEnum.LEFT_HAND)
												&& (null != Inventory.this.m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND))))
										{
											Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
											Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_one_hand_with_both_hand));

											TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);

											clearSelectedItem();
											return true;
										}

										if (((selectedItemSlotEnum != ItemSlotEnum.LEFT_HAND))
											& ((selectedItemSlotEnum != ItemSlotEnum.RIGHT_HAND)))

										{
											Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
											Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_a))
											.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum)))
											.append(Inventory.this.m_resources.getString(R.string.with_a))
											.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(allowedItemSlotEnum)));

											TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);
											
											clearSelectedItem();
											return true;
										}
									}
									else if ((selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
											 && (((allowedItemSlotEnum != ItemSlotEnum.RIGHT_HAND))
												 & (allowedItemSlotEnum != ItemSlotEnum.LEFT_HAND)))
									{
										Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
										Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_a))
										.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum)))
										.append(Inventory.this.m_resources.getString(R.string.with_a))
										.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(allowedItemSlotEnum)));

										TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);
										
										clearSelectedItem();
										return true;
									}
									else if (selectedItemSlotEnum != ItemSlotEnum.BOTH_HANDS)
									{
										Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
										Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_a))
										.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(selectedItemSlotEnum)))
										.append(Inventory.this.m_resources.getString(R.string.with_a))
										.append(Inventory.this.m_resources.getString(ResourceIds.GetItemSlotStringId(allowedItemSlotEnum)));

										TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);
										
										clearSelectedItem();
										return true;
									}
								}

								ItemSlot itemSlot = inventoryItem.GetItemSlot();

								int slotX = x;
								int slotY = y;

								int selectedItemWidth = Inventory.this.m_selectedInventoryItem.GetItemWidth();
								int selectedItemHeight = Inventory.this.m_selectedInventoryItem.GetItemHeight();

								//we treat the clicked item as deleted ->
								updateFreeStorageCells(this.m_online,
														itemSlot.getSlotX(),
														itemSlot.getSlotY(),
														inventoryItem.GetItemWidth(),
														inventoryItem.GetItemHeight(),
														true);

								boolean canReplaceItems = false;

								// First try to put the selected item at the tapped cell. If it
								// does not fit there, scan the grid row by row and take the first
								// fit from the top-left. Origins run from 0 to size minus item
								// size inclusive, so a height of 6 with an item height of 2 tries
								// rows 0 to 4.
								if (!canPlaceItem(this.m_online, slotX, slotY, selectedItemWidth, selectedItemHeight))
								{
									int storageWidth = Inventory.this.m_offlineStorageWidth;
									int storageHeight = Inventory.this.m_offlineStorageHeight;

									if (this.m_online) {
										storageWidth = Inventory.this.m_onlineStorageWidth;
										storageHeight = Inventory.this.m_onlineStorageHeight;
									}

									slotY = 0;

									//search the storage for a free place for the selected item
									while (slotY <= (storageHeight - selectedItemHeight)) {
										slotX = 0;

										while (slotX <= (storageWidth - selectedItemWidth)) {

											if (canPlaceItem(this.m_online, slotX, slotY, selectedItemWidth, selectedItemHeight)) {
												canReplaceItems = true;
												break;
											}

											slotX++;
										}

										if (canReplaceItems) {
											break;
										}

										slotY++;
									}
								}
								else
								{
									canReplaceItems = true;
								}

								if (canReplaceItems)
								{
									//remove clicked item from the storage items list
									if (!inventoryItemsList.remove(inventoryItem)) {

										Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
										Inventory.this.m_stringBuilder.append("Failed to remove clicked object from storage. seleceted item slot:")
										.append(ItemSlotEnum.getStringValue(itemSlot.getItemSlot()));

										updateFreeStorageCells(this.m_online,
																itemSlot.getSlotX(),
																itemSlot.getSlotY(),
																inventoryItem.GetItemWidth(),
																inventoryItem.GetItemHeight(),
																false);

										clearSelectedItem();
										return true;
									}
									else
									{
										//first remove the selected item from equipped spots
										if (Inventory.this.m_equippedInventoryItems.remove(selectedItemSlotEnum) == null)
										{
											Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
											Inventory.this.m_stringBuilder.append("Failed to remove selected object from equippedInventoryItems. seleceted item slot: ")
											.append(ItemSlotEnum.getStringValue(selectedItemSlotEnum));

											//revalidate the storage items list.
											inventoryItemsList.add(inventoryItem);

											updateFreeStorageCells(this.m_online,
																	itemSlot.getSlotX(),
																	itemSlot.getSlotY(),
																	inventoryItem.GetItemWidth(),
																	inventoryItem.GetItemHeight(),
																	false);

											clearSelectedItem();
											return true;
										}
										else
										{
											//clear image slot
											if (selectedItemSlotEnum == ItemSlotEnum.BOTH_HANDS) {

												ImageView imageView = Inventory.this.m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
												imageView.setImageBitmap(null);
												imageView.setSelected(false);

												imageView = Inventory.this.m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
												imageView.setImageBitmap(null);
												imageView.setSelected(false);
											} else {
												ImageView imageView = Inventory.this.m_inventorySlotsMap.get(selectedItemSlotEnum);
												imageView.setImageBitmap(null);
												imageView.setSelected(false);
											}

											// Occupy the cells at the final origin only now, after
											// the clicked item's footprint was released.
											updateFreeStorageCells(	this.m_online,
																	slotX,
																	slotY,
																	selectedItemWidth,
																	selectedItemHeight,
																	false);
										}
									}

									setItemStorageCellRect(slotX, slotY, selectedItemWidth, selectedItemHeight,
															Inventory.this.m_selectedInventoryItem);

									UserItem userItem = Inventory.this.m_selectedInventoryItem.GetUserItem();
									SpellInfo spellInfo = null;
									if (userItem.hasSpellInfo()) {
										spellInfo = userItem.getSpellInfo();
									}
									int soundId = MediaManager.GetInstance().GetItemSound(	userItem.getItemType().getItemType(),
																							userItem.getAllowedItemSlot().getItemSlot(),
																							spellInfo);

									MediaManager.GetInstance().PlaySound(soundId, false, null, true);

									ItemSlot newItemSlot = ItemSlot.newBuilder()
															.setItemSlot(this.m_storageSlotEnum)
															.setSlotX(slotX)
															.setSlotY(slotY)
															.build();
									Inventory.this.m_selectedInventoryItem.SetItemSlot(newItemSlot);

									inventoryItemsList.add(Inventory.this.m_selectedInventoryItem);

									// Both sides are evaluated because & does not short-circuit. A
									// two-handed item is equipped under the BOTH_HANDS key and
									// drawn in both hand views.
									if ((allowedItemSlotEnum == ItemSlotEnum.BOTH_HANDS)
											 & (selectedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT))
									{
										newItemSlot = ItemSlot.newBuilder()
															.setItemSlot(ItemSlotEnum.BOTH_HANDS)
															.build();
										inventoryItem.SetItemSlot(newItemSlot);

										ImageView imageView = Inventory.this.m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
										imageView.setImageBitmap(inventoryItem.GetBitmap());

										imageView = Inventory.this.m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
										imageView.setImageBitmap(inventoryItem.GetBitmap());

										Inventory.this.m_equippedInventoryItems.put(ItemSlotEnum.BOTH_HANDS, inventoryItem);
									}
									else
									{
										// When the selection came from EMPTY_SPOT, the clicked
										// item goes to EMPTY_SPOT instead of its own allowed slot.
										if (selectedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT) {

											newItemSlot = ItemSlot.newBuilder()
																.setItemSlot(allowedItemSlotEnum)
																.build();
										} else {
											newItemSlot = ItemSlot.newBuilder()
																.setItemSlot(ItemSlotEnum.EMPTY_SPOT)
																.build();
										}
										inventoryItem.SetItemSlot(newItemSlot);

										ImageView imageView = Inventory.this.m_inventorySlotsMap.get(newItemSlot.getItemSlot());
										imageView.setImageBitmap(inventoryItem.GetBitmap());
										Inventory.this.m_equippedInventoryItems.put(newItemSlot.getItemSlot(), inventoryItem);

										// This cast assumes the view registered for EMPTY_SPOT is
										// an InventorySlotImageView.
										if (selectedItemSlotEnum == ItemSlotEnum.EMPTY_SPOT) {
											((InventorySlotImageView)imageView).SetFillRectColor(inventoryItem.CanUse());
										}
									}

									if (!TutorialManager.GetInstance().IsRunning()) {
										String from = toItemSlotString(selectedItemSlotEnum);
										String to = (this.m_online) ? "Storage":"Backpack";

										if (!logFlurryMoveEvent(from, to)) {
											FlurryUtil.OnError(	"Move item in inventory.",
																"m_selectedInventoryItem = null in OnSingleTapUp (swap items)",
																"Inventory");
										}
									}

									Inventory.this.m_selectedInventoryItem = null;
									hideSelectedItemLayout();

									// Any completed move enables saving.
									Inventory.this.m_saveButton.setEnabled(true);
									return true;
								}
								else
								{
									updateFreeStorageCells(	this.m_online,
															itemSlot.getSlotX(),
															itemSlot.getSlotY(),
															inventoryItem.GetItemWidth(),
															inventoryItem.GetItemHeight(),
															false);

									Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
									Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_not_enough_space));

									TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);
									clearSelectedItem();
									return true;
								}
							}
							else
							{
								//user clicked an inventory item and selected is storage/online
								//swap clicked item with selected item

								boolean selectedItemFromOnline = (selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE);

								// Both items are storage items, from this grid or the other one.
								// Order: free both footprints, test the selected item at the
								// tapped cell and occupy it, then test the clicked item at the
								// selected item's old origin. Each failure undoes the earlier
								// steps in reverse.
								ItemSlot clickeItemSlot = inventoryItem.GetItemSlot();

								int clickedItemSlotX = clickeItemSlot.getSlotX();
								int clickedItemSlotY = clickeItemSlot.getSlotY();
								int clickedItemWidth = inventoryItem.GetItemWidth();
								int clickedItemHeight = inventoryItem.GetItemHeight();

								//we treat the clicked item as deleted
								updateFreeStorageCells(	this.m_online,
														clickedItemSlotX,
														clickedItemSlotY,
														clickedItemWidth,
														clickedItemHeight,
														true);

								int selectedItemSlotX = selectedItemSlot.getSlotX();
								int selectedItemSlotY = selectedItemSlot.getSlotY();
								int selectedItemWidth = Inventory.this.m_selectedInventoryItem.GetItemWidth();
								int selectedItemHeight = Inventory.this.m_selectedInventoryItem.GetItemHeight();

								//we treat the selected item as deleted
								updateFreeStorageCells(	selectedItemFromOnline,
														selectedItemSlotX,
														selectedItemSlotY,
														selectedItemWidth,
														selectedItemHeight,
														true);

								//check if selected item fits the clicked extent
								if (canPlaceItem(this.m_online, x, y, selectedItemWidth, selectedItemHeight))
								{
									updateFreeStorageCells(	this.m_online,
															x,
															y,
															selectedItemWidth,
															selectedItemHeight,
															false);

									//check if clicked item fits the selected extent
									if (canPlaceItem(selectedItemFromOnline,
														 selectedItemSlotX,
														 selectedItemSlotY,
														 clickedItemWidth,
														 clickedItemHeight))
									{
										updateFreeStorageCells(	selectedItemFromOnline,
																selectedItemSlotX,
																selectedItemSlotY,
																clickedItemWidth,
																clickedItemHeight,
																false);

										// Only a swap across grids moves items between lists. A
										// swap within one grid keeps both lists as they are and
										// only changes positions.
										if (selectedItemFromOnline != this.m_online)
										{

											boolean itemsRemoved = true;

											Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
											Inventory.this.m_stringBuilder.append("Failed to remove clicked item from: ");

											if (!inventoryItemsList.remove(inventoryItem)) {
												itemsRemoved = false;
												Inventory.this.m_stringBuilder.append(ItemSlotEnum.getStringValue(this.m_storageSlotEnum));
											}

											if (itemsRemoved)
											{
												Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
												Inventory.this.m_stringBuilder.append("Failed to remove selected item from: ");

												if (selectedItemFromOnline)
												{
													if (!Inventory.this.m_onlineStorageInventoryItems.remove(Inventory.this.m_selectedInventoryItem))
													{
														// Put the clicked item back, so a failed move leaves
														// the lists as they were.
														inventoryItemsList.add(inventoryItem);
														itemsRemoved = false;
														Inventory.this.m_stringBuilder.append("online storage");
													}
													else {
														Inventory.this.m_onlineStorageChanged = true;

														//move selected item from online into (offline)storageItems list
														inventoryItemsList.add(Inventory.this.m_selectedInventoryItem);
													}
												}
												else
												{
													if (!Inventory.this.m_offlineStorageInventoryItems.remove(Inventory.this.m_selectedInventoryItem))
													{
														inventoryItemsList.add(inventoryItem);
														itemsRemoved = false;
														Inventory.this.m_stringBuilder.append("storage");
													}
													else
													{
														//move selected item from offline into the clicked storage items list
														inventoryItemsList.add(Inventory.this.m_selectedInventoryItem);

														if (this.m_online)
															Inventory.this.m_onlineStorageChanged = true;
													}
												}
											}

											// Undo the swap: release both new footprints, then
											// re-occupy both original ones.
											if (!itemsRemoved)
											{
												updateFreeStorageCells(	selectedItemFromOnline,
																		selectedItemSlotX,
																		selectedItemSlotY,
																		clickedItemWidth,
																		clickedItemHeight,
																		true);

												updateFreeStorageCells(	this.m_online,
																		x,
																		y,
																		selectedItemWidth,
																		selectedItemHeight,
																		true);

												updateFreeStorageCells(	selectedItemFromOnline,
																		selectedItemSlotX,
																		selectedItemSlotY,
																		selectedItemWidth,
																		selectedItemHeight,
																		false);

												updateFreeStorageCells(	this.m_online,
																		clickedItemSlotX,
																		clickedItemSlotY,
																		clickedItemWidth,
																		clickedItemHeight,
																		false);

												clearSelectedItem();

												return true;
											}
											else {
												if (selectedItemFromOnline) {
													Inventory.this.m_onlineStorageInventoryItems.add(inventoryItem);
												} else {
													Inventory.this.m_offlineStorageInventoryItems.add(inventoryItem);
												}
											}
										}

										// The selected item's origin is the tapped cell, not the
										// clicked item's origin. If a 2x2 item sits at (1,1) and
										// the tap hits cell (2,2), the selected item is placed at
										// (2,2).
										setItemStorageCellRect(	x,
																y,
																selectedItemWidth,
																selectedItemHeight,
																Inventory.this.m_selectedInventoryItem);

										UserItem userItem = Inventory.this.m_selectedInventoryItem.GetUserItem();
										SpellInfo spellInfo = null;
										if (userItem.hasSpellInfo()) {
											spellInfo = userItem.getSpellInfo();
										}

										int soundId = MediaManager.GetInstance().GetItemSound(	userItem.getItemType().getItemType(),
																								userItem.getAllowedItemSlot().getItemSlot(),
																								spellInfo);

										MediaManager.GetInstance().PlaySound(soundId, false, null, true);

										ItemSlot newItemSlot = ItemSlot.newBuilder()
																.setItemSlot(this.m_storageSlotEnum)
																.setSlotX(x)
																.setSlotY(y)
																.build();
										Inventory.this.m_selectedInventoryItem.SetItemSlot(newItemSlot);

										setItemStorageCellRect(	selectedItemSlotX,
																selectedItemSlotY,
																clickedItemWidth,
																clickedItemHeight,
																inventoryItem);


										// The clicked item takes the selected item's old slot
										// value and origin, so it lands in the storage the
										// selection came from.
										newItemSlot = ItemSlot.newBuilder()
															.setItemSlot(selectedItemSlotEnum)
															.setSlotX(selectedItemSlotX)
															.setSlotY(selectedItemSlotY)
															.build();

										inventoryItem.SetItemSlot(newItemSlot);

										//swap items
										if ((this.m_online) || (selectedItemFromOnline)) {
											Inventory.this.m_onlineStorageChanged = true;
										}

										// Clear the selection outline in the grid the selected
										// item came from.
										if (selectedItemFromOnline) {
											Inventory.this.m_onlineSelectedRect.setEmpty();
										} else {
											Inventory.this.m_offlineSelectedRect.setEmpty();
										}

										Inventory.this.m_saveButton.setEnabled(true);

										if (!TutorialManager.GetInstance().IsRunning()) {
											String from = toItemSlotString(selectedItemSlotEnum);
											String to = (this.m_online) ? "Storage":"Backpack";

											if (!logFlurryMoveEvent(from, to)) {
												FlurryUtil.OnError("Move item in inventory.",
																	"m_selectedInventoryItem = null in OnSingleTapUp (swap items)",
																	"Inventory");
											}
										}

										hideSelectedItemLayout();

										return true;
									}
									else
									{
										// The clicked item does not fit the selected item's old
										// place. Release the tentative placement and restore both
										// original footprints.
										updateFreeStorageCells(	this.m_online,
																x,
																y,
																selectedItemWidth,
																selectedItemHeight,
																true);

										updateFreeStorageCells(	selectedItemFromOnline,
																selectedItemSlotX,
																selectedItemSlotY,
																selectedItemWidth,
																selectedItemHeight,
																false);

										updateFreeStorageCells(	this.m_online,
																clickedItemSlotX,
																clickedItemSlotY,
																clickedItemWidth,
																clickedItemHeight,
																false);

										Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
										Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_not_enough_space));

										TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);
										clearSelectedItem();

										return true;
									}
								}
								else
								{
									// The selected item does not fit at the tapped cell. Restore
									// both freed footprints.
									updateFreeStorageCells(	this.m_online,
															clickedItemSlotX,
															clickedItemSlotY,
															clickedItemWidth,
															clickedItemHeight,
															false);

									updateFreeStorageCells(	selectedItemFromOnline,
															selectedItemSlotX,
															selectedItemSlotY,
															selectedItemWidth,
															selectedItemHeight,
															false);

									Inventory.this.m_stringBuilder.delete(0, Inventory.this.m_stringBuilder.length());
									Inventory.this.m_stringBuilder.append(Inventory.this.m_resources.getString(R.string.cant_replace_not_enough_space));

									TQToast.Show(Inventory.this.m_stringBuilder, R.raw.error);

									clearSelectedItem();

									return true;
								}
							}
						}
						else
						{
							if (tutorialManager.IsRunning()) {

								UserItem userItem = inventoryItem.GetUserItem();
								// The result of this event is not checked, so selection goes ahead
								// whatever the tutorial answers.
								if (userItem.getUserItemId() == -9) {

									tutorialManager.OnEvent(TutorialManager.Event.SELECT_RESURRECTION_SPELL);
								} else {

									TutorialManager.Event event;
									if (this.m_online) {
										event = TutorialManager.Event.SELECT_ITEM_FROM_ONLINE_STORAGE;
									} else {
										event = TutorialManager.Event.SELECT_ITEM_FROM_OFFLINE_STORAGE;
									}

									if (!tutorialManager.OnEvent(event))
										return true;
								}
							}

							// The rect is inset by one pixel on every side. For example, destRect
							// (0,0,80,40) becomes (1,1,79,39). It therefore lies strictly inside
							// the selected item's own rect, which is what the contains() test
							// above relies on to recognise a second tap on that item.
							this.m_selectedRect.set(destRect);

							this.m_selectedRect.left += 1;
							this.m_selectedRect.bottom -= 1;
							this.m_selectedRect.top += 1;
							this.m_selectedRect.right -= 1;

							//mark the clicked item as selected
							Inventory.this.m_selectedInventoryItem = inventoryItem;

							showSelectedItemLayout();

							return true;
						}
					}

					index++;
				}
			}

			//clicked an empty place in storage - place the selected item there
			if (null != Inventory.this.m_selectedInventoryItem)
			{
				// The tap hit no item, so the selection is placed at the tapped cell.
				placeItem(this.m_online, x, y);
			}

			// Every tap is consumed, whether or not anything changed.
			return true;
		}

		private boolean m_online;
		private Rect m_selectedRect;
		private int m_storageSlotEnum;
	}

	private StringBuilder m_stringBuilder;
	private Resources m_resources;

	private int m_onlineStorageWidth;

	private int m_offlineStorageWidth;
	private int m_onlineStorageHeight;
	private int m_offlineStorageHeight;
	private ArrayList<Inventory.InventoryItem> m_onlineStorageInventoryItems;
	private ArrayList<Inventory.InventoryItem> m_offlineStorageInventoryItems;
	private Rect m_onlineSelectedRect;
	private Rect m_offlineSelectedRect;
	private int m_cellWidth;
	private int m_cellHeight;
	/**
	 * Set whenever the online grid's contents or positions change.
	 */
	private boolean m_onlineStorageChanged;
	private Inventory.InventoryItem m_selectedInventoryItem;
	private ButtonView m_saveButton;
	private HashMap<Integer, ImageView> m_inventorySlotsMap;
	/**
	 * Keyed by slot value. A two-handed item is held only under BOTH_HANDS.
	 */
	private HashMap<Integer, Inventory.InventoryItem> m_equippedInventoryItems;
}
