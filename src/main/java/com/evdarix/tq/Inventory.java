/*
 * Runs the player's inventory screen: the equipped slots, an offline storage grid (shown as the
 * backpack) and an online storage grid, plus the sell, drop, use, info, save and store actions.
 * Server data arrives through InitInventory, AddUserItem and RemoveUserItem into
 * m_inventoryItemsList, which holds the saved state. addInventoryItemToVisibleList files clones of
 * those items into the equipped map and the two storage lists, and taps on slot views
 * (InventorySlotOnClickListener) and grid cells (StorageGestureListener) edit only these clones,
 * while boolean free-cell arrays track which grid cells are taken. Save sends every position in an
 * UpdateStorageRequest, and UpdateStorageResponse copies the edited clones back into the saved
 * list; discarding edits rebuilds the clones from the saved list. Sell, drop and use send a
 * request, remove the item locally at once and start a ProgressAnimation that the matching
 * response handler finishes.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.protocol.UserItem;

import java.util.ArrayList;
import java.util.HashMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.ItemInfoDialogView;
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
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;
import java.util.Collection;
import java.util.Map;
import org.osmdroid.util.GeoPoint;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.protocol.DropItemResponse;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.UseSpellResponse;
import java.util.Vector;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.ItemType.ItemTypeEnum;
import java.util.Iterator;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import com.evdarix.tq.utils.Recycler;
import android.content.DialogInterface;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SetItemSlot;
import com.evdarix.tq.protocol.UpdateHomeLocationRequest;
import com.evdarix.tq.protocol.UpdateStorageRequest;
import com.evdarix.tq.utils.ResourceIds;
import com.evdarix.tq.consts.StringTable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A RelativeLayout that holds both the inventory views and the inventory state: equipped items, a
 * cached item list, and the offline and online storage grids. As an Android view, it should only
 * be touched on the UI thread.
 *
 * Inventory Layout
 *
 * Inventory panel. It holds the full item list plus three derived lists (equipped, offline
 * storage, online storage) that are rebuilt from it, and it draws a progress animation over its
 * children.
 *
 * This class manages the player inventory and handles the equipping and
 * unequipping of items.
 *
 * Inventory view whose items live in one of three places: online storage, offline storage or an
 * equipped slot. A stored item covers a grid block of its width by height cells.
 *
 * Equipment and storage screen. A tap on an equipment slot either selects the item in it or moves
 * the selected item there. Equipped items are keyed by ItemSlotEnum value, and a two-handed item
 * is keyed under BOTH_HANDS while showing in both hand views.
 */
public class Inventory extends RelativeLayout {
    
    private static final String TAG = "Inventory";
    
    private static final int SELECTED_ITEM_SLOT = -1;
    /**
     * Package-private, so other classes in com.evdarix.tq can read it without an Inventory
     * instance.
     */
    static final int DEFAULT_ATTACK_RANGE = 250;
    
    /**
     * Assigned whenever an item lands in RIGHT_HAND or BOTH_HANDS through AddUserItem or a
     * successful save, and cleared by InitInventory, by RemoveUserItem for those slots and at the
     * start of a successful save. Its range feeds Player.SetAttackRange; while it is null the
     * range falls back to 250, the same value as DEFAULT_ATTACK_RANGE.
     */
    private UserItem m_currWeaponUserItem; // Currently equipped weapon
    // A map of equipped items.
    /**
     * Keyed by the equipped slot enum the item occupies.
     *
     * Holds at most one item per key. A two-handed item occupies BOTH_HANDS, never RIGHT_HAND or
     * LEFT_HAND.
     *
     * Keyed by slot value. A two-handed item is held only under BOTH_HANDS.
     */
    private HashMap<Integer, InventoryItem> m_equippedInventoryItems; // Contains equipped inventory items
    /**
     * The saved state: one InventoryItem per UserItem, as last received from the server or last
     * confirmed by a successful save. Edits never touch these objects.
     * addInventoryItemToVisibleList puts clones of them into the display collections, and
     * UpdateStorageResponse replaces this list with clones of the edited ones.
     */
    private ArrayList<InventoryItem> m_inventoryItemsList; // A cached list of inventory items
    /**
     * Display list for the online grid, holding clones whose ItemSlot is ONLINE_STORAGE.
     * StorageView.onDraw and the online StorageGestureListener read it, and moving anything into,
     * out of or within it sets m_onlineStorageChanged.
     */
    private ArrayList<InventoryItem> m_onlineStorageInventoryItems; // Online storage items
    /**
     * Display list for the offline grid, holding clones whose ItemSlot is STORAGE. It is the only
     * grid CanAddItem searches when no equipped slot is free.
     */
    private ArrayList<InventoryItem> m_offlineStorageInventoryItems; // Offline storage items
    // A map for finding an inventory slot by item slot id.
    /**
     * Keyed by slot enum. A two-handed item uses both the RIGHT_HAND and LEFT_HAND entries.
     *
     * Slot views keyed by ItemSlotEnum value. BOTH_HANDS has no view of its own; it draws into the
     * RIGHT_HAND and LEFT_HAND views.
     */
    private HashMap<Integer, ImageView> m_inventorySlotsMap;
    
    /**
     * Copied from Player in InitInventory so checkUserItemRestrictions can compare an item's
     * gender and race against fixed values; until the first InitInventory they hold Java's default
     * 0.
     */
    private int m_gender;
    private int m_race;
    /**
     * Set by InitInventory and cleared by SetInitRequired. While false, AddUserItem leaves the
     * free-cell arrays alone, and showing the panel only raises the frame's progress bar instead
     * of loading items.
     */
    private boolean m_isInit;
    /**
     * The explicit false matches Java's default for boolean fields, so it behaves the same as the
     * other flags here.
     *
     * True between a successfully sent storage update and its response.
     */
    private boolean m_waitingForUpdateStorageResponse = false;

    // For resources strings.
    private Context m_context;
    private GameFrameView m_gameFrameView;
    private ConnectionManager m_connectionManager;
    private Resources m_resources;
    private ResourceManager m_resourceManager;
    
    /**
     * Height above the storage scroll view: the selected-item bar with its margins plus the
     * storage button row. It is measured on the first expand tap, and the expanded scroll view
     * height is the panel height minus this value, capped at the visible grid's measured height.
     */
    private int m_topPadding;
    // Inventory layout.
    private View m_selectedItemLayout;
    // For editing inventory.
    private InventoryItem m_selectedInventoryItem;
    /**
     * Outline of the selected item in the offline grid, set by StorageGestureListener to the
     * item's rect shrunk by 1 pixel per side and drawn by StorageView while not empty. The same
     * Rect object is shared by reference with the offline StorageView and its listener, so it is
     * always reset with setEmpty and never replaced.
     */
    private Rect m_offlineSelectedRect;
    private Rect m_onlineSelectedRect;
    
    /**
     * Icons swapped onto the expand button to show whether the next tap expands or contracts the
     * grid; loaded in loadBitmaps and recycled in recycleBitmaps, so they are only valid while the
     * panel is shown.
     */
    private Bitmap m_expandBitmap;
    private Bitmap m_contractBitmap;
    
    /**
     * Created in onLayout, so it stays null until the first layout pass, and every use checks for
     * null first. It is drawn over the children in dispatchDraw and advanced from Update.
     */
    private ProgressAnimation m_progressAnimation;
    private TQTextView m_selectedItemTextView;
    /**
     * True when the display collections may be stale against m_inventoryItemsList; showing the
     * panel then rebuilds them through reloadInvetoryItems instead of only reloading their
     * bitmaps.
     */
    private boolean m_needToReload;
    /**
     * These four arrays give the look of each equipped slot to other views, indexed by slot value
     * minus 2 so slot values 2 to 15 fill the 14 entries. They stay null until initVisibleItemIds
     * runs; -1 means no item, and the right hand uses 0 for the default item.
     */
    private int[] m_itemsHslModifiers;
    private long[] m_itemsColorOverlays;
    private int[] m_visibleItemsIds;
    private int[] m_visibleItemsImageIds;

    /**
     * Per-slot occupancy keyed by ItemSlotEnum value, false meaning taken. It is read with
     * get(slot, true), so a slot never written counts as free. AddUserItem marks slots taken,
     * RemoveUserItem frees them, and a successful save rebuilds it from the equipped map.
     */
    private SparseBooleanArray m_freeEquippedItemSlots; // Empty equipped items slots
    
    /**
     * Whether the storage scroll view is at its expanded height; toggled by the expand button and
     * read by the two storage switch buttons and InitStoragesSize to resize the scroll view for
     * the grid that becomes visible.
     */
    private boolean m_storageViewExpanded;
    /**
     * Shared scratch buffer for toast and dialog text. Every user clears it with delete(0, length)
     * before appending, so a message built here must be shown before anything else builds another.
     */
    private StringBuilder m_stringBuilder;
    
    private ScrollView m_scrollView;
    
    // Offline & Online storage
    private StorageView m_offlineStorageView;
    /**
     * Offline occupancy in row-major order: the cell at column x, row y is index x + y *
     * m_offlineStorageWidth, true meaning free. The counter next to it must equal the number of
     * true entries, because CanAddItem uses it as a quick reject.
     */
    private boolean[] m_freeOfflineStorageCells; // Storage model, holds the free cells
    private int m_numOfFreeOfflineStorageCells; // Total number of free cells in storage

    private StorageView m_onlineStorageView;
    /**
     * Same layout and rule as the offline array, indexed with m_onlineStorageWidth.
     */
    private boolean[] m_freeOnlineStorageCells;
    private int m_numOfFreeOnlineStorageCells;
    
    /**
     * Drawn once per grid cell. Its pixel size becomes m_cellWidth and m_cellHeight, which convert
     * between grid cells and view pixels in every rect, hit test and measurement of the class.
     */
    private Bitmap m_cellBitmap;
    private int m_cellWidth;
    private int m_cellHeight;
    
    // Backpack rects.
    private int m_offlineStorageWidth;
    private int m_offlineStorageHeight;
    /**
     * Pixel height StorageView.onMeasure reports for the whole offline grid; it caps the expanded
     * scroll view height and decides whether the expand button is shown.
     */
    private int m_offlineStorageMeasuredHeight;
    
    // Storage rects.
    private int m_onlineStorageWidth;
    private int m_onlineStorageHeight;
    private int m_onlineStorageMeasuredHeight;
    
    /**
     * With 40-pixel cells and a 4-pixel margin, column n starts at 44 * n pixels, and a tap is
     * turned into a cell by dividing by the same 44.
     */
    private int m_storageCellMargin; // Free cell right and bottom margin
    /**
     * Collapsed scroll view height taken from the inflated layout params. InitInventory compares
     * it with the offline grid's measured height to hide the expand button when expanding would
     * change almost nothing.
     */
    private int m_storageScrollViewHeight;
    
    private ButtonView m_offlineStorageButton;
    private ButtonView m_onlineStorageButton;
    /**
     * Its enabled state doubles as the unsaved-changes flag: every completed move enables it, a
     * successful save disables it, and AddUserItem, the store button and hiding the panel read it
     * to decide whether edits must be thrown away.
     */
    private ButtonView m_saveButton;
    private ButtonView m_storeButton;
    private ButtonView m_infoButton;
    private ButtonView m_sellButton;
    private ButtonView m_dropButton;
    private ButtonView m_useButton;
    private ButtonView m_expandButton;
    private ButtonView m_helpButton;
    
    /**
     * Text placed before and after the remaining time in the resurrection wait toast; Update
     * rebuilds the toast from these two strings and the remaining seconds.
     */
    private String m_baseText;
    private String m_baseText2;
    
    /**
     * Controls both the home-range check and whether online storage items are included in the
     * storage update.
     *
     * Set whenever the online storage list or an item's position in it changes. Moves that touch
     * only offline storage leave it as it is.
     *
     * Set whenever an item enters or leaves online storage.
     *
     * Set whenever the online grid's contents or positions change.
     */
    private boolean m_onlineStorageChanged;
    /**
     * Countdown state for that toast: m_toastLastUpdateTime is nonzero only while a countdown
     * runs, m_toastTimer holds the remaining milliseconds, and m_toastLastStrUpdateTime records
     * when the text was last refreshed.
     */
    private long m_toastLastStrUpdateTime;
    private long m_toastLastUpdateTime;
    private long m_toastTimer;
    /**
     * Built on the first expand tap and only retargeted on later taps; it animates the scroll view
     * from its current height to the target height over 300 ms.
     */
    private ExpandAnimation m_expandAnimation;

	/**
	 * Inflates the layout, builds both StorageViews into one FrameLayout inside the scroll view,
	 * wires every button and slot view, and creates the empty collections. The panel ends hidden
	 * and holds no items until InitInventory runs.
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
		// Picks one of three layouts by GameActivity.m_height: up to 1100 uses the lower-screen
		// variant only when the density scale factor is above 1.0, anything below 1200 otherwise
		// uses the default layout, and taller screens use the large-screen layout; a height of
		// 1150 gets inventory_layout.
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
		// Both grids fill one FrameLayout and only one is visible at a time. The online grid
		// starts GONE, so the offline grid and its button are the default selection.
		m_offlineStorageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		m_onlineStorageView = new StorageView(context, true);
		m_onlineStorageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		m_onlineStorageView.setVisibility(GONE);

		// get the cell bitmap. Also, get the cell width and height.
		m_cellBitmap = m_resourceManager.LoadImage(R.drawable.storage_cell);
		// Grid geometry comes from the cell bitmap itself, so a different storage_cell image
		// changes every rect, hit test and measured size computed later.
		m_cellWidth = m_cellBitmap.getWidth();
		m_cellHeight = m_cellBitmap.getHeight();

		// initialize the scroll view and add the storage views to it.
		m_scrollView = (ScrollView) layout.findViewById(R.id.storageScrollView);
		// Read before any expansion changes the layout params, so it keeps the collapsed height.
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
		// Switches to the offline grid only when the online grid is currently shown, so tapping
		// the already active button does nothing. While a tutorial runs, the action proceeds only
		// if TutorialManager.OnEvent accepts the event; most buttons below use the same gate.
		m_offlineStorageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_OFFLINE_STORAGE)) {
					if (m_onlineStorageView.isShown()) {
						m_onlineStorageView.setVisibility(GONE);
						m_offlineStorageView.setVisibility(VISIBLE);

						m_onlineStorageButton.setSelected(false);
						m_offlineStorageButton.setSelected(true);

						// resize storage view.
						if (m_storageViewExpanded) {
							// When expanded, the scroll view is refitted to the grid that became
							// visible, at most the panel height minus m_topPadding; a 900-pixel
							// panel with 200 pixels of padding and a 560-pixel grid gives 560.
							m_scrollView.getLayoutParams().height = Math.min(Inventory.this.getHeight() - m_topPadding, m_offlineStorageMeasuredHeight);
							m_scrollView.requestLayout();
						}

						// Analytics events are skipped during the tutorial here and in the other
						// handlers.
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

		// Mirror of the offline handler for the online grid, refitting to the online measured
		// height when expanded.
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
		m_saveButton.setEnabled(false);
		// The button starts disabled and only an edit enables it, so a tap reaches
		// sendUpdateStorageRequest only when there are unsaved moves.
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
					// The store dialog opens first; the discard below runs only when unsaved edits
					// exist.
					m_gameFrameView.ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Inventory");

					// Unsaved edits are thrown away: the selection is cleared, display bitmaps are
					// released through SetBitmap(null, -1), the three display collections are
					// emptied, both free-cell arrays and counters are reset to all free, and
					// everything is rebuilt from m_inventoryItemsList.
					if (m_saveButton.isEnabled() == true) {
						// clear the selected item.
						clearSelectedItem(true);

						// clear the bitmap of the equipment slots.
						Collection<InventoryItem> equippedItems = m_equippedInventoryItems.values();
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
						m_numOfFreeOnlineStorageCells = (m_onlineStorageWidth) * m_onlineStorageHeight;

						// re-initialize the offline storage free slots.
						m_numOfFreeOfflineStorageCells = (m_offlineStorageWidth) * m_offlineStorageHeight;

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
							// Each saved item is cloned back into the display collections, and
							// stored items mark their saved cells as taken again, so the grids
							// match the saved positions.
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
						// With the save button disabled the inventory again counts as having no
						// unsaved edits.
						m_saveButton.setEnabled(false);
					}
				}
			}
		});

		// initialize the info button.
		m_infoButton = (ButtonView) layout.findViewById(R.id.infoButton);
		// Sends a GetItemInfoRequest for the selected item and opens the info dialog with buttons
		// that forward to this panel's sell, drop and, for spells, use buttons. If Send fails, the
		// frame view's dialog 6 is shown instead.
		m_infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ITEM_INFO)) {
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
							// Only spells get the fourth, use button.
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

							// The close listener clears the kept selection when the dialog goes
							// away, so the panel does not keep a stale selection.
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
						// A tap with nothing selected is logged as an error, the selected-item bar
						// is hidden and a toast explains it.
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
		// Sells the selected item. Items in online storage cannot be sold, a dead player cannot
		// sell a resuscitation spell, and a player farther from home than the home range gets the
		// change-home dialog instead of a sale.
		m_sellButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_SELL_ITEM)) {
					if (m_selectedInventoryItem != null) {
						if (m_selectedInventoryItem.GetItemSlot().getItemSlot() == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
							TQToast.Show(m_resources.getString(R.string.sell_item_from_online), R.raw.error);
						} else {
							UserItem selectedUserItem = m_selectedInventoryItem.GetUserItem();
							if (selectedUserItem.hasSpellInfo()) {
								SpellInfo spellInfo = selectedUserItem.getSpellInfo();
								// A dead player keeps the resuscitation spell. If the info dialog
								// is open the selection is kept so the dialog still refers to the
								// item; otherwise it is cleared.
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
								// The id is read before removal because both the request and
								// RemoveUserItem need it.
								long userItemId = selectedUserItem.getUserItemId();
								SellItemRequest sellItemRequest = SellItemRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
										.setUserId((int) Player.GetInstance().GetId()).setUserItemId(userItemId).build();

								// The item leaves the local lists as soon as the request is sent,
								// before the server answers; OnItemSold re-enables touch and, on
								// failure, forces the inventory to be fetched again.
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
		// Drops the selected item onto the map near the player. The online-storage and dead-player
		// checks match selling, but there is no home-range check.
		m_dropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_DROP_ITEM)) {
					if (m_selectedInventoryItem != null) {
						if (m_selectedInventoryItem.GetItemSlot().getItemSlot() == ItemSlot.ItemSlotEnum.ONLINE_STORAGE) {
							TQToast.Show(m_resources.getString(R.string.drop_item_from_online), R.raw.error);
						} else {
							final UserItem userItem = m_selectedInventoryItem.GetUserItem();
							final long userItemId = userItem.getUserItemId();
							final int itemType = userItem.getItemType().getItemType();
							// Item type, allowed slot and spell info are read up front because the
							// item is removed before the drop sound is chosen.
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
							double bearingDegree = LocationCalc.GetRandomBearingDegree();
							double distanceInMeters = 0.040;
							LocationCalc.SetNewGeoPoint(droppedItemPoint, distanceInMeters, bearingDegree);

							final DropItemRequest dropItemRequest = DropItemRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId())
									.setUserId((int) Player.GetInstance().GetId()).setLatitude(droppedItemPoint.GetLatitude()).setLongitude(droppedItemPoint.GetLongitude())
									.setUserItemId(userItemId).build();

							// As with selling, the item is removed locally once sent, and the
							// sound picked from type, allowed slot and spell info is stored in the
							// progress animation so OnDropItemResponse can play it later.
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
		// Uses the selected spell. Non-spell items do nothing; spells in online storage, items
		// failing checkUserItemRestrictions and a missing user info state are rejected before any
		// spell rule runs.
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
								// Without user info the request is not attempted and the frame
								// view's dialog 6 is shown.
								if (m_gameFrameView.IsGotUserInfo() == false) {
									// the problem is probably a connection problem.
									m_gameFrameView.ShowDialog(6);
								} else {
									Player player = Player.GetInstance();
									SpellInfo spellInfo = selectedUserItem.getSpellInfo();
									int spellType = spellInfo.getSpellType().getType();

									// check if we are currently dead and trying to use the resuscitation spell (Resuscitation is used only by a dead player).
									if (spellType == SpellType.SpellTypeEnum.RESUSCITATION) {
										if (player.GetHp() > 0) {
											TQToast.Show(m_resources.getString(R.string.resuscitation_not_needed), R.raw.error);
											return;
										}

										// check the resurrected spell range.
										if (selectedUserItem.hasRange() && !player.IsTeleported()) {
											GeoPoint elfGeoPoint = player.GetGeoPoint();
											GeoPoint deadElfGeoPoint = player.GetRealLocation();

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
										// An OpValue of zero or less means no waiting is required.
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

												m_toastLastUpdateTime = System.currentTimeMillis();
												m_toastLastStrUpdateTime = m_toastLastUpdateTime;
												return;
											}
										}
									}

									// These checks run for every spell type: other spells need a
									// living player, and healing or energy refill is refused when
									// HP or EP is already at its maximum.
									if (spellType != SpellType.SpellTypeEnum.RESUSCITATION && player.GetHp() <= 0) {
										TQToast.Show(m_resources.getString(R.string.use_spell_when_dead), R.raw.error);
									} else if (spellType == SpellType.SpellTypeEnum.HEALING && player.GetHp() == player.GetMaxHp()) {
										TQToast.Show(m_resources.getString(R.string.healing_spell_not_needed), R.raw.error);
									} else if (spellType == SpellType.SpellTypeEnum.ENERGY_REFILL && player.GetEp() == player.GetMaxEp()) {
										TQToast.Show(m_resources.getString(R.string.energy_spell_not_needed), R.raw.error);
									} else {

										// A spell may cap the player's level; a level 12 player
										// with a maximum of 10 is refused with the maximum shown
										// in the toast.
										if (spellInfo.hasMaximumLevel()) {
											int maximumLevel = spellInfo.getMaximumLevel();
											if (player.GetLevel() > maximumLevel) {
												m_stringBuilder.delete(0, m_stringBuilder.length());
												m_stringBuilder.append(m_resources.getString(R.string.maximum_level_spell)).append(maximumLevel);

												TQToast.Show(m_stringBuilder, R.raw.error);
												return;
											}
										}

										// EP cost is only checked here; it is deducted later, by
										// the invisibility finish listener or by the spell
										// response handling.
										if (spellInfo.hasEnergyCost()) {
											int energyCost = spellInfo.getEnergyCost();
											if (player.GetEp() < energyCost) {
												// not enough EP, show toast.
												TQToast.Show(m_resources.getString(R.string.not_enough_ep_for_spell), R.raw.error);
												return;
											}
										}

										// Teleportation sends nothing here; the teleport panel
										// takes over with the selected item.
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
													final int timerMinutes = spellInfo.getOpValue();

													final int timerSeconds = 60 * timerMinutes;
													final int epCost = spellInfo.getEnergyCost();
													final long timeStamp = System.currentTimeMillis();
													player.SetInvisible(timerSeconds);

													m_gameFrameView.SetCloakingTimer(timerSeconds);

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
				if (tutorialManager.IsRunning() == false) {
					// check which storageView is visible, and animate between different heights accordingly.
					if (m_offlineStorageView.isShown()) {
						// m_topPadding is measured once, on the first tap, from the current
						// layout; with the offline grid shown it also counts the storage layout's
						// top and bottom padding. Later taps only retarget the existing animation.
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
							// With the online grid shown on the first tap, the padding leaves out
							// the storage layout's own padding.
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
						// Which tutorial event is sent depends on the current expanded flag, which
						// does not change here.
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

		// Each slot view is keyed by its ItemSlotEnum value and shares one click listener, which
		// maps the view id back to a slot in toItemSlotEnum. EMPTY_SPOT is a real view that can
		// hold any item.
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
		// The selected item's name also gets the slot listener; toItemSlotEnum maps it to -1, so
		// tapping the name deselects.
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

    /**
     * Drops every item and the visible-slot arrays and marks the panel uninitialised, so the next
     * InitInventory rebuilds everything; callers here then ask the frame view to fetch the
     * inventory again through OnInventoryInitRequired. The free-cell arrays are left as they are,
     * since InitInventory reallocates them.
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
     * Called every tick: advances the progress animation while visible and drives the resurrection
     * wait countdown toast.
     */
    public void Update(long tickTime) {

        if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {
            m_progressAnimation.Update(tickTime);
        }

        // A nonzero last-update time marks a running countdown. It is reset to 0 when the toast is
        // no longer shown or the time runs out, and running out also cancels the toast.
        if (m_toastLastUpdateTime != 0) {

            if (m_toastTimer > 0) {

                long currentTime = System.currentTimeMillis();
                // The timer drops by the real milliseconds between calls, so the countdown does
                // not depend on the tick rate.
                m_toastTimer -= (currentTime - m_toastLastUpdateTime);
                m_toastLastUpdateTime = currentTime;

                // refresh the cooldown text once per second
                if ((currentTime - m_toastLastStrUpdateTime) >= 1000L) {

                    // The remaining time is rounded up to whole seconds and never below 1: 17500
                    // ms shows as 18 and 120 ms as 1.
                    String coolDownStr = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1L, (m_toastTimer + 999L) / 1000L));
                    m_stringBuilder.delete(0, m_stringBuilder.length());
                    m_stringBuilder.append(m_baseText).append(coolDownStr).append(m_baseText2);

                    if (TQToast.IsShown()) {
                        TQToast.UpdateText(m_stringBuilder);
                        m_toastLastStrUpdateTime = currentTime;
                    } else {
                        m_toastLastUpdateTime = 0;
                    }
                }

                if (!TQToast.IsShown()) {
                    m_toastLastUpdateTime = 0;
                }

            } else {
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
     * Handles the sell result. While the progress animation runs, everything waits for its finish
     * listener; otherwise the result applies at once. Success adds gold and gems and reports an
     * achievement; failure or a null response closes the panel and forces the inventory to be
     * fetched again, since the item was already removed locally.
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
                                    // Gold above 100000 in the response, or a total above 100000
                                    // afterwards, is reported through FlurryUtil.OnGoldError; the
                                    // gold has already been added either way.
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

                                    // The item was removed locally when the request was sent, so a
                                    // failed sale reloads the inventory from the server to bring
                                    // it back.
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
                // With the animation running, it is told to finish on the next tick instead of
                // resetting here.
                m_progressAnimation.SetFinishNextTick();
            } else {
                m_gameFrameView.CloseCurrentPanel();
                SetInitRequired();
                m_gameFrameView.OnInventoryInitRequired();
            }
        }

    }

    /**
     * Drop result handling. With the animation running, its finish listener plays the sound stored
     * at send time, shows success or failure and re-enables touch; failure resets the inventory
     * because the item was removed when sent. An achievement event fires whenever the response
     * carries the dropped world item.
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
                m_gameFrameView.OnInventoryInitRequired();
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

    /**
     * Applies a spell result. With the progress animation running, the new HP is set at once and
     * the old value kept, while sound, closing panels, game view effects, resurrection follow-up,
     * the achievement and the tutorial event wait for the animation to finish. Without it, the
     * same effects apply immediately. oldHp stays -1 when the response has no new HP.
     */
    public void OnUseSpellResponse(final GameView gameView, final UseSpellResponse response,
                                   final MultiBearingGameObject userGameObject, final MultiBearingGameObject targetGameObject,
                                   final MyLocationListener.Listener gameLocationListener, final long timeStamp) {

        if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {

            int oldHp = -1;
            if (response.hasNewHp()) {
                m_gameFrameView.GetTopPanelView().UpdateHpText(false);
                oldHp = userGameObject.GetHp();
                userGameObject.SetHp(response.getNewHp(), System.currentTimeMillis());
            }

            // The finish listener runs later, so it receives the HP from before the change through
            // this final copy.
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

                            // After a resuscitation the player's location must be sent again, so
                            // the update is sent, the action radius shown and the resurrection
                            // panel closed.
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

        // m_isInit is set before any item is added because AddUserItem only marks storage cells as
        // taken while it is true.
        m_isInit = true;

        m_inventoryItemsList.clear();

        Player player = Player.GetInstance();
        m_race = player.GetRaceType();
        m_gender = player.GetGender();

        m_offlineStorageWidth = storageWidth;
        m_offlineStorageHeight = storageHeight;

        m_onlineStorageWidth = onlineStorageWidth;
        m_onlineStorageHeight = onlineStorageHeight;

        // StorageView.onMeasure ignores its specs and measures from the grid dimensions just
        // stored, so these calls size both grids; requestLayout further down only schedules a
        // later pass, so the heights read after it come from these calls.
        m_offlineStorageView.measure(-2, -2);
        m_onlineStorageView.measure(-2, -2);

        // Fresh arrays start all free; a 6 by 4 grid gives 24 free cells, and AddUserItem then
        // marks the cells of each stored item.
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

        // Equipped occupancy and the weapon are rebuilt from the items about to be added.
        m_freeEquippedItemSlots.clear();

        m_currWeaponUserItem = null;

        // With a null or empty vector the visible-slot arrays and the reload flag are left as they
        // were.
        if (userItems != null && !userItems.isEmpty()) {

            for (UserItem userItem : userItems) {
                AddUserItem(userItem);
            }

            // no weapon equipped: clear the right hand visible item
            if (m_currWeaponUserItem == null && m_visibleItemsIds != null) {
                m_visibleItemsIds[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = 0;
                m_visibleItemsImageIds[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1;
                m_itemsHslModifiers[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1;
                m_itemsColorOverlays[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1L;
            }

            // AddUserItem already filled the display collections while the panel is visible;
            // otherwise the next show must rebuild them.
            if (isShown()) {
                m_needToReload = false;
            } else {
                m_needToReload = true;
            }

        }

        m_offlineStorageView.requestLayout();
        m_onlineStorageView.requestLayout();

        // Hides the progress bar that showing the panel raised while no data had arrived.
        m_gameFrameView.SetProgressBarVisibility(GONE);

        m_offlineStorageMeasuredHeight = m_offlineStorageView.getMeasuredHeight();
        m_onlineStorageMeasuredHeight = m_onlineStorageView.getMeasuredHeight();

        // If the collapsed scroll view is within 3 pixels of the grid's full height, expanding
        // would change nothing visible, so the expand button is hidden; a 400-pixel scroll view
        // and a 402-pixel grid hide it.
        if (Math.abs(m_storageScrollViewHeight - m_offlineStorageMeasuredHeight) <= 3) {
            m_expandButton.setVisibility(INVISIBLE);
        } else {
            m_expandButton.setVisibility(VISIBLE);
        }

        // A fresh inventory supersedes any pending save, so its response is no longer awaited.
        m_waitingForUpdateStorageResponse = false;

    }

    /**
     * Changes the height of both storages, keeping their widths.
     */
    public void InitStorageHeight(int newHeight) {

        // Only valid after InitInventory, since the widths and free-cell arrays come from it.
        if (m_isInit) {
            InitStoragesSize(m_offlineStorageWidth, newHeight,
                    m_onlineStorageWidth, newHeight);
        }

    }

    /**
     * Resizes both grids in place, keeping existing occupancy and counting added cells as free,
     * then remeasures both views and, when the panel is shown expanded, refits the scroll view to
     * the offline grid.
     */
    public void InitStoragesSize(int offlineWidth, int offlineHeight,
                                 int onlineWidth, int onlineHeight) {

        boolean[] freeCells;
        int oldLen;
        int newLen;

        // initialize m_freeOfflineStorageCells, keeping the old cells
        oldLen = m_offlineStorageWidth * m_offlineStorageHeight;
        newLen = offlineWidth * offlineHeight;
        // Cells added beyond the old size start free and are added to the free-cell counters.
        freeCells = new boolean[newLen];
        for (int i = 0; i < newLen; i++) {

            if (i < oldLen) {
                freeCells[i] = m_freeOfflineStorageCells[i];
            } else {
                freeCells[i] = true;
                m_numOfFreeOfflineStorageCells++;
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
                m_numOfFreeOnlineStorageCells++;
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

                // A zero measured height would collapse the scroll view, so it is skipped.
                if (m_offlineStorageMeasuredHeight != 0) {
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

        // Any free equipped slot can take the item. The empty spot accepts anything; a two-handed
        // item needs both hands and the BOTH_HANDS entry free, a one-handed item needs its hand
        // free with no two-handed item equipped, and every other item needs its own slot free.
        if (m_freeEquippedItemSlots.get(ItemSlot.ItemSlotEnum.EMPTY_SPOT, true)) {
            return true;
        } else {

            int allowedItemSlot = item.getItemAllowedSlot().getItemSlot();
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

                        if (canPlaceItem(false, j, i, itemWidth, itemHeight))
                            return true;

                    }
                }

            }

        }

        return false;

    }

	/**
	 * Adds one item from the server to the saved list. Stored items mark their grid cells once
	 * initialised; equipped items mark their slot taken and fill the visible-slot arrays, and
	 * RIGHT_HAND or BOTH_HANDS items become the weapon and set the attack range. While the panel
	 * is visible, the display collections are updated at once.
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
			if(m_isInit)
				updateFreeStorageCells(isOnline,itemSlot.getSlotX(),itemSlot.getSlotY(),userItem.getItemWidth(),userItem.getItemHeight(),false);
		}
		else
		{
			if(m_visibleItemsIds == null)
				initVisibleItemIds();
			// Every non-storage slot is marked taken here, the empty spot included.
			m_freeEquippedItemSlots.put(itemSlotEnum,false);
			
			if(itemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
			{
				// For a two-handed item the right-hand entries become -1, so only the BOTH_HANDS
				// entry carries the item; for a right-hand item the assignment that follows writes
				// the same index again with the item's id.
				if(itemSlotEnum == ItemSlotEnum.RIGHT_HAND || itemSlotEnum == ItemSlotEnum.BOTH_HANDS)
				{
					m_visibleItemsIds[ItemSlotEnum.RIGHT_HAND-2] = -1;
					m_visibleItemsImageIds[ItemSlotEnum.RIGHT_HAND-2] = -1;
					m_currWeaponUserItem = userItem;
					Player.GetInstance().SetAttackRange(userItem.getRange());
				}
				m_visibleItemsIds[itemSlotEnum-2] = itemId;
				m_visibleItemsImageIds[itemSlotEnum-2] = imageId;
				
				// A missing HSL modifier or color overlay is stored as -1.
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
		
		// Without an image id, the item id names the icon file under
		// images/icons/items/inventory/.
		if(imageId == -1)
			imageId = itemId;
		InventoryItem inventoryItem = new InventoryItem(userItem,"images/icons/items/inventory/" + imageId);
		m_inventoryItemsList.add(inventoryItem);

		// While visible: with no unsaved edits the new item is cloned straight into the display
		// collections; with unsaved edits the display collections are rebuilt from the saved list
		// instead.
		if(isShown())
		{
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
	 * True when the saved list holds a spell of this type whose level limits fit the player: at
	 * least the item's minimum level and at most the spell's maximum level.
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
	
	/**
	 * Called when the panel closes. An expanded grid is collapsed by clicking the expand button,
	 * and the map and game views are shown again only when the attack dialog exists and is not
	 * showing.
	 */
	public void OnClose()
	{
		if(m_storageViewExpanded)
			m_expandButton.performClick();
		
		AttackDialogView attackDialogView = m_gameFrameView.GetAttackDialogView();
		if(attackDialogView != null && !attackDialogView.isShown())
		{
			GameActivity.m_mapView.setVisibility(VISIBLE);
			
			GameActivity.m_gameView.setVisibility(VISIBLE);
			GameActivity.m_gameView.LoadFogAndDarkLayer();
		}
		if(!TutorialManager.GetInstance().IsRunning())
				FlurryUtil.EndTimedEvent("Open inventory.");
	}

	/**
	 * Visibility changes load or release everything. Hiding resets to the offline grid, clears the
	 * selection and slot images, releases item and panel bitmaps, and rebuilds the free-cell
	 * arrays from the saved list when edits are discarded or a reload is pending. Showing loads
	 * panel bitmaps and then either reloads item images into the existing display collections or
	 * rebuilds them. Children get the same visibility.
	 */
	@Override
	public void setVisibility(int visibility) 
	{
		int i;
		// 8 is the value of View.GONE.
		if(8 == visibility)
		{
			if(m_onlineStorageView.isShown())
			{
				m_onlineStorageView.setVisibility(GONE);
				m_offlineStorageView.setVisibility(VISIBLE);
			}
			// The selection is dropped by plain assignment; every slot view is deselected and
			// emptied right after, and the grid outlines are emptied too.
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
			
			// Hiding with unsaved edits discards them, so the next show rebuilds the display
			// collections from the saved list.
			if(m_saveButton.isEnabled())	
			{
				m_saveButton.setEnabled(false);
				m_needToReload = true;
			}
			// The free-cell arrays follow the edited positions, so after a discard they are
			// recomputed from the saved positions, starting from all free.
			if(m_isInit && m_needToReload)
			{
				m_numOfFreeOnlineStorageCells = m_onlineStorageWidth*m_onlineStorageHeight;
				m_numOfFreeOfflineStorageCells = m_offlineStorageWidth*m_offlineStorageHeight;
				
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
			// Discarded edits include online ones, so the flag starts over as false.
			m_onlineStorageChanged = false;
			
			hideSelectedItemLayout();
			recycleBitmaps();
			// If the panel is hidden while a save is pending, the inventory is reset and fetched
			// again instead of waiting for the response.
			if(m_waitingForUpdateStorageResponse)
			{
				SetInitRequired();
				m_gameFrameView.OnInventoryInitRequired();
				m_waitingForUpdateStorageResponse = false;
			}
		}
		else if(visibility == VISIBLE)
		{
			// recycleBitmaps ran when the panel was hidden, so every button and background bitmap
			// is loaded again before showing.
			loadBitmaps();
			m_saveButton.setVisibility(VISIBLE);
			m_saveButton.setEnabled(false);
			// Without data, only the progress bar appears until InitInventory arrives.
			if(!m_isInit)
				m_gameFrameView.SetProgressBarVisibility(VISIBLE);
			else
			{
				m_gameFrameView.SetTouchEnabled(true);

				// The display clones are current, so only their images are requested again, and
				// stored items get their pixel rects recomputed from their grid positions.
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
		// Children follow the panel's visibility, so the slot views and buttons hide and show with
		// it.
		int childCount = getChildCount();
		for(i = 0; i < childCount; i++)
			getChildAt(i).setVisibility(visibility);
		super.setVisibility(visibility);

		System.gc();
	}
	
	/**
	 * Returns the live array, so callers see later changes; before initVisibleItemIds runs it
	 * returns a new one-element array holding 0.
	 */
	public int[] GetVisibleItemIds()
	{
		if(m_visibleItemsIds != null)
			return m_visibleItemsIds;
		else
			return new int[1];
	}
	
	/**
	 * Same pattern; before initialisation a new one-element array holding -1 is returned.
	 */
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

	/**
	 * Removes a sold, dropped or used item. The saved item with this user item id is taken out,
	 * its visible-slot entries and slot flag are reset, and removing a weapon restores the 250
	 * attack range and the default right-hand id 0. The display side is updated through
	 * m_selectedInventoryItem when one is selected, since the callers in this class pass the
	 * selected item's id; otherwise only the saved item's grid cells are freed.
	 */
	public void RemoveUserItem(long userItemId)
	{
		UserItem userItem = null;
		int itemSlotEnum = -1;
		// Only the first match is removed, then the loop stops.
		Iterator<InventoryItem> iter = m_inventoryItemsList.iterator();
		while(iter.hasNext())
		{
			InventoryItem inventoryItem = iter.next();
			userItem = inventoryItem.GetUserItem();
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
							Player.GetInstance().SetAttackRange(250);
							if(m_visibleItemsIds != null)
							{
								m_visibleItemsIds[ItemSlotEnum.RIGHT_HAND-2] = 0;
								m_visibleItemsImageIds[ItemSlotEnum.RIGHT_HAND-2] = -1;	
								m_itemsHslModifiers[ItemSlotEnum.RIGHT_HAND-2] = -1;
								m_itemsColorOverlays[ItemSlotEnum.RIGHT_HAND-2] = -1;
							}
						}
						// The frame view is told whether the slot is a ring or wrist slot, as
						// decided by CheckIfItemIsIcon.
						m_gameFrameView.OnInventoryUpdated(CheckIfItemIsIcon(itemSlotEnum));
					}
					// The slot flag is freed for every equipped slot, the empty spot included.
					m_freeEquippedItemSlots.put(itemSlotEnum, true);
				}
				// The display collections may now differ from the saved list, so the next show
				// rebuilds them.
				m_needToReload = true;
				break;
			}
		}
		// The selected clone's slot reflects any unsaved move, so it decides which display
		// collection loses the clone and whether grid cells are freed or slot images cleared.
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
				
				// A two-handed item shows in both hand views, so both are emptied.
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

	/**
	 * Completes a save. On success the saved list is rebuilt from clones of the edited display
	 * collections, slot flags and the weapon are recomputed, and the visible-slot arrays are
	 * compared entry by entry so OnInventoryUpdated runs only when a look changed. On failure the
	 * inventory is reset and the storage requested again. Either way the pending flag and progress
	 * bar are cleared.
	 */
	public void UpdateStorageResponse(boolean isSucceeded)
	{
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
			
			// Each equipped clone yields the weapon, a taken slot flag and a saved copy; cloning
			// keeps the saved list apart from later edits.
			Collection<InventoryItem> equippedInventoryItems = m_equippedInventoryItems.values();
			for(InventoryItem equippedInventoryItem : equippedInventoryItems)
			{
				int itemSlotEnum = equippedInventoryItem.GetItemSlot().getItemSlot();
				boolean isWeapon = itemSlotEnum == ItemSlotEnum.RIGHT_HAND | itemSlotEnum == ItemSlotEnum.BOTH_HANDS;
				
				if(isWeapon)
					m_currWeaponUserItem = equippedInventoryItem.GetUserItem();
				m_freeEquippedItemSlots.put(itemSlotEnum, false);
				
				m_inventoryItemsList.add(equippedInventoryItem.Clone());
			}
			
			// Index i stands for slot value i + 2. An emptied slot set back to -1, or a changed
			// id, HSL modifier or color overlay, marks the visuals as updated.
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
		
			// Stored clones are copied too, with their edited positions.
			for(InventoryItem offlineInventoryItem : m_offlineStorageInventoryItems)
				m_inventoryItemsList.add(offlineInventoryItem.Clone());
			
			for(InventoryItem onlineInventoryItem : m_onlineStorageInventoryItems)
				m_inventoryItemsList.add(onlineInventoryItem.Clone());

			m_saveButton.setEnabled(false);
			// The saved positions now include the online grid, so nothing is pending there.
			m_onlineStorageChanged = false;
			
			// Without a weapon the range returns to 250 and the right hand shows the default id 0.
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
			TQToast.Show(m_resources.getString(R.string.save_inventory_failed),R.raw.error);
			SetInitRequired();
			m_gameFrameView.OnInventoryInitRequired();
			// After a failed save the storage is also requested explicitly through
			// SendGetUserStorage.
			m_connectionManager.SendGetUserStorage();
			FlurryUtil.OnError("Save inventory.", m_resources.getString(R.string.save_inventory_failed), "Inventory");
		}
		
		m_waitingForUpdateStorageResponse = false;
		m_gameFrameView.SetProgressBarVisibility(GONE);
	}
	
	/**
	 * Only the offline height is returned; InitStorageHeight gives both grids the same height.
	 */
	public int GetStoragesHeight()
	{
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

	/**
	 * Fills outRect with the expand button's on-screen bounds, leaving it unchanged when the
	 * button is missing.
	 */
	public void GetExpandButtonGlobalVisibleRect(Rect outRect){
    	if(m_expandButton != null){
        	m_expandButton.getGlobalVisibleRect(outRect);
    	}
    }
    
    /**
     * Returns the on-screen rect of a block of cells in whichever grid is shown, offset by that
     * grid's global visible rect. With 40-pixel cells and a 4-pixel margin, column 2 and width 2
     * span 88 to 168 from the grid's left edge, and row 1 with height 2 spans 44 to 128 from its
     * top.
     */
    public Rect GetStorageCellRect(int gridColumn, int gridRow, int itemWidth, int itemHeight){
    	int left = (m_cellWidth * gridColumn) + (m_storageCellMargin * gridColumn);
    	int top = (m_cellHeight * gridRow) + (m_storageCellMargin * gridRow);
		int right = left + (m_cellWidth * itemWidth) + ((itemWidth - 1) * m_storageCellMargin) - m_storageCellMargin;
		int bottom = top + (m_cellHeight * itemHeight) + ((itemHeight - 1) * m_storageCellMargin);
		Rect rect = new Rect();
		if(m_onlineStorageView.isShown()){
			m_onlineStorageView.getGlobalVisibleRect(rect);
		}else{
			m_offlineStorageView.getGlobalVisibleRect(rect);
		}
		rect.set(rect.left + left, rect.top + top, rect.left + right, rect.top + bottom);
		return rect;
    }

    /**
     * Finds a stored item by user item id in the chosen list and returns its rect in screen
     * coordinates, or null if absent. The origin comes from whichever grid is shown, not from the
     * onlineStorage argument.
     */
    public Rect GetItemDstRect(boolean onlineStorage, long userItemId){
    	int itemCount;
    	ArrayList<InventoryItem> inventoryItemsList;
    	if(onlineStorage){
    		inventoryItemsList = m_onlineStorageInventoryItems;
    	}else{
    		inventoryItemsList = m_offlineStorageInventoryItems;
    	}
    	itemCount = inventoryItemsList.size();
    	if(itemCount > 0){
	    	for(int i = 0; i < itemCount; ++i){
		    	InventoryItem inventoryItem = inventoryItemsList.get(i);
		    	if(inventoryItem.GetUserItem().getUserItemId() == userItemId){
		        	Rect rect = new Rect();
					if(m_onlineStorageView.isShown()){
						m_onlineStorageView.getGlobalVisibleRect(rect);
					}else{
						m_offlineStorageView.getGlobalVisibleRect(rect);
					}
		    		Rect itemRect = inventoryItem.GetDestRect();
					rect.set(rect.left + itemRect.left, rect.top + itemRect.top, rect.left + itemRect.right, rect.top + itemRect.bottom);
		    		return rect;
		    	}
	    	}
    	}
    	return null;
    }

    /**
     * Arms a one-time tutorial event on the chosen grid's next draw.
     */
    public void SetNotifyFirstDraw(boolean notify, boolean isOnlineStorage){
    	if(isOnlineStorage){
    		m_onlineStorageView.SetNotifyFirstDraw(notify);
    	}else{
    		m_offlineStorageView.SetNotifyFirstDraw(notify);
    	}
    }

    /**
     * Rings and wrists are the icon slots.
     */
    public boolean CheckIfItemIsIcon(int itemSlot){
		return (ItemSlot.ItemSlotEnum.RIGHT_RING == itemSlot || ItemSlot.ItemSlotEnum.RIGHT_WRIST == itemSlot || ItemSlot.ItemSlotEnum.LEFT_WRIST == itemSlot || ItemSlot.ItemSlotEnum.LEFT_RING == itemSlot);
    }
    
    /**
     * Called when the player level has been updated
     */
    public void OnPlayerLevelUp(){
	    // Recomputes CanUse for the saved items and for every display clone, since level limits
	    // may now pass or fail differently.
	    if(!m_inventoryItemsList.isEmpty()){
			for(InventoryItem inventoryItem : m_inventoryItemsList){
				inventoryItem.UpdateCanUse();
			}
	    }
	    
	    if(!m_equippedInventoryItems.isEmpty()){
			for(InventoryItem inventoryItem : m_equippedInventoryItems.values()){
				inventoryItem.UpdateCanUse();
			}
	    }
	    
	    if(!m_offlineStorageInventoryItems.isEmpty()){
			for(InventoryItem inventoryItem : m_offlineStorageInventoryItems){
				inventoryItem.UpdateCanUse();
			}
	    }
	    
	    if(!m_onlineStorageInventoryItems.isEmpty()){
			for(InventoryItem inventoryItem : m_onlineStorageInventoryItems){
				inventoryItem.UpdateCanUse();
			}
	    }
	    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	// A new ProgressAnimation centred on the panel is made whenever the layout size changes.
    	// Its cancel listener re-enables touch, closes the panel and forces the inventory to be
    	// fetched again, because a cancelled action may already have removed an item locally.
    	if(changed){
    		m_progressAnimation = new ProgressAnimation(((right - left) / 2), ((bottom - top) / 2));
    		m_progressAnimation.SetOnCancelListener(new ProgressAnimation.OnCancelListener() {
				
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void OnCancel() {
    				m_gameFrameView.SetTouchEnabled(true);
    				m_gameFrameView.CloseCurrentPanel();
    				SetInitRequired();
    				m_gameFrameView.OnInventoryInitRequired();
				}
			});
    	}
        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// The animation is drawn after the children so it covers them.
    	super.dispatchDraw(canvas);
    	if(null != m_progressAnimation){
        	if(m_progressAnimation.IsVisible()){
    			m_progressAnimation.Draw(canvas);
        	}
    	}
    }

    /**
     * Rebuilds the equipped and storage lists from the full item list
     */
    private void reloadInvetoryItems(){
    	m_equippedInventoryItems.clear();
    	m_offlineStorageInventoryItems.clear();
    	m_onlineStorageInventoryItems.clear();
    	for(InventoryItem inventoryItem : m_inventoryItemsList){
    		addInventoryItemToVisibleList(inventoryItem);
    	}
    	// The display collections now match the saved list.
    	m_needToReload = false;
    }

    /**
     * Clones the item so edits never change the saved copy, requests its image with the clone as
     * the BitmapContainer, and files it by slot: equipped slots go into the map, storage slots get
     * a pixel rect and join their grid's list.
     */
    private void addInventoryItemToVisibleList(InventoryItem inventoryItem){
    	InventoryItem newInventoryItem = inventoryItem.Clone();
    	ItemSlot itemSlot = newInventoryItem.GetItemSlot();
    	int itemSlotEnum = itemSlot.getItemSlot();
    	m_resourceManager.LoadImage(newInventoryItem.GetBitmapFileName(), newInventoryItem, -1, false);
    	if(itemSlotEnum != ItemSlot.ItemSlotEnum.STORAGE && itemSlotEnum != ItemSlot.ItemSlotEnum.ONLINE_STORAGE){
    		m_equippedInventoryItems.put(itemSlotEnum, newInventoryItem);
    	}else{
    		itemSlot = newInventoryItem.GetItemSlot();
    		setItemStorageCellRect(itemSlot.getSlotX(), itemSlot.getSlotY(), newInventoryItem.GetItemWidth(), newInventoryItem.GetItemHeight(), newInventoryItem);
    		if(itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE){
    			m_onlineStorageInventoryItems.add(newInventoryItem);
    		}else{
    			m_offlineStorageInventoryItems.add(newInventoryItem);
    		}
    	}
    }

	/**
	 * Releases the panel's bitmaps while hidden; loadBitmaps must run before the panel is shown
	 * again. The slot background casts require StateListDrawables whose current state is a
	 * BitmapDrawable, and the slot backgrounds are only released when the empty spot view still
	 * has one.
	 */
	private void recycleBitmaps(){
		Recycler.RecycleViewBackground(this);
		this.setBackgroundDrawable(null);
		Recycler.RecycleViewBackground(m_selectedItemLayout);
		m_selectedItemLayout.setBackgroundDrawable(null);
		if(m_offlineStorageButton != null){
			m_offlineStorageButton.Recycle();
		}
		if(m_onlineStorageButton != null){
			m_onlineStorageButton.Recycle();
		}
		if(m_expandBitmap != null){
			m_expandBitmap.recycle();
		}
		if(m_contractBitmap != null){
			m_contractBitmap.recycle();
		}
		if(m_saveButton != null){
			m_saveButton.Recycle();
		}
		if(m_infoButton != null){
			m_infoButton.Recycle();
		}
		if(m_sellButton != null){
			m_sellButton.Recycle();
		}
		if(m_useButton != null){
			m_useButton.Recycle();
		}
		if(m_dropButton != null){
			m_dropButton.Recycle();
		}
		if(m_storeButton != null){
			m_storeButton.Recycle();
		}
		if(m_helpButton != null){
			m_helpButton.Recycle();
		}

		InventorySlotImageView emptySpotView = (InventorySlotImageView)findViewById(R.id.emptySpotView);
		StateListDrawable thisDrawable = (StateListDrawable) emptySpotView.getBackground();
		if(thisDrawable != null){
			BitmapDrawable drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			Bitmap bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			emptySpotView.setBackgroundDrawable(null);
		
			InventorySlotImageView headView = (InventorySlotImageView)findViewById(R.id.headView);
			thisDrawable = (StateListDrawable) headView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			headView.setBackgroundDrawable(null);
			
			InventorySlotImageView capeView = (InventorySlotImageView)findViewById(R.id.capeView);
			thisDrawable = (StateListDrawable) capeView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			capeView.setBackgroundDrawable(null);
			
			InventorySlotImageView neckView = (InventorySlotImageView)findViewById(R.id.neckView);
			thisDrawable = (StateListDrawable) neckView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			neckView.setBackgroundDrawable(null);
			
			InventorySlotImageView leftHandView = (InventorySlotImageView)findViewById(R.id.leftHandView);
			thisDrawable = (StateListDrawable) leftHandView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			leftHandView.setBackgroundDrawable(null);
			
			InventorySlotImageView rightHandView = (InventorySlotImageView)findViewById(R.id.rightHandView);
			thisDrawable = (StateListDrawable) rightHandView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			rightHandView.setBackgroundDrawable(null);
			
			InventorySlotImageView leftWristView = (InventorySlotImageView)findViewById(R.id.leftWristView);
			thisDrawable = (StateListDrawable) leftWristView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			leftWristView.setBackgroundDrawable(null);
			
			InventorySlotImageView rightWristView = (InventorySlotImageView)findViewById(R.id.rightWristView);
			thisDrawable = (StateListDrawable) rightWristView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			rightWristView.setBackgroundDrawable(null);
			
			InventorySlotImageView leftRingView = (InventorySlotImageView)findViewById(R.id.leftRingView);
			thisDrawable = (StateListDrawable) leftRingView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			leftRingView.setBackgroundDrawable(null);
			
			InventorySlotImageView rightRingView = (InventorySlotImageView)findViewById(R.id.rightRingView);
			thisDrawable = (StateListDrawable) rightRingView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			rightRingView.setBackgroundDrawable(null);
			
			InventorySlotImageView armsView = (InventorySlotImageView)findViewById(R.id.armsView);
			thisDrawable = (StateListDrawable) armsView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			armsView.setBackgroundDrawable(null);
			
			InventorySlotImageView chestView = (InventorySlotImageView)findViewById(R.id.chestView);
			thisDrawable = (StateListDrawable) chestView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			chestView.setBackgroundDrawable(null);
			
			InventorySlotImageView legsView = (InventorySlotImageView)findViewById(R.id.legsView);
			thisDrawable = (StateListDrawable) legsView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			legsView.setBackgroundDrawable(null);
			
			InventorySlotImageView feetView = (InventorySlotImageView)findViewById(R.id.feetView);
			thisDrawable = (StateListDrawable) feetView.getBackground();
			drawable = (BitmapDrawable) (thisDrawable.getCurrent());
			bitmap = drawable.getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			}
			feetView.setBackgroundDrawable(null);
		}
		
	}
	
	/**
	 * Loads the panel's images each time it is shown; if the background fails to load,
	 * GameActivity.DEFAULT_BACKGROUND_COLOR is used. The offline storage button starts selected to
	 * match the default grid.
	 */
	private void loadBitmaps(){
		Bitmap bitmap = m_resourceManager.Load16BitImage(R.drawable.inventory_background);
		if(bitmap == null){
			this.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
		}else{
			this.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		
		Drawable drawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.selected_slot_background));
		m_selectedItemLayout.setBackgroundDrawable(drawable);
		
		m_offlineStorageButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_offline_btn));
        m_offlineStorageButton.setSelected(true);
		m_onlineStorageButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_online_btn));
		m_contractBitmap = m_resourceManager.LoadImage(R.drawable.storage_contract_btn);
		m_expandBitmap = m_resourceManager.LoadImage(R.drawable.storage_expand_btn);
		m_expandButton.SetButtonBitmap(m_expandBitmap);
		m_saveButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_save_btn));
		m_storeButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.store_inventory_btn));
		m_infoButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_info_btn));
		m_sellButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_sell_btn));
		m_dropButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_drop_btn));
		m_useButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_use_btn));
		m_helpButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.right_question_btn));

		// Each slot view gets its background scaled to the display density before Init.
		InventorySlotImageView emptySpotView = (InventorySlotImageView)findViewById(R.id.emptySpotView);
		BitmapDrawable bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.empty_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		emptySpotView.Init(bmpDrawable);
		
		InventorySlotImageView headView = (InventorySlotImageView)findViewById(R.id.headView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.head_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		headView.Init(bmpDrawable);
		
		InventorySlotImageView capeView = (InventorySlotImageView)findViewById(R.id.capeView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.cape_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		capeView.Init(bmpDrawable);
		
		InventorySlotImageView neckView = (InventorySlotImageView)findViewById(R.id.neckView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.neck_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		neckView.Init(bmpDrawable);
		
		InventorySlotImageView leftHandView = (InventorySlotImageView)findViewById(R.id.leftHandView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.left_hand_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		leftHandView.Init(bmpDrawable);
		
		InventorySlotImageView rightHandView = (InventorySlotImageView)findViewById(R.id.rightHandView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.right_hand_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		rightHandView.Init(bmpDrawable);
		
		InventorySlotImageView leftWristView = (InventorySlotImageView)findViewById(R.id.leftWristView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.left_wrist_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		leftWristView.Init(bmpDrawable);
		
		InventorySlotImageView rightWristView = (InventorySlotImageView)findViewById(R.id.rightWristView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.right_wrist_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		rightWristView.Init(bmpDrawable);
		
		InventorySlotImageView leftRingView = (InventorySlotImageView)findViewById(R.id.leftRingView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.left_ring_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		leftRingView.Init(bmpDrawable);
		
		InventorySlotImageView rightRingView = (InventorySlotImageView)findViewById(R.id.rightRingView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.right_ring_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		rightRingView.Init(bmpDrawable);
		
		InventorySlotImageView armsView = (InventorySlotImageView)findViewById(R.id.armsView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.arms_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		armsView.Init(bmpDrawable);
		
		InventorySlotImageView chestView = (InventorySlotImageView)findViewById(R.id.chestView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.chest_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		chestView.Init(bmpDrawable);
		
		InventorySlotImageView legsView = (InventorySlotImageView)findViewById(R.id.legsView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.legs_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		legsView.Init(bmpDrawable);
		
		InventorySlotImageView feetView = (InventorySlotImageView)findViewById(R.id.feetView);
		bmpDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.feet_slot_background, false));
		bmpDrawable.setTargetDensity(m_resources.getDisplayMetrics());
		feetView.Init(bmpDrawable);
	}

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
        // Reusing the existing Rect keeps one object per item. With 40-pixel cells and a 4-pixel
        // margin, a 2 by 2 item at column 2, row 1 gets left 88, top 44, right 168 and bottom 124,
        // relative to the grid view.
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
        // All four arrays share the slot-minus-2 index.
        m_itemsHslModifiers = new int[14];
        m_itemsColorOverlays = new long[14];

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

        // Builds the distance message in the shared buffer. If the player may change home, the
        // positive button sends the current position as the new home and clears that permission
        // once sent; otherwise it opens the market dialog.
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
        if (canChangeHome) {
            m_stringBuilder.append("\n").append(
                    m_resources.getString(R.string.change_home_location_to_current));
            alertDialog.SetPositiveButton(R.drawable.change_home_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();

                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                            .OnEvent(TutorialManager
                                                    .Event.CLICK_ON_CHANGE_HOME)) {
                                // During a tutorial the home change happens only if the tutorial
                                // accepts the event.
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
        // Closing keeps the selection while the item info dialog is showing, since that dialog
        // still acts on it.
        alertDialog.SetNegativeButton(R.drawable.dialog_close_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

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

        // Shows both distances in one message. The locate button closes every panel and any open
        // store dialog, then centres the map on the player's geo point.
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
            // Online changes need the player within home range: 400 away with a range of 250 shows
            // a toast, clears the selection and sends nothing. Moves that touch only equipped or
            // offline items skip this check.
            int distanceFromHomeLocation = Player.GetInstance().GetGeoPoint()
                    .distanceTo(Player.GetInstance().GetHomeGeoPoint());

            int homeRange = Player.GetInstance().GetHomeRange();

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

        // Equipped items send only their slot value; stored items also send X and Y.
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

            // A sent request marks the response as pending; if the panel is hidden before it
            // arrives, setVisibility resets the inventory instead.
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

    /**
     * Removes the highlight of the selected item: both hand views, a grid outline, or one slot
     * view. With false the selected item stays referenced and the use button keeps its state, so
     * the item info dialog can still act on it.
     */
    private void clearSelectedItem(boolean removeSelectedInventoryItem) {
        if (m_selectedInventoryItem != null) {
            // Reset the selected slot view.
            int selectedItemSlotEnum = m_selectedInventoryItem.GetItemSlot()
                    .getItemSlot();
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
        // Requires m_selectedInventoryItem to be set. The use button is enabled only for spells.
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

        // With true this also forgets the selection and disables the use button; the name is
        // cleared and the bar hidden in both cases.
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
        // Returns false without logging when nothing is selected; callers then log an error
        // instead.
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
     * Labels for analytics events; an unknown slot gives an empty string.
     */
    private String toItemSlotString(int itemSlot) {
        String itemSlotString = "";

        if (ItemSlot.ItemSlotEnum.HEAD == itemSlot) {
            itemSlotString = "Head";
        } else if (ItemSlot.ItemSlotEnum.CHEST == itemSlot) {
            itemSlotString = "Chest";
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
        // Checks minimum level, then gender, then race against the values cached in InitInventory;
        // the first failure shows its toast and returns false. ALL_GENDERS and ALL_RACES match any
        // player.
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
     * True when the itemWidth by itemHeight block with top-left (targetX, targetY) lies inside the
     * grid and every cell is free. In a 6-wide grid a 2 by 2 item at (2, 1) checks indices 8, 9,
     * 14 and 15; a block running past an edge is false without reading the array.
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
     * Sets every cell of the block to isFree and moves the free counter by one per cell, so a 2 by
     * 3 block changes it by 6. There is no bounds check, so the block must lie inside the grid,
     * and each cell should hold the opposite value beforehand for the counter to keep matching the
     * number of free cells.
     */
    private void updateFreeStorageCells(boolean isOnline, int storageX,
            int storageY, int itemWidth, int itemHeight, boolean isFree) {
        int storageWidth;
        boolean[] freeStorageCells;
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

  /**
   * Moves the selected item into a grid near the tapped cell. Its own cells are freed first so it
   * may overlap its old spot, then the tapped cell and its eight neighbours are tried in a fixed
   * order: here, right, left, up, down, down-right, down-left, up-right, up-left. On success the
   * item changes lists as needed and takes the new cells and rect; on failure its old cells are
   * taken again and a toast reports the lack of space.
   */
  private void placeItem(boolean inOnlineStorage, int slotX, int slotY)
  {
    TutorialManager tutorialManager = TutorialManager.GetInstance();
    // During a tutorial a placement the tutorial does not accept does nothing.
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
    
    // Per source: an online item staying in the online grid either lands on its old spot, which
    // only deselects, or marks online storage as changed; items switching grids move between the
    // two lists; equipped items leave the map and their slot images are cleared.
    if (selectedSlot != null)
    {
      if (itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE)
      {
        m_onlineSelectedRect.setEmpty();

        if (inOnlineStorage)
        {
          // Same position as before: the freed cells are taken again and the item is just
          // deselected, with no edit recorded.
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
          // If the item is missing from its list, its cells are taken again and the move is
          // abandoned.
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
        // An equipped item must be in the map under its current slot; if it is not, the move is
        // abandoned.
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
      
      // The chosen slot may be a neighbour of the tapped cell, so the final coordinates come from
      // it.
      slotX = selectedSlot.getSlotX();
      slotY = selectedSlot.getSlotY();
      
      updateFreeStorageCells(inOnlineStorage, slotX, slotY, itemWidth, itemHeight, false);
      setItemStorageCellRect(slotX, slotY, itemWidth, itemHeight, m_selectedInventoryItem);
      
      UserItem userItem = m_selectedInventoryItem.GetUserItem();
      SpellInfo spellInfo = null;
      if (userItem.hasSpellInfo())
        spellInfo = userItem.getSpellInfo();
      
      MediaManager mediaManager = MediaManager.GetInstance();
      int itemSoundId = mediaManager.GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
      mediaManager.PlaySound(itemSoundId, false, null, true);

      // The new slot is set after the sound lookup; GetItemSound uses the allowed slot, which
      // SetItemSlot keeps.
      m_selectedInventoryItem.SetItemSlot(selectedSlot);
      
      int clickedItemSlotp = selectedSlot.getItemSlot();
      if (itemSlotEnum != clickedItemSlotp && !TutorialManager.GetInstance().IsRunning())
      {
          String from = toItemSlotString(itemSlotEnum);
          String to = toItemSlotString(clickedItemSlotp);
          boolean successLog = logFlurryMoveEvent(from, to);
          if(!successLog)
              FlurryUtil.OnError("Move item in inventory.", "m_selectedInventoryItem = null in placeItem", "Inventory");
      }
      
      // Every completed placement counts as an unsaved edit.
      m_saveButton.setEnabled(true);
      
      hideSelectedItemLayout();
    }
    else
    {
      // No candidate fitted, so the cells freed at the start are taken again and occupancy matches
      // the unchanged position.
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
    
    if (tutorialManager.IsRunning())
    {
      if (inOnlineStorage)
        tutorialManager.OnEvent(TutorialManager.Event.FINISHED_PLACE_ITEM_IN_ONLINE_STORAGE);
      else
        tutorialManager.OnEvent(TutorialManager.Event.FINISHED_PLACE_ITEM_IN_OFFLINE_STORAGE);
    }
  }
  
  /**
   * One item as shown in the panel: its UserItem, icon bitmap, cached display name, usability flag
   * and, for stored items, the pixel rect inside its grid. Its ItemSlot is the item's current
   * position, changed through SetItemSlot as the player moves it.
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
      // canUse becomes false when the player's level is above a spell's maximum or below the
      // item's minimum, or when the item's gender or race is not the player's; UpdateCanUse
      // repeats the same test.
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
      
      // The display name is looked up once through StringTable from the item's name key.
      m_itemName = StringTable.GetInstance().GetString(userItem.getName());
    }
    
    /**
     * Builds an independent copy: a new UserItem with a fresh ItemSlot, copying optional fields
     * only when present so their has checks still match. The rect and bitmap are not copied, and
     * the constructor recomputes canUse and the name.
     */
    public InventoryItem Clone()
    {
      UserItem inventoryItem = m_userItem;
      ItemSlot itemSlot = inventoryItem.getItemSlot();
      int itemSlotEnum = itemSlot.getItemSlot();
      ItemSlot.Builder itemSlotBuilder = ItemSlot.newBuilder().setItemSlot(itemSlotEnum);
      
      // X and Y are copied only when both are present, so equipped items keep a slot without
      // coordinates.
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
     * UserItem is built through a builder, so a move builds a new UserItem with every field copied
     * and only the slot replaced.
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
    
    /**
     * Receives the item's icon. Null with a bitmap present recycles and clears it; null with none
     * loads the x_image fallback; a real bitmap is tinted through CreateModifiedBitmap when an HSL
     * modifier or color overlay is set. The result goes onto the item's slot view, or both hand
     * views for BOTH_HANDS; stored items are drawn by StorageView instead.
     */
    @Override
    public void SetBitmap(Bitmap bitmap, int imageSize)
    {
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
        
        // The empty spot also tints its fill by whether the item is usable.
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

	/**
	 * Handles taps on equipment slot views and the selected item's name. With nothing selected a
	 * tap selects the slot's item; with a selection a tap deselects, moves the item into an empty
	 * slot, or swaps it with the slot's occupant. Every completed move enables the save button.
	 */
	private class InventorySlotOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int clickedItemSlotEnum = toItemSlotEnum(v.getId());
			TutorialManager tutorialManager = TutorialManager.GetInstance();
			// -1 comes from the name text, which only deselects.
			if(clickedItemSlotEnum == -1)
			{
				if(m_selectedInventoryItem != null)
				{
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
					// A two-handed item is stored under BOTH_HANDS only, so a tap on an empty hand
					// looks there and highlights both hand views.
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
				
				// Taking an item out of online storage needs the player within home range.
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
				
				// Tapping either hand while a two-handed item is selected, or tapping the selected
				// item's own slot, deselects.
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
					if(tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.PLACE_ITEM_IN_EQUIPPED))
					{
						return;
					}
					
					//Move Item
					if(clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
					{
						// Restrictions are checked for real slots only; the empty spot accepts any
						// item.
						if(!checkUserItemRestrictions(m_selectedInventoryItem.GetUserItem()))
						{
							clearSelectedItem();
							return;
						}
						
					}
					
					
					
					final int selectedAllowedItemSlot = m_selectedInventoryItem.GetAllowedItemSlotEnum();
					
					
					// Refuses a slot that is neither the item's allowed slot, nor the empty spot,
					// nor a hand for a two-handed item; an item allowed only in CAPE tapped onto
					// HEAD gets the not-allowed toast.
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
					
					InventoryItem inventoryItem = m_equippedInventoryItems.get(clickedItemSlotEnum);
					
					// An empty hand view may still show a two-handed item; the target then becomes
					// BOTH_HANDS.
					if((inventoryItem == null) & (clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND || clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND))
					{
						inventoryItem = m_equippedInventoryItems.get(ItemSlotEnum.BOTH_HANDS);
						if(inventoryItem != null)
						{
							clickedItemSlotEnum = ItemSlotEnum.BOTH_HANDS;
						}
					}
					
					// A two-handed item tapped onto one free hand takes the other hand's item as
					// the occupant to swap.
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
					
					
					// No occupant: the selected item leaves its source, a grid list with its cells
					// freed or the equipped map with its images cleared, and is equipped on the
					// tapped slot, or under BOTH_HANDS for a two-handed item.
					if(inventoryItem == null)
					{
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
							// A failed removal returns with nothing moved.
							if(m_equippedInventoryItems.remove(selectedItemSlotEnum) == null)
							{
								m_stringBuilder.delete(0, m_stringBuilder.length());
								m_stringBuilder.append( "Failed to remove selected object from equippedInventoryItems. seleceted item slot:" ).append(ItemSlotEnum.getStringValue(selectedItemSlotEnum));
								
								return;
							}
							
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
						
						if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS & clickedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT)
						{
							ItemSlot itemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.BOTH_HANDS).build();
							
							ImageView imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.RIGHT_HAND);
							imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
							imageView = (ImageView)m_inventorySlotsMap.get(ItemSlotEnum.LEFT_HAND);
							imageView.setImageBitmap(m_selectedInventoryItem.GetBitmap());
							
							// BOTH_HANDS positions carry no coordinates.
							m_selectedInventoryItem.SetItemSlot(itemSlot);
							m_equippedInventoryItems.put(ItemSlotEnum.BOTH_HANDS, m_selectedInventoryItem);
						}
						else
						{
							ItemSlot itemSlot = ItemSlot.newBuilder().setItemSlot(clickedItemSlotEnum).build();
							((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
							
							m_selectedInventoryItem.SetItemSlot(itemSlot);
							m_equippedInventoryItems.put(clickedItemSlotEnum, m_selectedInventoryItem);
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
						
						// A two-handed item cannot replace one hand while both hand slots hold
						// separate items.
						if(selectedAllowedItemSlot == ItemSlotEnum.BOTH_HANDS && inventoryItemSlotEnum != ItemSlotEnum.BOTH_HANDS && ((clickedItemSlotEnum == ItemSlotEnum.RIGHT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND) != null && m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND) != null) || (clickedItemSlotEnum == ItemSlotEnum.LEFT_HAND && m_equippedInventoryItems.get(ItemSlotEnum.RIGHT_HAND) != null && m_equippedInventoryItems.get(ItemSlotEnum.LEFT_HAND) != null)))
						{
							TQToast.Show(m_resources.getString(R.string.cant_replace_both_with_not_empty), R.raw.error);
							clearSelectedItem();
							return;
						}
						
	
						// Swap with a stored item: the occupant goes to the grid the selected item
						// came from, at the selected item's old top-left if it fits there,
						// otherwise at the first free position found row by row.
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
							
							// The selected item's cells are freed first so the occupant may reuse
							// them.
							updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, true);
							
							
							if(canPlaceItem(online, selectedX, selectedY, inventoryWidth, inventoryHeight) == false)
							{
								int storageWidth = m_offlineStorageWidth;
								int storageHeight = m_offlineStorageHeight;
								
								if(online)
								{
									storageWidth = m_onlineStorageWidth;
									storageHeight = m_onlineStorageHeight;
								}
								
								// Row-major scan: the lowest row wins, then the lowest column
								// within it.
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
							
							if(canReplaceItems == false)
							{
								updateFreeStorageCells(online, selectedX, selectedY, selectedWidth, selectedHeight, false);
								
								TQToast.Show(m_resources.getString(R.string.cant_replace_not_enough_space), R.raw.error);
								clearSelectedItem();
								return;
							}
							
							// Each failed step undoes the earlier ones before returning.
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

							// The selected item is equipped under BOTH_HANDS for a two-handed
							// item, under its allowed slot, or under EMPTY_SPOT when that view was
							// tapped.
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
							
							
							m_equippedInventoryItems.put(newItemSlot.getItemSlot(), m_selectedInventoryItem);

							UserItem userItem = m_selectedInventoryItem.GetUserItem();
							
							SpellInfo spellInfo = null;
							
							if(userItem.hasSpellInfo())
							{
								spellInfo = userItem.getSpellInfo();
							}
							
							final int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(), userItem.getAllowedItemSlot().getItemSlot(), spellInfo);
							MediaManager.GetInstance().PlaySound(soundId, false, null, true);
							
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
							
							if(clickAllowedItemSlot == ItemSlotEnum.BOTH_HANDS)
							{
								if(selectedItemSlotEnum != ItemSlotEnum.BOTH_HANDS)
								{
									// A two-handed item in the empty spot can only replace a hand
									// whose other hand is free, and only from a hand slot.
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
								// A selected two-handed item can only be swapped for a one-handed
								// item.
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
							
							// Removal failures return with nothing moved, putting the selected
							// item back when the second removal fails.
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
								ImageView imageView = (ImageView) m_inventorySlotsMap.get(selectedItemSlotEnum);
								imageView.setSelected(false);	
							}
							
							
							ItemSlot newItemSlot = ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build();
							m_selectedInventoryItem.SetItemSlot(newItemSlot);
							
							((ImageView)v).setImageBitmap(m_selectedInventoryItem.GetBitmap());
							((InventorySlotImageView) v).SetFillRectColor(m_selectedInventoryItem.CanUse());
							m_equippedInventoryItems.put(ItemSlotEnum.EMPTY_SPOT, m_selectedInventoryItem);
							
							Bitmap bitmap = inventoryItem.GetBitmap();
							
							// The former empty-spot item moves into its own allowed slot, or under
							// BOTH_HANDS with both hand views.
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
				// Only paths that completed a move or swap reach this point, so the save button
				// marks unsaved edits.
				m_saveButton.setEnabled(true);
			}//else m_selectedInventoryItem == null end
			
			// The tutorial is told a placement finished after every tap that reaches the end,
			// selections and deselections included.
			if(tutorialManager.IsRunning())
			{
				tutorialManager.OnEvent(Event.FINISHED_PLACE_ITEM_IN_EQUIPPED);
			}
		}
		
		/**
		 * Maps a slot view id to its ItemSlotEnum value; the name text maps to -1 and any other id
		 * to 0.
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
	 *
	 * Handles taps on one storage grid. m_online picks which list and dimensions are used.
	 * m_storageSlotEnum is the slot value given to items placed here. m_selectedRect outlines the
	 * current selection in this grid.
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
				m_selectedRect = m_onlineSelectedRect;
			}
			else
			{
				m_storageSlotEnum = ItemSlotEnum.STORAGE;
				m_selectedRect = m_offlineSelectedRect;
			}
		}
		
		/**
		 * Returning true on down lets the detector receive the rest of the gesture, so
		 * onSingleTapUp fires.
		 */
		@Override
		public boolean onDown( MotionEvent e )
		{
			return true;
		}

		/**
		 * Handles one tap on a grid. A tap on an item re-places the selected item when it is the
		 * tapped one, swaps an equipped item with the tapped one, swaps two stored items, or
		 * selects the tapped item when nothing is selected. A tap on free cells places the
		 * selected item there through placeItem.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Converts the tap from pixels to a grid cell. With a cell width of 40 and a margin of
			// 4, x = 130 gives column 2. Placement uses these cell numbers, but hit-testing below
			// uses raw pixels.
			int x = (int)e.getX() / (Inventory.this.m_cellWidth + Inventory.this.m_storageCellMargin);
			int y = (int)e.getY() / (Inventory.this.m_cellHeight + Inventory.this.m_storageCellMargin);

			//check if the player is in home range
			if (null != Inventory.this.m_selectedInventoryItem) {

				int selectedItemSlotEnum = Inventory.this.m_selectedInventoryItem.GetItemSlot().getItemSlot();

				//if it is eq. to online or offline storage & it is a swap - check if player is in home range
				if (((selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE) && (!this.m_online))
					|| ((selectedItemSlotEnum != ItemSlotEnum.ONLINE_STORAGE) && (this.m_online))
					|| ((selectedItemSlotEnum == ItemSlotEnum.ONLINE_STORAGE) && (this.m_online)))
				{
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
				// Hit testing compares the raw tap pixels with each item's rect.
				while (index < inventoryItemsListSize) {
					InventoryItem inventoryItem = inventoryItemsList.get(index);
					Rect destRect = inventoryItem.GetDestRect();

					if (destRect.contains((int)e.getX(), (int)e.getY()))
					{
						if (null != Inventory.this.m_selectedInventoryItem)
						{
							ItemSlot selectedItemSlot = Inventory.this.m_selectedInventoryItem.GetItemSlot();
							int selectedItemSlotEnum = selectedItemSlot.getItemSlot();

							// The selection outline is the item's rect shrunk by 1 pixel, so only
							// a tap on the selected item itself contains it. That tap goes to
							// placeItem, which moves the top-left to the tapped cell or a
							// neighbour, and only deselects when the result is the old position.
							if ((selectedItemSlotEnum == this.m_storageSlotEnum) && (destRect.contains(this.m_selectedRect)))
							{
								if (tutorialManager.IsRunning()) {

									TutorialManager.Event event;

									if (this.m_online) {
										event = TutorialManager.Event.DESELECT_ITEM_FROM_ONLINE_STORAGE;
									} else {
										event = TutorialManager.Event.DESELECT_ITEM_FROM_OFFLINE_STORAGE;
									}

									if (!tutorialManager.OnEvent(event))
										return true;
								}

								placeItem(this.m_online, x, y);

								return true;
							}
							else if ((selectedItemSlotEnum != ItemSlotEnum.STORAGE)
									 && (selectedItemSlotEnum != ItemSlotEnum.ONLINE_STORAGE))
							{
								if (selectedItemSlotEnum != ItemSlotEnum.EMPTY_SPOT) {

									// The tapped item will be equipped, so its restrictions are
									// checked unless it goes to the empty spot.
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

								// Slot rules mirror the slot handler: a two-handed tapped item
								// needs a hand slot whose other hand is free, a two-handed
								// selected item needs a one-handed tapped item, and otherwise the
								// slots must match.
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

									// The tapped item takes the selected item's old place:
									// BOTH_HANDS for a two-handed item, its allowed slot, or the
									// empty spot.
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

									// The selection is cleared after the swap and the save button
									// marks the edit.
									Inventory.this.m_selectedInventoryItem = null;
									hideSelectedItemLayout();

									Inventory.this.m_saveButton.setEnabled(true);
									return true;
								}
								else
								{
									// No room anywhere: the tapped item's cells are taken again.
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
									// Both blocks were freed; the selected item is tried at the
									// tapped cell, then the tapped item at the old position. Each
									// failure restores all four cell blocks to their starting
									// state.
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

										// Across grids the items also change lists;
										// m_onlineStorageChanged is set when the online list gains
										// or loses an item.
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

											// A failed list removal undoes both new placements and
											// restores both old ones.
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

										// The tapped item gets the selected item's old rect and
										// slot, its grid included.
										setItemStorageCellRect(	selectedItemSlotX,
																selectedItemSlotY,
																clickedItemWidth,
																clickedItemHeight,
																inventoryItem);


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
										// The tapped item does not fit the old position: the
										// selected item's tentative cells are freed and both
										// original blocks taken again.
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
									// The selected item does not fit at the tapped cell: both
									// original blocks are taken again.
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
							// Nothing selected: the tapped item becomes selected and outlined. In
							// a tutorial, one specific user item id raises the resurrection-spell
							// event, and other items need the tutorial to accept the selection.
							if (tutorialManager.IsRunning()) {

								UserItem userItem = inventoryItem.GetUserItem();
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

							// The outline is the item's rect inset by 1 pixel on each side; that
							// inset is what later tells a tap on the selected item apart from
							// other taps.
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
				placeItem(this.m_online, x, y);
			}

			return true;
		}
	}

    // the view that implements the cells and manages touches on the inventory
    private class StorageView extends View {
        private boolean m_online;
        private GestureDetector m_gestureDetector;
        private Rect m_selectedRect;
        private Paint m_paint;
        private Paint m_fillPaint;
        private Rect m_rect;
        private boolean m_notifyFirstDraw;

        /**
         * Translucent fills behind stored items: red for items the player cannot use, green
         * otherwise.
         */
        private final int m_redColor = Color.argb(80, 150, 0, 0);
        private final int m_greenColor = Color.argb(80, 0, 50, 0);

        public StorageView(Context context, boolean online) {
            super(context);

            m_online = online;

            m_gestureDetector = new GestureDetector(
                    new StorageGestureListener(m_online));

            // Shares the Inventory's selection rect by reference, so outlines set by the listener
            // are drawn here without copying.
            if (online) {
                m_selectedRect = m_onlineSelectedRect;
            }
            else {
                m_selectedRect = m_offlineSelectedRect;
            }

            // The selection outline is an orange 2-pixel stroke.
            m_paint = new Paint();
            m_paint.setStrokeWidth(2);
            m_paint.setColor(Color.rgb(255, 96, 0));
            m_paint.setStyle(Paint.Style.STROKE);

            m_fillPaint = new Paint();
            m_fillPaint.setColor(m_redColor);
            m_fillPaint.setStyle(Paint.Style.FILL);

            m_rect = new Rect();

            m_notifyFirstDraw = false;
        }

        /**
         * All touches go to the gesture detector, which calls the StorageGestureListener made for
         * this grid.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return m_gestureDetector.onTouchEvent(event);
        }

        public void SetNotifyFirstDraw(boolean notify)
        {
            m_notifyFirstDraw = notify;
        }

        /**
         * Draws the cell grid, then each stored item with its usability fill and centred icon,
         * then the selection outline, then fires the one-time tutorial event if armed.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            final ArrayList<InventoryItem> inventoryItemsList;

            final int storageWidth;
            final int storageHeight;
            if (m_online) {
                inventoryItemsList = m_onlineStorageInventoryItems;

                storageWidth = m_onlineStorageWidth * m_cellWidth;
                storageHeight = m_onlineStorageHeight * m_cellHeight;
            }
            else {
                storageWidth = m_offlineStorageWidth * m_cellWidth;
                storageHeight = m_offlineStorageHeight * m_cellHeight;

                inventoryItemsList = m_offlineStorageInventoryItems;
            }

            // draw the storage cells
            final Bitmap cellBitmap = m_cellBitmap;
            final int cellWidth = m_cellWidth;
            final int cellHeight = m_cellHeight;
            // The loop limit is the cells' total width without margins while the step includes the
            // margin: 6 columns of 40 pixels and a 4-pixel margin give a limit of 240 and x = 0,
            // 44, 88, 132, 176, 220, exactly 6 cells.
            for (int i = 0; i < storageWidth; i += cellWidth +
                    m_storageCellMargin) {
                for (int j = 0; j < storageHeight; j += cellHeight +
                        m_storageCellMargin) {
                    canvas.drawBitmap(cellBitmap, i, j, null);
                }
            }

            // draw the items
            int inventoryItemsListSize = inventoryItemsList.size();
            for (int i = 0; i < inventoryItemsListSize; ++i) {
                final InventoryItem item = inventoryItemsList.get(i);
                final Bitmap bitmap = item.GetBitmap();

                // Items whose bitmap has not arrived are skipped.
                if (bitmap != null) {
                    m_rect.set(item.GetDestRect());

                    // Icons are scaled by the density factor, never below 1, then centred by
                    // insetting the rect; a 120 by 88 rect and an 80 by 80 icon are inset by 20
                    // and 4.
                    final double densityScaleFactor =
                            Math.max(
                                    m_resourceManager.GetDensityScaleFactor(),
                                    1.0);

                    final int bitmapWidth = (int)(bitmap.getWidth() *
                            densityScaleFactor);

                    final int bitmapHeight = (int)(bitmap.getHeight() *
                            densityScaleFactor);

                    if (!item.CanUse()) {
                        m_fillPaint.setColor(m_redColor);
                    }
                    else {
                        m_fillPaint.setColor(m_greenColor);
                    }

                    canvas.drawRect(m_rect, m_fillPaint);

                    // need to center the bitmap since it might be scaled.
                    m_rect.inset(
                            Math.max(0, (m_rect.width() - bitmapWidth) / 2),
                            Math.max(0, (m_rect.height() - bitmapHeight) / 2));

                    canvas.drawBitmap(bitmap, null, m_rect, null);
                }
            }

            if (!m_selectedRect.isEmpty()) {
                canvas.drawRect(m_selectedRect, m_paint);
            }

            // The tutorial notification fires once, then disarms.
            if (m_notifyFirstDraw) {
                TutorialManager.GetInstance().OnEvent(
                        TutorialManager.Event.INVENTORY_ON_FIRST_DRAW);

                m_notifyFirstDraw = false;
            }
        }

        /**
         * Ignores the measure specs and reports the grid's own size; 6 columns of 40 pixels with a
         * 4-pixel margin measure 6 * 40 + 5 * 4 = 260 wide.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int desiredWidth =
                    m_offlineStorageWidth * m_cellWidth +
                    (m_offlineStorageWidth - 1) * m_storageCellMargin;
            int desiredHeight =
                    m_offlineStorageHeight * m_cellHeight +
                    (m_offlineStorageHeight - 1) * m_storageCellMargin;

            if (m_online) {
                desiredWidth =
                        m_onlineStorageWidth * m_cellWidth +
                                (m_onlineStorageWidth - 1) * m_storageCellMargin;
                desiredHeight =
                        m_onlineStorageHeight  * m_cellHeight  +
                                (m_onlineStorageHeight  - 1) * m_storageCellMargin;
            }

            setMeasuredDimension(desiredWidth, desiredHeight);
        }
    }
}
