package com.evdarix.tq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.DropItemRequest;
import com.evdarix.tq.protocol.GetItemInfoRequest;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SellItemRequest;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellRequest;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Inventory Layout
 * 
 */
public class Inventory extends RelativeLayout {
	private String m_baseText;
	private String m_baseText2;
	private Bitmap m_contractBitmap;
	private ExpandAnimation m_expandAnimation;
	private Bitmap m_expandBitmap;
	private boolean[] m_freeOfflineStorageCells;
	private boolean[] m_freeOnlineStorageCells;
	private boolean m_needToReload;
	private int m_numOfFreeOfflineStorageCells;
	private int m_numOfFreeOnlineStorageCells;
	private int m_offlineStorageMeasuredHeight;
	private int m_offlineStorageWidth;
	private int m_onlineStorageHeight;
	private int m_onlineStorageMeasuredHeight;
	private ProgressAnimation m_progressAnimation;
	private InventoryItem m_selectedInventoryItem;
	private long m_toastLastStrUpdateTime;
	private long m_toastLastUpdateTime;
	private long m_toastTimer;
	private int m_topPadding;
	private Context m_context;
	private GameFrameView m_gameFrameView;
	private Resources m_resources;
	private int m_storageCellMargin;
	private ConnectionManager m_connectionManager;
	private boolean m_isInit;
	private boolean m_storageViewExpanded;
	private StringBuilder m_stringBuilder;
	private ResourceManager m_resourceManager;
	private Rect m_offlineSelectedRect;
	private Rect m_onlineSelectedRect;
	private View m_selectedItemLayout;
	private StorageView m_offlineStorageView;
	private StorageView m_onlineStorageView;
	private Bitmap m_cellBitmap;
	private int m_cellWidth;
	private int m_cellHeight;
	private ScrollView m_scrollView;
	private int m_storageScrollViewHeight;
	private ButtonView m_offlineStorageButton;
	private ButtonView m_onlineStorageButton;
	private ButtonView m_saveButton;
	private ButtonView m_storeButton;
	private ButtonView m_infoButton;
	private ButtonView m_sellButton;
	private ButtonView m_dropButton;
	private ButtonView m_useButton;
	private ButtonView m_expandButton;
	private ButtonView m_helpButton;
	private SparseBooleanArray m_freeEquippedItemSlots;
	private ArrayList<InventoryItem> m_inventoryItemsList;
	private HashMap<Integer, ImageView> m_inventorySlotsMap;
	private TQTextView m_selectedItemTextView;
	private HashMap<Integer, InventoryItem> m_equippedInventoryItems;
	private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
	private ArrayList<InventoryItem> m_onlineStorageInventoryItems;

	/**
	 * Builds the inventory panel: the equipment slots, the offline and online storage grids and
	 * the action buttons. The tutorial can gate every button. The panel starts hidden.
	 */
	public Inventory(Context context, GameFrameView gameFrameView) {
		super(context);

		m_context = context;
		m_gameFrameView = gameFrameView;

		m_resources = context.getResources();

		m_storageCellMargin = context.getResources().getDimensionPixelOffset(R.dimen.storage_cell_margin);

		m_connectionManager = ConnectionManager.GetInstance();

		m_isInit = false;

		m_storageViewExpanded = false;

		m_stringBuilder = new StringBuilder();
		m_resourceManager = ResourceManager.GetInstance();

		// Get the ConnectionManager instance.
		m_connectionManager = ConnectionManager.GetInstance();

		m_offlineSelectedRect = new Rect();
		m_onlineSelectedRect = new Rect();

		// Inflate the layout.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
		// The layout is chosen by screen height. Up to 1100 px with a density scale above 1.0 uses
		// the extra density layout, and otherwise the default layout. From 1101 to 1199 px uses
		// the default layout. At 1200 px and above the large screen layout is used. Example: 1150
		// px gives inventory_layout.
		if (GameActivity.m_height <= 1100) {
			if (ResourceManager.GetInstance().GetDensityScaleFactor() > 1.0) {
				layout = layoutInflater.inflate(R.layout.inventory_layout_extra_density_lower_screen, this, true);
			} else {
				layout = layoutInflater.inflate(R.layout.inventory_layout, this, true);
			}
		} else if (GameActivity.m_height < 1200) {
			layout = layoutInflater.inflate(R.layout.inventory_layout, this, true);
		} else
			layout = layoutInflater.inflate(R.layout.inventory_layout_large_screen, this, true);

		m_selectedItemLayout = findViewById(R.id.selectedLayout);

		// create the storage views.
		m_offlineStorageView = new StorageView(context, false);
		// Both storage views share one FrameLayout inside the scroll view, and only one is visible
		// at a time. The online view starts GONE, so the offline view is shown first.
		m_offlineStorageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		m_onlineStorageView = new StorageView(context, true);
		m_onlineStorageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		m_onlineStorageView.setVisibility(GONE);

		// get the cell bitmap. Also, get the cell width and height.
		m_cellBitmap = m_resourceManager.LoadImage(R.drawable.storage_cell);
		// Cell width and height come from the cell bitmap, so the grid geometry follows that
		// drawable.
		m_cellWidth = m_cellBitmap.getWidth();
		m_cellHeight = m_cellBitmap.getHeight();

		// initialize the scroll view and add the storage views to it.
		m_scrollView = (ScrollView) layout.findViewById(R.id.storageScrollView);
		// This is the scroll view height from the inflated layout, read before any expand resizes
		// it.
		m_storageScrollViewHeight = m_scrollView.getLayoutParams().height;
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.addView(m_offlineStorageView);
		frameLayout.addView(m_onlineStorageView);
		m_scrollView.addView(frameLayout);

		// create a reference to the storage layout.
		LinearLayout storageLayout = (LinearLayout) layout.findViewById(R.id.storageLayout);

		// initialize the storage buttons.
		m_offlineStorageButton = (ButtonView) layout.findViewById(R.id.offlineStorageButton);
		m_onlineStorageButton = (ButtonView) layout.findViewById(R.id.onlineStorageButton);
		m_offlineStorageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				// While a tutorial runs, the click proceeds only if the tutorial accepts the
				// event. OnEvent is never called when no tutorial is running.
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_OFFLINE_STORAGE)) {
					// The isShown check turns a click on the tab already shown into a no-op.
					if (m_onlineStorageView.isShown()) {
						m_onlineStorageView.setVisibility(GONE);
						m_offlineStorageView.setVisibility(VISIBLE);

						m_onlineStorageButton.setSelected(false);
						m_offlineStorageButton.setSelected(true);

						// resize storage view.
						if (m_storageViewExpanded) {
							// Only resize when expanded. The height is capped to the room left
							// below m_topPadding. Example: Inventory 1000 px high, m_topPadding
							// 400, measured storage 450 gives 450; measured storage 900 gives 600.
							// m_topPadding is set by the first expand click, which must have
							// happened for m_storageViewExpanded to be true.
							m_scrollView.getLayoutParams().height = Math.min(Inventory.this.getHeight() - m_topPadding, m_offlineStorageMeasuredHeight);
							m_scrollView.requestLayout();
						}

						// Analytics events are logged only outside the tutorial.
						if (TutorialManager.GetInstance().IsRunning() == false) {
							Map<String, String> parameters = FlurryUtil.GetClearedMap();
							String key = "Backpack/Storage";
							String value = "Backpack";
							parameters.put(key, value);
							FlurryUtil.LogEvent("Switch to backpack/storage in invetory.", parameters);
						}
					}
				}
			}
		});

		m_onlineStorageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ONLINE_STORAGE)) {
					if (m_offlineStorageView.isShown()) {
						m_offlineStorageView.setVisibility(GONE);
						m_onlineStorageView.setVisibility(VISIBLE);

						m_offlineStorageButton.setSelected(false);
						m_onlineStorageButton.setSelected(true);

						// resize storage view.
						if (m_storageViewExpanded) {
							m_scrollView.getLayoutParams().height = Math.min(Inventory.this.getHeight() - m_topPadding, m_onlineStorageMeasuredHeight);
							m_scrollView.requestLayout();
						}

						if (TutorialManager.GetInstance().IsRunning() == false) {
							Map<String, String> parameters = FlurryUtil.GetClearedMap();
							String key = "Backpack/Storage";
							String value = "Storage";
							parameters.put(key, value);
							FlurryUtil.LogEvent("Switch to backpack/storage in invetory.", parameters);
						}
					}
				}
			}
		});

		// initialize the save button.
		m_saveButton = (ButtonView) layout.findViewById(R.id.saveButton);
		// The save button starts disabled and its enabled state means there are unsaved changes.
		m_saveButton.setEnabled(false);
		m_saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_SAVE_INVENTORY)) {
					sendUpdateStorageRequest();
				}
			}
		});

		// initialize the store button.
		m_storeButton = (ButtonView) layout.findViewById(R.id.storeInventoryButton);
		m_storeButton.setOnClickListener(new OnClickListener() {

			/**
			 * Open the store. If there are unsaved changes, clear the inventory items and re-initialize the storage and selected items.
			 */
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT)) {
					m_gameFrameView.ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Inventory");

					// An enabled save button is the only marker of unsaved changes. Opening the
					// store throws those changes away and rebuilds the equipment and both storages
					// from m_inventoryItemsList.
					if (m_saveButton.isEnabled() == true) {
						// clear the selected item.
						clearSelectedItem(true);

						// clear the bitmap of the equipment slots.
						Collection<InventoryItem> equippedItems = m_equippedInventoryItems.values();
						// Each item's bitmap is released before the collections are emptied,
						// because after clear() these items can no longer be reached.
						for (InventoryItem item : equippedItems)
							item.SetBitmap(null, -1);

						// clear the bitmap of the offline_storage items.
						for (InventoryItem item : m_offlineStorageInventoryItems)
							item.SetBitmap(null, -1);

						// clear the bitmap of the online_storage items.
						for (InventoryItem item : m_onlineStorageInventoryItems)
							item.SetBitmap(null, -1);

						m_equippedInventoryItems.clear();
						m_offlineStorageInventoryItems.clear();
						m_onlineStorageInventoryItems.clear();

						// re-initialize the online storage free slots.
						m_numOfFreeOnlineStorageCells = (m_offlineStorageWidth) * m_onlineStorageHeight;

						// re-initialize the offline storage free slots.
						m_numOfFreeOfflineStorageCells = (m_offlineStorageWidth) * m_onlineStorageHeight;

						// re-initialize the offline storage free slots.
						int length = m_freeOfflineStorageCells.length;
						for (int i = 0; i < length; i++)
							m_freeOfflineStorageCells[i] = true;

						// re-initialize the online storage free slots.
						length = m_freeOnlineStorageCells.length;
						for (int i = 0; i < length; i++)
							m_freeOnlineStorageCells[i] = true;

						// re-initialize the equipment and the storage.
						for (InventoryItem inventoryItem : m_inventoryItemsList) {
							addInventoryItemToVisibleList(inventoryItem);

							// check if the item is in the offline or online storage.
							ItemSlot itemSlot = inventoryItem.GetItemSlot();
							int itemSlotEnum = itemSlot.getItemSlot();
							if (itemSlotEnum == ItemSlot.ItemSlotEnum.STORAGE || itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
								// update the free_storage_cell array and the number of free cells.
								boolean isOnline = (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE);
								updateFreeStorageCells(isOnline, itemSlot.getSlotX(), itemSlot.getSlotY(), inventoryItem.GetItemWidth(), inventoryItem.GetItemHeight(),
										false);
							}
						}

						// re-initialize the flag.
						m_needToReload = false;
						m_saveButton.setEnabled(false);
					}
				}
			}
		});

		// initialize the info button.
		m_infoButton = (ButtonView) layout.findViewById(R.id.infoButton);
		m_infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ITEM_INFO)) {
					// With no selection, the click logs an error, hides the selected item layout
					// and shows a toast. The sell, drop and use buttons do the same.
					if (m_selectedInventoryItem != null) {
						GetItemInfoRequest getItemInfoRequest = GetItemInfoRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
								.setItemId(m_selectedInventoryItem.GetUserItem().getItemId()).build();

						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ITEM_INFO_REQUEST, getItemInfoRequest)) {
							// create close button.
							ButtonView closeButton = new ButtonView(m_context, R.drawable.close_btn);
							closeButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									m_gameFrameView.CloseCurrentPanel();
								}
							});

							// create sell button.
							ButtonView sellButton = new ButtonView(m_context, R.drawable.dialog_sell_btn);
							sellButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Forwarding through performClick means the dialog buttons
									// pass the same tutorial gate and checks as the panel buttons.
									m_sellButton.performClick();
								}
							});

							// create drop button.
							ButtonView dropButton = new ButtonView(m_context, R.drawable.dialog_drop_btn);
							dropButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									m_dropButton.performClick();
								}
							});

							// create use button and button array.
							ButtonView[] buttons;
							// The use button is added only for SPELL items.
							if (m_selectedInventoryItem.GetUserItem().getItemType().getItemType() == ItemType.ItemTypeEnum.SPELL) {
								ButtonView useButton = new ButtonView(m_context, R.drawable.dialog_use_btn);
								useButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										m_useButton.performClick();
									}
								});
								buttons = new ButtonView[] { sellButton, dropButton, closeButton, useButton };
							} else {
								buttons = new ButtonView[] { sellButton, dropButton, closeButton };
							}

							// clear the selected item, but keep the selected inventory item (it is still used by the item info).
							clearSelectedItem(false);

							m_gameFrameView.OpenItemInfoDialog("", buttons, "Inventory", new ItemInfoDialogView.OnCloseListener() {

								@Override
								public void OnClose() {
									// when we return to the inventory, clear the selected item.
									clearSelectedItem(true);
								}
							});
						} else {
							m_gameFrameView.ShowDialog(6);
						}
					} else {
						FlurryUtil.OnError("Error.", "pressed on info button, but selectedInventoryItem is null.", "Inventory");
						// clear the selected item layout.
						hideSelectedItemLayout();
						TQToast.Show(m_resources.getString(R.string.no_selected_item_error), R.raw.error);
					}
				}
			}
		});

		// initialize the sell button.
		m_sellButton = (ButtonView) layout.findViewById(R.id.sellButton);
		m_sellButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_SELL_ITEM)) {
					if (m_selectedInventoryItem != null) {
						// Items in online storage cannot be sold. The drop and use buttons refuse
						// them the same way.
						if (m_selectedInventoryItem.GetItemSlot().getItemSlot() == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
							TQToast.Show(m_resources.getString(R.string.sell_item_from_online), R.raw.error);
						} else {
							UserItem selectedUserItem = m_selectedInventoryItem.GetUserItem();
							if (selectedUserItem.hasSpellInfo()) {
								SpellInfo spellInfo = selectedUserItem.getSpellInfo();
								// A dead player may not sell a resuscitation spell. While the item
								// info dialog is open the selection is kept for it; otherwise the
								// selection is cleared.
								if (Player.GetInstance().GetHp() <= 0 && spellInfo.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION) {
									TQToast.Show(m_resources.getString(R.string.cant_sell_when_dead), R.raw.error);

									ItemInfoDialogView itemInfoDialogView = m_gameFrameView.GetItemInfoDialogView();
									if (itemInfoDialogView != null && itemInfoDialogView.isShown())
										return;

									clearSelectedItem();
									return;
								}
							}

							// check if home needs to be changed.
							int triangleDistance = Player.GetInstance().GetGeoPoint().distanceTo(Player.GetInstance().GetHomeGeoPoint());
							if (triangleDistance > Player.GetInstance().GetHomeRange()) {
								showChangeHomeDialog(triangleDistance, m_resources.getString(R.string.to_sell_items));
							} else {
								long userItemId = selectedUserItem.getUserItemId();
								SellItemRequest sellItemRequest = SellItemRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
										.setUserId((int) Player.GetInstance().GetId()).setUserItemId(userItemId).build();

								if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SELL_ITEM_REQUEST, sellItemRequest)) {
									if (TutorialManager.GetInstance().IsRunning() == false) {
										Map<String, String> parameters = FlurryUtil.GetClearedMap();
										String itemName = null;
										if (m_selectedInventoryItem != null)
											itemName = m_selectedInventoryItem.GetItemName();

										if (itemName != null) {
											String key = "Item name";
											String value = m_selectedInventoryItem.GetItemName();
											parameters.put(key, value);
											FlurryUtil.LogEvent("Sell item.", parameters);
										} else {
											String m_selectedInventoryItemIsNull = "m_selectedInventoryItem = null sellItem";
											FlurryUtil.OnError("Move item in inventory.", m_selectedInventoryItemIsNull, "Inventory");
										}
									}

									// remove the user item.
									RemoveUserItem(userItemId);

									// clear the selected item.
									clearSelectedItem();

									// close the dialog.
									m_gameFrameView.CloseItemInfoDialog();

									// open progress dialog.
									m_progressAnimation.Init(2000, m_resources.getString(R.string.selling_item), R.raw.gold);
									// Touch stays disabled while the 2000 ms selling animation
									// runs.
									m_gameFrameView.SetTouchEnabled(false);
								} else {
									m_gameFrameView.ShowDialog(6);
								}
							}
						}
					} else {
						FlurryUtil.OnError("Error.", "pressed on sell button, but selectedInventoryItem is null.", "Inventory");
						// clear the selected item layout.
						hideSelectedItemLayout();
						TQToast.Show(m_resources.getString(R.string.no_selected_item_error), R.raw.error);
					}
				}
			}
		});

		// initialize the drop button.
		m_dropButton = (ButtonView) layout.findViewById(R.id.dropButton);
		m_dropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_DROP_ITEM)) {
					if (m_selectedInventoryItem != null) {
						if (m_selectedInventoryItem.GetItemSlot().getItemSlot() == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
							TQToast.Show(m_resources.getString(R.string.drop_item_from_online), R.raw.error);
						} else {
							// These values are taken before RemoveUserItem. itemType, itemSlot and
							// spellInfo are still needed afterwards to choose the drop sound.
							final UserItem userItem = m_selectedInventoryItem.GetUserItem();
							final long userItemId = userItem.getUserItemId();
							final int itemType = userItem.getItemType().getItemType();
							final int itemSlot = m_selectedInventoryItem.GetAllowedItemSlotEnum();
							SpellInfo spellInfo = null;
							if (userItem.hasSpellInfo()) {
								spellInfo = userItem.getSpellInfo();

								if (Player.GetInstance().GetHp() <= 0 && spellInfo.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION) {
									TQToast.Show(m_resources.getString(R.string.cant_drop_when_dead), R.raw.error);

									ItemInfoDialogView itemInfoDialogView = m_gameFrameView.GetItemInfoDialogView();
									if (itemInfoDialogView != null && itemInfoDialogView.isShown())
										return;

									clearSelectedItem();
									return;
								}
							}

							// get a random geo point near the elf's location.
							GeoPoint droppedItemPoint = (GeoPoint) Player.GetInstance().GetGeoPoint().clone();
							// A random bearing with a fixed offset places each dropped item in a
							// different direction from the player.
							double bearingDegree = LocationCalc.GetRandomBearingDegree();
							double distanceInMeters = 0.040;
							LocationCalc.SetNewGeoPoint(droppedItemPoint, distanceInMeters, bearingDegree);

							final DropItemRequest dropItemRequest = DropItemRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
									.setUserId((int) Player.GetInstance().GetId()).setLatitude(droppedItemPoint.GetLatitude()).setLongitude(droppedItemPoint.GetLongitude())
									.setUserItemId(userItemId).build();

							if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.DROP_ITEM_REQUEST, dropItemRequest)) {
								if (TutorialManager.GetInstance().IsRunning() == false) {
									Map<String, String> parameters = FlurryUtil.GetClearedMap();
									String itemName = null;
									if (m_selectedInventoryItem != null)
										itemName = m_selectedInventoryItem.GetItemName();

									if (itemName != null) {
										String key = "Item name";
										String value = m_selectedInventoryItem.GetItemName();
										parameters.put(key, value);
										FlurryUtil.LogEvent("Drop item.", parameters);
									} else {
										String m_selectedInventoryItemIsNull = "m_selectedInventoryItem = null dropItem";
										FlurryUtil.OnError("Drop item.", m_selectedInventoryItemIsNull, "Inventory");
									}
								}

								// remove the user item.
								RemoveUserItem(userItemId);

								// clear the selected item.
								clearSelectedItem();

								// close the dialog.
								m_gameFrameView.CloseItemInfoDialog();

								// open progress dialog.
								int itemSoundId = MediaManager.GetInstance().GetItemSound(itemType, itemSlot, spellInfo);
								m_progressAnimation.Init(2000, m_resources.getString(R.string.dropping_item), itemSoundId);
								m_gameFrameView.SetTouchEnabled(false);
							} else {
								m_gameFrameView.ShowDialog(6);
							}
						}
					} else {
						FlurryUtil.OnError("Error.", "pressed on drop button, but selectedInventoryItem is null.", "Inventory");
						// clear the selected item layout.
						hideSelectedItemLayout();
						TQToast.Show(m_resources.getString(R.string.no_selected_item_error), R.raw.error);
					}
				}
			}
		});

		// initialize the use button.
		m_useButton = (ButtonView) layout.findViewById(R.id.useButton);
		m_useButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_USE_ITEM)) {
					if (m_selectedInventoryItem != null) {
						UserItem selectedUserItem = m_selectedInventoryItem.GetUserItem();
						if (selectedUserItem.hasSpellInfo()) {
							if (m_selectedInventoryItem.GetItemSlot().getItemSlot() == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
								TQToast.Show(m_resources.getString(R.string.use_spell_from_online), R.raw.error);
							} else if (checkUserItemRestrictions(selectedUserItem)) {
								// Without user info the spell is not used and a dialog is shown
								// instead.
								if (m_gameFrameView.IsGotUserInfo() == false) {
									// the problem is probably a connection problem.
									m_gameFrameView.ShowDialog(6);
								} else {
									Player player = Player.GetInstance();
									SpellInfo spellInfo = selectedUserItem.getSpellInfo();
									int spellType = spellInfo.getSpellType().getType();

									// check if we are currently dead and trying to use the resuscitation spell (Resuscitation is used only by a dead player).
									if (spellType == SpellType.SpellTypeEnum.RESUSCITATION) {
										// Resuscitation is refused while the player still has HP.
										if (player.GetHp() > 0) {
											TQToast.Show(m_resources.getString(R.string.resuscitation_not_needed), R.raw.error);
											return;
										}

										// check the resurrected spell range.
										if (selectedUserItem.hasRange() && !player.IsTeleported()) {
											GeoPoint elfGeoPoint = player.GetGeoPoint();
											GeoPoint deadElfGeoPoint = player.GetRealLocation();

											// If either location is missing, the click does
											// nothing and shows no message.
											if (elfGeoPoint == null || deadElfGeoPoint == null)
												return;

											int triangleDistance = elfGeoPoint.distanceTo(deadElfGeoPoint);
											// check if elf dead range is above item range (the spell works only in the specified range)
											if (triangleDistance >= selectedUserItem.getRange()) {
												Inventory.this.ShowFarFromDeadElfDialog(selectedUserItem.getRange(), triangleDistance);
												return;
											}
										}

										// We check client side whether OpValue ("wait time") passed and if not, refuse the
										// resurrection.
										int waitingTimeInSeconds = spellInfo.getOpValue();
										if (waitingTimeInSeconds > 0) {
											long timeOfDeath = player.GetTimeOfDeath();

											long currentTime = System.currentTimeMillis();
											long elapsedTimeFromDeathInMs = (currentTime - timeOfDeath);

											// check if we are dead for too little time, in that case, show toast and return.
											if (elapsedTimeFromDeathInMs <= waitingTimeInSeconds * 1000) {
												// construct the time string and show toast for updating in a designated time.
												m_toastLastUpdateTime = System.currentTimeMillis();
												m_toastLastStrUpdateTime = m_toastLastUpdateTime;
												m_baseText = m_resources.getString(R.string.you_need_to_wait);
												m_baseText2 = m_resources.getString(R.string.to_use_this_spell);

												elapsedTimeFromDeathInMs /= 1000;
												elapsedTimeFromDeathInMs = Math.max(1, waitingTimeInSeconds - elapsedTimeFromDeathInMs);
												m_toastTimer = 1000 * elapsedTimeFromDeathInMs;

												String timeString = Formatter.ConvertElapsedTimeWithMoreToString(elapsedTimeFromDeathInMs);
												m_stringBuilder.delete(0, m_stringBuilder.length());
												m_stringBuilder.append(m_baseText).append(timeString).append(m_baseText2);
												TQToast.Show(m_stringBuilder, R.raw.error);

												// The timestamps are taken again after Show, so the
												// countdown is measured from when the toast
												// appeared.
												m_toastLastUpdateTime = System.currentTimeMillis();
												m_toastLastStrUpdateTime = m_toastLastUpdateTime;
												return;
											}
										}
									}

									// The order of checks decides which message is shown. First a
									// dead player trying a non-resuscitation spell, then healing
									// at exactly full HP, then energy refill at exactly full EP,
									// then the level cap, then the EP cost.
									if (spellType != SpellType.SpellTypeEnum.RESUSCITATION && player.GetHp() <= 0) {
										TQToast.Show(m_resources.getString(R.string.use_spell_when_dead), R.raw.error);
									} else if (spellType == SpellType.SpellTypeEnum.HEALING && player.GetHp() == player.GetMaxHp()) {
										TQToast.Show(m_resources.getString(R.string.healing_spell_not_needed), R.raw.error);
									} else if (spellType == SpellType.SpellTypeEnum.ENERGY_REFILL && player.GetEp() == player.GetMaxEp()) {
										TQToast.Show(m_resources.getString(R.string.energy_spell_not_needed), R.raw.error);
									} else {

										if (spellInfo.hasMaximumLevel()) {
											int maximumLevel = spellInfo.getMaximumLevel();
											// Only a level above the maximum is refused. A level
											// equal to it may use the spell.
											if (player.GetLevel() > maximumLevel) {
												m_stringBuilder.delete(0, m_stringBuilder.length());
												m_stringBuilder.append(m_resources.getString(R.string.maximum_level_spell)).append(maximumLevel);

												TQToast.Show(m_stringBuilder, R.raw.error);
												return;
											}
										}

										if (spellInfo.hasEnergyCost()) {
											int energyCost = spellInfo.getEnergyCost();
											// In this handler EP is deducted locally only on the
											// invisibility path, inside OnFinish.
											if (player.GetEp() < energyCost) {
												// not enough EP, show toast.
												TQToast.Show(m_resources.getString(R.string.not_enough_ep_for_spell), R.raw.error);
												return;
											}
										}

										// A teleportation spell sends no request and is not
										// removed here. The item is handed to the teleport panel
										// instead.
										if (spellType == SpellType.SpellTypeEnum.TELEPORTATION) {
											// Open the TeleportPanel.
											m_gameFrameView.CloseItemInfoDialog();
											m_gameFrameView.OpenTeleportPanel(selectedUserItem);

										} else {
											// Get our current location,
											GeoPoint geoPoint = player.GetGeoPoint();

											// Prepare the 'use spell item' message.
											UseSpellRequest useSpellRequest = UseSpellRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
													.setUserItemId(selectedUserItem.getUserItemId()).setSpellType(spellType).setTargetLatitude(geoPoint.GetLatitude())
													.setTargetLongitude(geoPoint.GetLongitude()).build();

											// Send the message.
											if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.USE_SPELL_REQUEST, useSpellRequest)) {
												if (TutorialManager.GetInstance().IsRunning() == false) {
													Map<String, String> parameters = FlurryUtil.GetClearedMap();
													String itemName = null;
													if (m_selectedInventoryItem != null)
														itemName = m_selectedInventoryItem.GetItemName();

													if (itemName != null) {
														String key = "Item name";
														String value = m_selectedInventoryItem.GetItemName();
														parameters.put(key, value);
														FlurryUtil.LogEvent("Use item.", parameters);
													} else {
														String m_selectedInventoryItemIsNull = "m_selectedInventoryItem = null useItem";
														FlurryUtil.OnError("Use item.", m_selectedInventoryItemIsNull, "Inventory");
													}
												}

												// If the message was successfully sent, the spell was used,
												// So remove it from the item list and from the panel.
												RemoveUserItem(selectedUserItem.getUserItemId());

												// Open progress dialog.
												m_progressAnimation.Init(1000, m_resources.getString(R.string.using_spell), R.raw.use_spell);
												m_gameFrameView.SetTouchEnabled(false);

												// Clear the selected item.
												clearSelectedItem();

												// If the spell is invisibility, make the player invisible and start the cloaking timer.
												if (spellType == SpellType.SpellTypeEnum.INVISIBILITY) {
													// Minutes for this spell. Example: an OpValue of 5
													// gives 300 seconds of invisibility and cloaking
													// timer.
													final int timerMinutes = spellInfo.getOpValue();

													final int timerSeconds = 60 * timerMinutes;
													final int epCost = spellInfo.getEnergyCost();
													// The time of use is captured now and passed to
													// AddEp, so the EP deduction is stamped with the
													// moment of use and not with the end of the
													// animation.
													final long timeStamp = System.currentTimeMillis();
													player.SetInvisible(timerSeconds);

													m_gameFrameView.SetCloakingTimer(timerSeconds);

													// For invisibility, this finish listener closes all
													// panels and turns touch back on after the sound
													// plays.
													m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener() {

														@Override
														public void OnFinish() {
															// play the invisibility sound.
															GameActivity.m_gameView.PlayGameViewSound(R.raw.invisibility, false, null, true);

															// Close all popup panels.
															m_gameFrameView.CloseAllPanels();
															m_gameFrameView.SetTouchEnabled(true);

															// decrement the player's EP according to the spell's EP cost
															// (create the animated 'EP decrement' entity).
															Player player = Player.GetInstance();
															if (epCost > 0) {
																// decrement our EP.
																player.AddEp(-epCost, timeStamp);

																// add the animation to the game.
																GameActivity.m_gameView.AddGameObject(true, GameActivity.m_gameView.MakeEPDecrementPopUp(player.GetGeoPoint(),
																		epCost, player.GetScaledHeight()));
															}
														}
													});
												}

												// Close item info dialog.
												m_gameFrameView.CloseItemInfoDialog();
											} else {
												m_gameFrameView.ShowDialog(6);
											}
										}
									}
								}
							}
						}
					} else {
						FlurryUtil.OnError("Error.", "pressed on use button, but selectedInventoryItem is null.", "Inventory");
						// clear the selected item layout.
						hideSelectedItemLayout();
						TQToast.Show(m_resources.getString(R.string.no_selected_item_error), R.raw.error);
					}
				}
			}
		});

		// initialize the expand button.
		m_expandButton = (ButtonView) this.findViewById(R.id.expandButton);
		m_expandButton.SetRecycleOldButton(false);
		m_expandButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				// During a tutorial the expand button never animates. It only reports an expand or
				// collapse event, chosen by the current state.
				if (tutorialManager.IsRunning() == false) {
					// check which storageView is visible, and animate between different heights accordingly.
					if (m_offlineStorageView.isShown()) {
						// The animation and m_topPadding are built once, on the first expand
						// click, when the views have been laid out and their heights are real.
						// Later clicks only retarget the same animation. Whichever storage view is
						// visible on that first click decides m_topPadding for good: the offline
						// branch adds the storage layout's top and bottom padding and the online
						// branch does not.
						if (m_expandAnimation == null) {
							ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) m_selectedItemLayout.getLayoutParams();
							View storageButtonLayout = Inventory.this.findViewById(R.id.storageButtonLayout);
							LinearLayout storageLayoutForPadding = (LinearLayout) Inventory.this.findViewById(R.id.storageLayout);
							m_topPadding = m_selectedItemLayout.getHeight() + marginLayoutParams.bottomMargin + marginLayoutParams.topMargin
									+ storageButtonLayout.getHeight() + storageLayoutForPadding.getPaddingTop() + storageLayoutForPadding.getPaddingBottom();
							m_expandAnimation = new ExpandAnimation(m_scrollView, m_scrollView.getHeight(), Math.min(Inventory.this.getHeight() - m_topPadding,
									m_offlineStorageMeasuredHeight));
							m_expandAnimation.setDuration(300);
						} else {
							m_expandAnimation.SetTarget(Math.min(Inventory.this.getHeight() - m_topPadding, m_offlineStorageMeasuredHeight));
						}
					} else {
						if (m_expandAnimation == null) {
							ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) m_selectedItemLayout.getLayoutParams();
							View storageButtonLayout = Inventory.this.findViewById(R.id.storageButtonLayout);
							m_topPadding = m_selectedItemLayout.getHeight() + marginLayoutParams.bottomMargin + marginLayoutParams.topMargin + storageButtonLayout.getHeight();
							m_expandAnimation = new ExpandAnimation(m_scrollView, m_scrollView.getHeight(), Math
									.min(Inventory.this.getHeight() - m_topPadding, m_onlineStorageMeasuredHeight));
							m_expandAnimation.setDuration(300);
						} else {
							m_expandAnimation.SetTarget(Math.min(Inventory.this.getHeight() - m_topPadding, m_onlineStorageMeasuredHeight));
						}
					}

					// start the animation.
					storageLayout.startAnimation(m_expandAnimation);

					// update the viewExpanded flag.
					m_storageViewExpanded = !m_storageViewExpanded;

					// update the icon.
					if (m_storageViewExpanded) {
						m_expandButton.SetButtonBitmap(m_contractBitmap);

						if (TutorialManager.GetInstance().IsRunning() == false) {
							FlurryUtil.LogEvent("Expand backpack/storage.");
						}
					} else {
						m_expandButton.SetButtonBitmap(m_expandBitmap);

						if (TutorialManager.GetInstance().IsRunning() == false) {
							FlurryUtil.LogEvent("Contract backpack/storage.");
						}
					}

				} else {
					// during a tutorial, only report the event.
					if (m_storageViewExpanded) {
						tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_COLLAPSE_STORAGE);
					} else {
						tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_EXPAND_STORAGE);
					}

				}
			}
		});

		// initialize the help button.
		m_helpButton = (ButtonView) this.findViewById(R.id.questionButton);
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpDialog.ShowHelpDialog(4);
			}
		});

		// init the free_equipped_item_slots.
		m_freeEquippedItemSlots = new SparseBooleanArray(15);

		// init the inventory equipment visibleItems.
		m_inventoryItemsList = new ArrayList<InventoryItem>();

		// create the slots onClickListener
		InventorySlotOnClickListener inventorySlotOnClickListener = new InventorySlotOnClickListener();

		// initialize the slots imageViews
		m_inventorySlotsMap = new HashMap<Integer, ImageView>();

		// Every slot view shares one listener and is keyed by its ItemSlotEnum value, including
		// EMPTY_SPOT.
		ImageView slotView = (ImageView) layout.findViewById(R.id.emptySpotView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.EMPTY_SPOT, slotView);

		slotView = (ImageView) layout.findViewById(R.id.headView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.HEAD, slotView);

		slotView = (ImageView) layout.findViewById(R.id.capeView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.CAPE, slotView);

		slotView = (ImageView) layout.findViewById(R.id.neckView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.NECK, slotView);

		slotView = (ImageView) layout.findViewById(R.id.leftHandView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.LEFT_HAND, slotView);

		slotView = (ImageView) layout.findViewById(R.id.rightHandView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.RIGHT_HAND, slotView);

		slotView = (ImageView) layout.findViewById(R.id.leftWristView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.LEFT_WRIST, slotView);

		slotView = (ImageView) layout.findViewById(R.id.rightWristView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.RIGHT_WRIST, slotView);

		slotView = (ImageView) layout.findViewById(R.id.leftRingView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.LEFT_RING, slotView);

		slotView = (ImageView) layout.findViewById(R.id.rightRingView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.RIGHT_RING, slotView);

		slotView = (ImageView) layout.findViewById(R.id.armsView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.ARMS, slotView);

		slotView = (ImageView) layout.findViewById(R.id.chestView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.CHEST, slotView);

		slotView = (ImageView) layout.findViewById(R.id.legsView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.LEGS, slotView);

		slotView = (ImageView) layout.findViewById(R.id.feetView);
		slotView.setOnClickListener(inventorySlotOnClickListener);
		m_inventorySlotsMap.put(ItemSlot.ItemSlotEnum.FEET, slotView);

		// initialize the selected item text view.
		m_selectedItemTextView = (TQTextView) layout.findViewById(R.id.selectedSlotName);
		m_selectedItemTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		// Tapping the selected item's name goes through the same slot listener.
		m_selectedItemTextView.setOnClickListener(inventorySlotOnClickListener);

		// initialize the hashmap for the equipped visibleItems.
		m_equippedInventoryItems = new HashMap<Integer, InventoryItem>();

		// initialize the list for the offline_storage visibleItems.
		m_offlineStorageInventoryItems = new ArrayList<InventoryItem>();

		// initialize the list for the online_storage visibleItems.
		m_onlineStorageInventoryItems = new ArrayList<InventoryItem>();

		// hide the inventory.
		this.setVisibility(Inventory.GONE);
	}
}
