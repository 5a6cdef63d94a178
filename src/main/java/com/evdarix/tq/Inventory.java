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

/**
 * A RelativeLayout that holds both the inventory views and the inventory state: equipped items, a
 * cached item list, and the offline and online storage grids. As an Android view, it should only
 * be touched on the UI thread.
 */
public class Inventory extends RelativeLayout {
    
    private static final String TAG = "Inventory";
    
    private static final int SELECTED_ITEM_SLOT = -1;
    /**
     * Package-private, so other classes in com.evdarix.tq can read it without an Inventory
     * instance.
     */
    static final int DEFAULT_ATTACK_RANGE = 250;
    
    private UserItem m_currWeaponUserItem; // Currently equipped weapon
    private HashMap<Integer, InventoryItem> m_equippedInventoryItems; // Contains equipped inventory items
    private ArrayList<InventoryItem> m_inventoryItemsList; // A cached list of inventory items
    private ArrayList<InventoryItem> m_onlineStorageInventoryItems; // Online storage items
    private ArrayList<InventoryItem> m_offlineStorageInventoryItems; // Offline storage items
    private HashMap<Integer, ImageView> m_inventorySlotsMap;
    
    private int m_gender;
    private int m_race;
    private boolean m_isInit;
    /**
     * The explicit false matches Java's default for boolean fields, so it behaves the same as the
     * other flags here.
     */
    private boolean m_waitingForUpdateStorageResponse = false;

    private Context m_context;
    private GameFrameView m_gameFrameView;
    private ConnectionManager m_connectionManager;
    private Resources m_resources;
    private ResourceManager m_resourceManager;
    
    private int m_topPadding;
    private View m_selectedItemLayout;
    private InventoryItem m_selectedInventoryItem;
    private Rect m_offlineSelectedRect;
    private Rect m_onlineSelectedRect;
    
    private Bitmap m_expandBitmap;
    private Bitmap m_contractBitmap;
    
    private ProgressAnimation m_progressAnimation;
    private TQTextView m_selectedItemTextView;
    private boolean m_needToReload;
    private int[] m_itemsHslModifiers;
    private long[] m_itemsColorOverlays;
    private int[] m_visibleItemsIds;
    private int[] m_visibleItemsImageIds;

    /**
     * SparseBooleanArray keys on primitive ints without boxing, and get(key) returns false for a
     * slot that was never put.
     */
    private SparseBooleanArray m_freeEquippedItemSlots; // Empty equipped items slots
    
    private boolean m_storageViewExpanded;
    private StringBuilder m_stringBuilder;
    
    private ScrollView m_scrollView;
    
    // Offline & Online storage
    private StorageView m_offlineStorageView;
    private boolean[] m_freeOfflineStorageCells; // Storage model, holds the free cells
    /**
     * This count sits beside m_freeOfflineStorageCells and needs updating whenever a cell in that
     * array changes state.
     */
    private int m_numOfFreeOfflineStorageCells; // Total number of free cells in storage

    private StorageView m_onlineStorageView;
    private boolean[] m_freeOnlineStorageCells;
    private int m_numOfFreeOnlineStorageCells;
    
    private Bitmap m_cellBitmap;
    private int m_cellWidth;
    private int m_cellHeight;
    
    private int m_offlineStorageWidth;
    private int m_offlineStorageHeight;
    private int m_offlineStorageMeasuredHeight;
    
    private int m_onlineStorageWidth;
    private int m_onlineStorageHeight;
    private int m_onlineStorageMeasuredHeight;
    
    private int m_storageCellMargin; // Free cell right and bottom margin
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
    
    private String m_baseText;
    private String m_baseText2;
    
    private boolean m_onlineStorageChanged;
    private long m_toastLastStrUpdateTime;
    private long m_toastLastUpdateTime;
    private long m_toastTimer;
    private ExpandAnimation m_expandAnimation;
    
}
