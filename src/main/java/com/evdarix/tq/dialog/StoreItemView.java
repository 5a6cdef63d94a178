/*
 * Shows one store item as a reusable row: an image plus gold and gem price texts held in child
 * views found by id. SetStoreItem records the item, its image id and its prices. The bitmap
 * arrives later through SetBitmap, which keeps it only if its id matches the current image id.
 * onLayout binds the child views and applies any drawable or prices set before they existed.
 * Recycle frees the shown bitmap and clears the state so the row can take another item; it and
 * SetBitmap are synchronized against each other.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.tq.AnimatedDrawable;
import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.StoreItem;

public class StoreItemView extends LinearLayout implements BitmapContainer
{

	// members
	private Item			m_item;
	/**
	 * The child views stay null until the first changed layout finds them.
	 */
	private ImageView		m_imageView;
	private TQTextView m_goldTextView;
	private TQTextView m_gemsTextView;
	private int			m_goldPrice;
	private int			m_gemsPrice;
	/**
	 * Holds the drawable until the image view exists; onLayout hands it over and clears it.
	 */
	private AnimatedDrawable	m_drawable = null;
	/**
	 * Compared against the id of each incoming bitmap in SetBitmap.
	 */
	private int				m_imageId;


	// constructors
	public StoreItemView(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		setEnabled(false);
	}

	public StoreItemView(Context context)
	{
		super(context);
		setEnabled(false);
	}

	public int GetGoldPrice()
	{
		return m_goldPrice;
	}

	public int GetGemsPrice()
	{
		return m_gemsPrice;
	}

	public int GetItemId()
	{
		// Throws NullPointerException before SetStoreItem or after Recycle, since m_item is null
		// then.
		return m_item.getId();
	}
	
	public Item GetItem()
	{
		return m_item;
	}
	
	public int GetImageId() 
	{
		return m_imageId;
	}

	public synchronized void Recycle()
	{
		if (m_imageView != null)
		{
			// The cast assumes every image set on this view is an AnimatedDrawable; the bitmap is
			// detached from the view before it is recycled.
			AnimatedDrawable drawable = (AnimatedDrawable)m_imageView.getDrawable();
			m_imageView.setImageDrawable(null);
			if (drawable != null)
			{
				drawable.getBitmap().recycle();
			}
		}
		if (m_goldTextView != null)
		{
			m_goldTextView.setText("");
		}
		if (m_gemsTextView != null)
		{
			m_gemsTextView.setText("");
		}
		m_item = null;
		m_drawable = null;
		m_goldPrice = 0;
		m_gemsPrice = 0;
	}
	
	
	public void SetStoreItem(StoreItem storeItem)
	{
		m_item = storeItem.getItem();
		
		// The image id falls back to the item id when the item has none.
		if (m_item.hasImageId())
		{
			m_imageId = m_item.getImageId();
		}
		else
		{
			m_imageId = m_item.getId();
		}
		
		// get prices
		m_goldPrice = storeItem.getGoldPrice();
		m_gemsPrice = storeItem.getGemsPrice();
		// A price of zero or less shows as empty text.
		if (m_goldPrice > 0)
		{
			setGoldValue(String.valueOf(m_goldPrice));
		}
		else
		{
			setGoldValue("");
		}	
		if (m_gemsPrice > 0)
		{
			setGemsValue(String.valueOf(m_gemsPrice));
		}						
		else
		{
			setGemsValue("");
		}		
	}


	public void SetImage(Bitmap bitmap)
	{
		// A null bitmap keeps any drawable already stored.
		if (bitmap != null)
		{
			m_drawable = new AnimatedDrawable(getResources(), bitmap, 1);
		}
		
		if (m_imageView != null)
		{
			m_imageView.setImageDrawable(m_drawable);
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Children are looked up only on a changed layout, and any prices set earlier are written
		// then.
		if (changed)
		{
			m_imageView = (ImageView)findViewById(R.id.itemImage);
			if (m_drawable != null)
			{
				m_imageView.setImageDrawable(m_drawable);
				m_drawable = null;
			}
			m_goldTextView = (TQTextView)findViewById(R.id.goldValue);
			if (m_goldPrice > 0)
			{
				m_goldTextView.setText(String.valueOf(m_goldPrice));
			}
			m_gemsTextView = (TQTextView)findViewById(R.id.gemsValue);
			if (m_gemsPrice > 0)
			{
				m_gemsTextView.setText(String.valueOf(m_gemsPrice));
			}
		}

		super.onLayout(changed, left, top, right, bottom);
	}


	private void setGoldValue(String value)
	{
		if (m_goldTextView != null)
		{
			m_goldTextView.setText(value);
		}
	}


	private void setGemsValue(String value)
	{
		if (m_gemsTextView != null)
		{
			m_gemsTextView.setText(value);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			// Returning true for ACTION_DOWN keeps the gesture coming to this view, so ACTION_UP
			// can fire the click; other actions return false.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				performClick();
				break;
			default:
				return false;
		}
		
		return true;
	}


	@Override
	public synchronized void SetBitmap(Bitmap bitmap, int id)
	{
		// The row may have moved on to another item, so a bitmap with a different id is recycled
		// instead of shown.
		if (m_item != null && id == m_imageId)
		{
			if (bitmap != null)
			{
				// -1 marks an absent overlay or modifier
				long colorOverlay = -1L;
				int hslModifier = -1;
				if (m_item.hasColorOverlay())
				{
					colorOverlay = m_item.getColorOverlay();
				}
				if (m_item.hasHslModifier())
				{
					hslModifier = m_item.getHslModifier();
				}
				// A modified copy is built only when a color overlay or an HSL modifier is
				// present.
				if (-1L != colorOverlay || -1 != hslModifier)
				{
					bitmap = ResourceManager.CreateModifiedBitmap(bitmap, colorOverlay, hslModifier);
				}
			}
			else
			{
				// A missing bitmap is replaced by the placeholder drawable resource.
				bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
			}
			
			SetImage(bitmap);
		}
		else
		{
			if (bitmap != null)
			{
				bitmap.recycle();
			}
		}
	}
	

}
