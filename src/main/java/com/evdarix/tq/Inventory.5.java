package com.evdarix.tq;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.utils.Recycler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inventory panel. It holds the full item list plus three derived lists (equipped, offline
 * storage, online storage) that are rebuilt from it, and it draws a progress animation over its
 * children.
 */
public class Inventory extends RelativeLayout {

	private GameFrameView m_gameFrameView;
	private ResourceManager m_resourceManager;
	private Resources m_resources;
	private Bitmap m_expandBitmap;
	private Bitmap m_contractBitmap;
	private ArrayList<InventoryItem> m_inventoryItemsList;
	private HashMap<Integer, InventoryItem> m_equippedInventoryItems;
	private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
	private ArrayList<InventoryItem> m_onlineStorageInventoryItems;
	private boolean m_needToReload;
	
    private int m_cellWidth;
    private int m_cellHeight;
    
    private int m_storageCellMargin;
    
    private ButtonView m_offlineStorageButton;
    private ButtonView m_onlineStorageButton;
    private ButtonView m_saveButton;
    private ButtonView m_sellButton;
    private ButtonView m_useButton;
    private ButtonView m_dropButton;
    private ButtonView m_storeButton;
    private ButtonView m_helpButton;
    private ButtonView m_infoButton;
    private ButtonView m_expandButton;
    
    private StorageView m_offlineStorageView;
    private StorageView m_onlineStorageView;
    
    private View m_selectedItemLayout;
    
    private ProgressAnimation m_progressAnimation;

	/**
	 * If the expand button has not been set, outRect is left unchanged, so callers should not rely
	 * on it being filled.
	 */
	public void GetExpandButtonGlobalVisibleRect(Rect outRect){
    	if(m_expandButton != null){
        	m_expandButton.getGlobalVisibleRect(outRect);
    	}
    }
    
    /**
     * Returns the screen rect of a storage cell span, offset from whichever storage view is
     * currently shown. With cell 40x40, margin 4, column 2, row 1 and a 2x2 item: left 88, top 44,
     * right 168, bottom 128 before the offset.
     */
    public Rect GetStorageCellRect(int gridColumn, int gridRow, int itemWidth, int itemHeight){
    	int left = (m_cellWidth * gridColumn) + (m_storageCellMargin * gridColumn);
    	int top = (m_cellHeight * gridRow) + (m_storageCellMargin * gridRow);
		int right = left + (m_cellWidth * itemWidth) + ((itemWidth - 1) * m_storageCellMargin) - m_storageCellMargin;
		int bottom = top + (m_cellHeight * itemHeight) + ((itemHeight - 1) * m_storageCellMargin);
		Rect rect = new Rect();
		// The origin comes from the visible storage view, not from a caller flag, so the result
		// depends on which storage tab is showing.
		if(m_onlineStorageView.isShown()){
			m_onlineStorageView.getGlobalVisibleRect(rect);
		}else{
			m_offlineStorageView.getGlobalVisibleRect(rect);
		}
		rect.set(rect.left + left, rect.top + top, rect.left + right, rect.top + bottom);
		return rect;
    }

    /**
     * The flag only chooses which list to search. The screen origin still comes from whichever
     * storage view is shown. Returns null when no item in that list has the given user item id.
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
					// The destination rect is relative to its storage view, so it is shifted by
					// the view's global position to give screen coordinates.
					rect.set(rect.left + itemRect.left, rect.top + itemRect.top, rect.left + itemRect.right, rect.top + itemRect.bottom);
		    		return rect;
		    	}
	    	}
    	}
    	return null;
    }

    /**
     * Forwards the first-draw flag to only one of the two storage views.
     */
    public void SetNotifyFirstDraw(boolean notify, boolean isOnlineStorage){
    	if(isOnlineStorage){
    		m_onlineStorageView.SetNotifyFirstDraw(notify);
    	}else{
    		m_offlineStorageView.SetNotifyFirstDraw(notify);
    	}
    }

    /**
     * True only for the two ring slots and the two wrist slots.
     */
    public boolean CheckIfItemIsIcon(int itemSlot){
		return (ItemSlot.ItemSlotEnum.RIGHT_RING == itemSlot || ItemSlot.ItemSlotEnum.RIGHT_WRIST == itemSlot || ItemSlot.ItemSlotEnum.LEFT_WRIST == itemSlot || ItemSlot.ItemSlotEnum.LEFT_RING == itemSlot);
    }
    
    /**
     * Called when the player level has been updated
     */
    public void OnPlayerLevelUp(){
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
    	// The animation is rebuilt only when the size changes, centred on the panel's new width
    	// and height.
    	if(changed){
    		m_progressAnimation = new ProgressAnimation(((right - left) / 2), ((bottom - top) / 2));
    		m_progressAnimation.SetOnCancelListener(new ProgressAnimation.OnCancelListener() {
				
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void OnCancel() {
    				// Cancelling re-enables touch, closes the panel and marks this inventory for
    				// re-initialisation before telling the game frame.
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
    	// The animation is drawn after the children so it appears above them.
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
    	// All three derived lists are cleared first, so rebuilding never duplicates entries. The
    	// full list itself is left untouched.
    	m_equippedInventoryItems.clear();
    	m_offlineStorageInventoryItems.clear();
    	m_onlineStorageInventoryItems.clear();
    	for(InventoryItem inventoryItem : m_inventoryItemsList){
    		addInventoryItemToVisibleList(inventoryItem);
    	}
    	// Reset only after every item has been placed.
    	m_needToReload = false;
    }

    private void addInventoryItemToVisibleList(InventoryItem inventoryItem){
    	// A clone is stored so the visible lists never share instances with the full list.
    	InventoryItem newInventoryItem = inventoryItem.Clone();
    	ItemSlot itemSlot = newInventoryItem.GetItemSlot();
    	int itemSlotEnum = itemSlot.getItemSlot();
    	m_resourceManager.LoadImage(newInventoryItem.GetBitmapFileName(), newInventoryItem, -1, false);
    	// Any slot other than the two storage slots counts as equipped, keyed by slot. A second
    	// item with the same slot replaces the first.
    	if(itemSlotEnum != ItemSlot.ItemSlotEnum.STORAGE && itemSlotEnum != ItemSlot.ItemSlotEnum.ONLINE_STORAGE){
    		m_equippedInventoryItems.put(itemSlotEnum, newInventoryItem);
    	}else{
    		itemSlot = newInventoryItem.GetItemSlot();
    		// Storage items get their cell rect from their grid position and their size in cells
    		// before they are added to a list.
    		setItemStorageCellRect(itemSlot.getSlotX(), itemSlot.getSlotY(), newInventoryItem.GetItemWidth(), newInventoryItem.GetItemHeight(), newInventoryItem);
    		if(itemSlotEnum == ItemSlot.ItemSlotEnum.ONLINE_STORAGE){
    			m_onlineStorageInventoryItems.add(newInventoryItem);
    		}else{
    			m_offlineStorageInventoryItems.add(newInventoryItem);
    		}
    	}
    }

	/**
	 * Each bitmap is recycled and its view background is then cleared, so the view never tries to
	 * draw a recycled bitmap.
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

		// Only the empty-slot view's background is checked for null. The other slot views below
		// are read on the assumption that it was set.
		InventorySlotImageView emptySpotView = (InventorySlotImageView)findViewById(R.id.emptySpotView);
		StateListDrawable thisDrawable = (StateListDrawable) emptySpotView.getBackground();
		if(thisDrawable != null){
			// The background is expected to be a StateListDrawable whose current state is a
			// BitmapDrawable.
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
	
	private void loadBitmaps(){
		// If the 16-bit background fails to load, the default background colour is used instead.
		Bitmap bitmap = m_resourceManager.Load16BitImage(R.drawable.inventory_background);
		if(bitmap == null){
			this.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
		}else{
			this.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		
		// Wrapped as a drawable so recycleBitmaps can later reach its bitmap through the view
		// background.
		Drawable drawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.selected_slot_background));
		m_selectedItemLayout.setBackgroundDrawable(drawable);
		
		m_offlineStorageButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_offline_btn));
        // The offline storage tab starts out selected.
        m_offlineStorageButton.setSelected(true);
		m_onlineStorageButton.SetButtonBitmap(m_resourceManager.LoadImage(R.drawable.storage_online_btn));
		// Both expand and contract bitmaps are kept in fields so recycleBitmaps can recycle them
		// directly.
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

		InventorySlotImageView emptySpotView = (InventorySlotImageView)findViewById(R.id.emptySpotView);
		// Each slot background is scaled to the display density before being handed to its slot
		// view.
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
}
