/*
 * Represents one action button, tied to a game object, with a title and an image taken from a
 * drawable, a prepared bitmap or a plain icon bitmap. GetView inflates the action_item layout and
 * fills it from whichever source is set. SetIcon passes this item to ResourceManager as the
 * container for the loaded image, and SetBitmap frames that image in an avatar for non-item game
 * objects and marks dead ones with a darkened overlay and a skull. SetImageView greys part of the
 * icon in proportion to a remaining cooldown, and Update toggles the pressed state to make the
 * button flicker. Dismiss stops updates and either cancels a pending load or recycles the shown
 * bitmaps.
 */
package com.evdarix.tq.dialog;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameObject;
import com.evdarix.tq.MultiBearingGameObject;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;

import org.osmdroid.util.GeoPoint;

public class ActionItem implements BitmapContainer{

	// Action name
	private String m_title;

	// Action icon
	private Drawable m_icon;

	//Action Bitmap
	private Bitmap m_bitmap;
	/**
	 * Plain icon that the cooldown image is drawn from; m_bitmap holds a derived image, such as a
	 * cooldown frame or a bitmap that arrived before a view existed.
	 */
	private Bitmap m_iconBitmap;
	
	private ImageView m_img;
	private TQTextView m_text;
	private View m_view;

	// Action id
	private int m_actionId = -1;

	// Action sticky 
	private boolean m_sticky;

	// Action selected
	private boolean m_selected;
	private GeoPoint m_geoPoint;
	/**
	 * Set by Dismiss and cleared by GetView; while it is true, Update and SetBitmap do nothing.
	 */
	private boolean m_dismissed;
	private GameObject m_gameObject;
	private boolean m_needToFlicker;
	private boolean m_isPressed;
	/**
	 * Time of the last flicker toggle on the System.currentTimeMillis clock, not the timeMS passed
	 * to Update.
	 */
	private long m_lastUpdateTime;

	private final long FLICKER_TIME_INTERVAL = 500; //milli - seconds
	private GameObject.Type m_type;
	/**
	 * When false, Dismiss recycles neither the shown bitmap nor m_bitmap.
	 */
	private boolean m_recycleBitmap = true;
	/**
	 * A value of -1 in this and m_hslModifier means no modification; SetBitmap calls
	 * CreateModifiedBitmap only when either is above -1.
	 */
	private long m_colorOverlay;
	private int m_hslModifier;
	/**
	 * Set by SetIcon and cleared by SetBitmap; Dismiss uses it to choose between cancelling a load
	 * and recycling bitmaps.
	 */
	private String m_iconPath;

	/**
	 * Constructor
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		m_title = title;
		m_icon = icon;
		m_actionId = actionId;
		m_gameObject = null;
		m_dismissed = false;
	}
	
	public void SetTextView(String status)
	{
		// A non-null status adds a second line under the title; nothing happens before GetView has
		// set m_text.
		if(status != null)
		{
			if (m_text != null)
			{
				m_text.setText(m_title + "\n" + status);
			}
		}
		else
		{
			if (m_text != null)
			{
				m_text.setText(m_title);
			}
		}
	}
	
	public void SetImageView(long movementCoolDown, int cooldownTimer)
	{
		// A cooldown of 0 frees the derived frame and shows the plain icon again; any other value
		// needs m_iconBitmap to be set, since its size and pixels are the source.
		if (0 == movementCoolDown)
		{
			if (m_bitmap != null)
			{
				m_bitmap.recycle();
				m_bitmap = null;
			}
			if (m_img != null)
			{
				m_img.setImageBitmap(m_iconBitmap);
			}
		}
		else
		{
			if (m_bitmap == null)
			{
				// Created once and redrawn on each call, so repeated cooldown ticks reuse one
				// bitmap.
				m_bitmap = Bitmap.createBitmap(m_iconBitmap.getWidth(), m_iconBitmap.getHeight(), Bitmap.Config.ARGB_4444);
			}
			
			Canvas tempCanvas = new Canvas(m_bitmap);
						
			// The whole icon is drawn in colour first, then the top band is drawn again through a
			// zero-saturation filter, which leaves that band grey.
			tempCanvas.drawBitmap(m_iconBitmap, 0, 0, null);
			ColorMatrix cm = new ColorMatrix();

			 float saturation = 0;
			 cm.setSaturation(saturation);

			 ColorMatrixColorFilter filter = new ColorMatrixColorFilter( cm);

			 Paint paint = new Paint();
			 paint.setColorFilter(filter);
			 
			 // Example: height 64 with cooldown 250 of 1000 gives top 16, so the top 16 rows are
			 // grey, and the band shrinks as the cooldown counts down. Multiplying before dividing
			 // keeps the ratio from truncating to 0.
			 int top = (int)(m_iconBitmap.getHeight() * movementCoolDown / cooldownTimer);
			 Rect rect = new Rect(0, 0, m_iconBitmap.getWidth(), top);
			 tempCanvas.drawBitmap(m_iconBitmap, rect, rect, paint);
			 
			if (m_img != null)
			{
				m_img.setImageBitmap(m_bitmap);
			}
		}
	}

	/**
	 * Constructor
	 */
	public ActionItem() {
		this(-1, null, null);
	}

	/**
	 * Constructor
	 * @param actionId Action id of the item
	 * @param title Title of the item
	 */
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	/**
	 * Constructor
	 * @param icon Icon to use
	 */
	public ActionItem(Drawable icon) {
		this(-1, null, icon);
	}
    
	/**
	 * Constructor
	 * @param actionId Action id for this action
	 * @param icon Icon to use
	 */
	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	/**
	 * Set the game object of this action
	 * @param game_object game object
	 */
	public void SetGameObject(GameObject game_object) {
		m_gameObject = game_object;
	}

	public GameObject GetGameObject() {
		return m_gameObject;
	}
	
	/**
	 * Set action title
	 * @param title action title
	 */
	public void setTitle(String title) {
		m_title = title;
	}

	/**
	 * Get action title
	 * @return action title
	 */
	public String getTitle() {
		return this.m_title;
	}

	/**
	 * Set action icon
	 * @param icon {@link Drawable} action icon
	 */
	public void setIcon(Drawable icon) {
		this.m_icon = icon;
	}

	public void SetIconBitmap(int bmpId)
	{
		ResourceManager resMgr = ResourceManager.GetInstance();
		Bitmap bitmap = resMgr.LoadImage(bmpId);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		m_iconBitmap = bitmap;
	}

	
	public void SetIcon(String imgFilename, long overlayColor, int hslModifier)
	{
		// The modifiers are stored before the load starts because SetBitmap applies them when the
		// image arrives.
		m_colorOverlay = overlayColor;
		m_hslModifier = hslModifier;
		m_iconPath = imgFilename;
		ResourceManager resMgr = ResourceManager.GetInstance();
		resMgr.LoadImage(imgFilename, this, -1, true);
	}
	
	/**
	 * Get action icon
	 * @return  {@link Drawable} action icon
	 */
	public Drawable getIcon() {
		return this.m_icon;
	}

	/**
	 * Set action id
	 * @param actionId Action id for this action
	 */
	public void setActionId(int actionId) {
		m_actionId = actionId;
	}

	/**
	 * @return Our action id
	 */
	public int getActionId() {
		return m_actionId;
	}

	/**
	 * Set sticky status of button
	 * @param sticky true for sticky
	 */
	public void setSticky(boolean sticky) {
		m_sticky = sticky;
	}

	/**
	 * @return true if button is sticky
	 */
	public boolean isSticky() {
		return m_sticky;
	}

	/**
	 * Set selected flag;
	 * @param selected Flag to indicate the item is selected
	 */
	public void setSelected(boolean selected) {
		m_selected = selected;
	}

	/**
	 * Check if item is selected
	 * @return true or false
	 */
	public boolean isSelected() {
		return m_selected;
	}
	
	public void SetNeedToFlicker(boolean value)
	{
		m_needToFlicker = value;
	}
	
	public void Update(long timeMS)
	{
		if (!m_dismissed)
		{
			if (m_needToFlicker && (m_view != null))
			{
				// Flickering runs on wall-clock time and ignores timeMS; the state toggles at most
				// once per FLICKER_TIME_INTERVAL, so more frequent calls keep the current state.
				long currentTime = System.currentTimeMillis();
				long timeSinceLastFlicker = currentTime - m_lastUpdateTime;
				if (timeSinceLastFlicker >= FLICKER_TIME_INTERVAL)
				{
					m_lastUpdateTime = currentTime;
					m_isPressed = !m_isPressed;
					m_view.setPressed(m_isPressed);
				}
			}
		}
	}
	
	public synchronized View GetView(LayoutInflater inflater, ViewGroup group, int id)
	{
		// Each call inflates a new view and replaces m_view, m_img and m_text, so later updates
		// reach only the most recent view.
		m_view = inflater.inflate(R.layout.action_item, group, false);
		m_view.setId(id);
		m_img = (ImageView) m_view.findViewById(R.id.iv_icon);
		//on a tall, high density screen, item icons are fitted to center with padding
		if ((GameActivity.m_height > 1500) && (ResourceManager.GetInstance().GetDensityScaleFactor() > 1.5) && (m_gameObject != null) && (m_gameObject.GetType() == GameObject.Type.ITEM))
		{
			m_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			m_img.setPadding(30, 30, 30, 30);
		}
		m_text = (TQTextView) m_view.findViewById(R.id.tv_title);
		// Image priority: the drawable first, then m_bitmap, then the plain icon bitmap.
		if (m_icon != null) 
		{
			m_img.setImageDrawable(m_icon);
		} 
		else if (m_bitmap != null)
		{
			m_img.setImageBitmap(m_bitmap);
		}
		else if (m_iconBitmap != null)
		{
			m_img.setImageBitmap(m_iconBitmap);
		}
		
		if (m_title != null) 
		{
			m_text.setText(m_title);
			ViewTreeObserver vto = m_text.getViewTreeObserver();
	        // The line count is known only after layout, so truncation waits for the first global
	        // layout and removes the listener at once so that it runs a single time.
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                ViewTreeObserver obs = m_text.getViewTreeObserver();
	                obs.removeGlobalOnLayoutListener(this);
	                
	                // limit the title to three lines, ending with "..."
	            	int lineCount = m_text.getLineCount();
	            	if(lineCount > 3)
	            	{
	            		Layout layout = m_text.getLayout();
	            		// getLineEnd(2) is the end offset of the third line; the text is cut three
	            		// characters before it and "..." is appended in their place.
	            		int subIndex = layout.getLineEnd(2);
	            		CharSequence subSequence = m_text.getText().subSequence(0, subIndex - 3);
	            		String subString = subSequence + "...";
	            		m_text.setText(subString);
	            	}
	            }
	        });
		} else
		{
			m_text.setVisibility(View.GONE);
		}
		
		m_view.setFocusable(true);
		m_view.setClickable(true);
		// Building a view again re-enables flicker updates and bitmap delivery after an earlier
		// Dismiss.
		m_dismissed = false;
		return m_view;
	}
	
	@Override
	synchronized public void SetBitmap(Bitmap bitmap, int id) 
	{
		if (!m_dismissed)
		{
			// Clearing the path marks the load as finished, so a later Dismiss recycles instead of
			// cancelling.
			m_iconPath = null;
			ResourceManager resMgr = ResourceManager.GetInstance();
			// When no bitmap arrives, a placeholder is chosen by object type, and the modifiers
			// are reset to -1 so that the placeholder is shown unmodified.
			if (bitmap == null)
			{
				if ((m_gameObject != null) && (m_gameObject.GetType() == GameObject.Type.CREATURE))
				{
					bitmap = resMgr.LoadImage(R.drawable.x_creature_icon);
				}
				else
				{
					bitmap = resMgr.LoadImage(R.drawable.x_image);
				}
				m_colorOverlay = -1L;
				m_hslModifier = -1;
			}
			if (bitmap != null)
			{
				// A bitmap that is already recycled is ignored and leaves the view unchanged.
				if (bitmap.isRecycled())
					return;
				
				if (m_colorOverlay > -1L || m_hslModifier > -1)
				{
					bitmap = ResourceManager.CreateModifiedBitmap(bitmap, m_colorOverlay, m_hslModifier);
				}
			
				// Non-item game objects have their image scaled into a mutable copy of the avatar
				// frame, and the source is recycled after drawing. The cast below requires such
				// objects to be MultiBearingGameObject instances.
				if ((m_gameObject != null) && (m_gameObject.GetType() != GameObject.Type.ITEM))
				{
					Bitmap curBtm = resMgr.LoadImage(R.drawable.ava_icon_place);
					curBtm = curBtm.copy(Bitmap.Config.ARGB_4444, true);
					Canvas tempCanvas = new Canvas(curBtm);			
					Rect atkRect = new Rect(0, 0, curBtm.getWidth(), curBtm.getHeight());
					// These ratios record how much the source was scaled to fit the frame; for
					// example, a 128-wide frame from a 64-wide image gives ScaleW 2.
					double ScaleW = (double)atkRect.width() / bitmap.getWidth();
					double ScaleH = (double)atkRect.height() / bitmap.getHeight();
					
					tempCanvas.drawBitmap(bitmap, null, atkRect, null);
					bitmap.recycle();
				
					int hp = ((MultiBearingGameObject)m_gameObject).GetHp();
					if (hp <= 0)
					{
						// darken the avatar and draw a skull in its bottom right corner
						bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.skull_icon);		
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int avatarCenterX = atkRect.centerX();
						int avatarCenterY = atkRect.centerY();
						Rect bmpRect = new Rect(atkRect.right - width, atkRect.bottom - height, atkRect.right, atkRect.bottom);
						int scaledWidth = (int)((double)bmpRect.width() * ScaleW + 0.5);
						int scaledHeight = (int)((double)bmpRect.height() * ScaleH + 0.5);
						int deltaWidth = scaledWidth - bmpRect.width();
						int deltaHeight = scaledHeight - bmpRect.height();
						bmpRect.inset(deltaWidth / 2, deltaHeight / 2);
						Paint paint1 = new Paint();
						// Semi-transparent black over the whole frame darkens the avatar before
						// the skull is drawn on top.
						paint1.setColor(Color.argb(120, 0, 0, 0));
						paint1.setXfermode(new AvoidXfermode(0, 0xFF, AvoidXfermode.Mode.AVOID));
						tempCanvas.drawRect(atkRect, paint1); 
						tempCanvas.drawBitmap(bitmap, null, bmpRect, null);
						bitmap.recycle();
					}
					bitmap = curBtm;
				}
			}
			
			// With no view yet, the image is kept in m_bitmap so that GetView can show it.
			if (m_img != null)
			{
				m_img.setImageBitmap(bitmap);
			}
			else
			{
				m_bitmap = bitmap;	
			}
		}
	}

	public void SetBitmap(Bitmap bitmap)
	{
		// Stores the bitmap without touching any existing view; the next GetView shows it.
		m_bitmap = bitmap;
	}
	
	public void SetGeoPoint(GeoPoint geo)
	{
		m_geoPoint = geo;
	}
	
	public GeoPoint GetGeoPoint()
	{
		return m_geoPoint;
	}
	
	public void SetType(GameObject.Type type)
	{
		m_type = type;
	}
	
	public GameObject.Type GetType()
	{
		return m_type;
	}
	
	public void SetRecycleBitmap(boolean recycle)
	{
		m_recycleBitmap = recycle;
	}

	public synchronized void Dismiss()
	{
		m_dismissed = true;
		m_needToFlicker = false;
		// While a load is pending it is cancelled, and no bitmap is recycled.
		if(m_iconPath != null)
		{
			ResourceManager resMusketter = ResourceManager.GetInstance();
			resMusketter.CancelLoadImage(m_iconPath, this, true);
		}
		else if(m_recycleBitmap)
		{
			if (m_img != null)
			{
				// The view is cleared before its bitmap is recycled so it never draws a recycled
				// bitmap; the cast expects the image to be a BitmapDrawable.
				BitmapDrawable bd = (BitmapDrawable)m_img.getDrawable();
				if (bd != null)
				{
					m_img.setImageBitmap(null);				
					Bitmap bm = bd.getBitmap();
					if (bm != null)
					{
						bm.recycle();
					}
				}
			}
			if (m_bitmap != null)
			{
				m_bitmap.recycle();
				m_bitmap = null;
			}
		}
	}
}
