/*
 * Animates one figure in the attack dialog. An elf is built from a body sheet with item sheets
 * drawn over it, and a creature uses a single sheet. SetAnimationState asks ResourceManager for a
 * sheet by state number, and loaded bitmaps come back through SetBitmap with that state as the id.
 * Any id that no longer matches the requested state is dropped. For an elf, the body is copied
 * into a new bitmap, then each queued item file is loaded and drawn onto it in turn until
 * finishSetBitmap hands the result to the sprite. Failed loads and out-of-memory cases retry on
 * GameActivity's handler after the delay.
 */
package com.evdarix.tq.dialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.Player;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.LinkedList;

public class AttackDialogAnimatedObject implements BitmapContainer
{
	/**
	 * Delay in milliseconds, used by every postDelayed retry.
	 */
	private static final long DELAY_BETWEEN_LOAD_BITMAP = 1000;

	private static final int NUMBER_OF_ATTEMPTS_TO_LOAD_BITMAP = 3;

	private static final String TAG = "AttackDialogAnimatedObject";

	/**
	 * The state values also end every sheet file name, so state 3 loads the base path plus "3".
	 */
	static final int STANDING = 0;

	static final int ATTACKING = 1;
	
	static final int BLOCING = 2;

	static final int GETTING_HIT = 3;
	
	static final int DYING = 4;
	
	private int m_state;
	
	/**
	 * The state most recently requested. m_state only catches up once a bitmap for this id
	 * arrives, and Recycle sets it to -1 so late callbacks match nothing.
	 */
	private int m_newState;
	
	/**
	 * A value of -1 means no modification. SetBitmap tests with "-1 <", so any non-negative value
	 * triggers CreateModifiedBitmap.
	 */
	private long m_colorOverlay = -1;
	
	private int m_hslModifier = -1;

	private String m_baseFilePath;
	
	/**
	 * Set only for the local player. Composed elf sheets are saved under this prefix plus the
	 * state, and are loaded in place of composing on later requests.
	 */
	private String m_playerBaseFilePath;

	/**
	 * Copy of the composed standing sheet, so a return to STANDING needs no reload.
	 */
	private Bitmap m_standingAnimationBitmap;
	
	private int[] m_itemsIds;
	
	private int[] m_itemsImageIds;
	
	/**
	 * Indexed in parallel with m_itemsIds.
	 */
	private int[] m_itemsHslModifiers;
	
	private long[] m_itemsColorOverlays;
	
	private static final String _STR = "_";

	private static final int NUM_OF_FRAMES = 10;

	private static final int FPS = 10;

	private AnimatedSprite m_sprite;

	private ResourceManager m_resourceManager;
	
	/**
	 * Remaining invisibility in milliseconds.
	 */
	private long	  m_invisibleTimer;
	private long	  m_lastInvisibleUpdateTime;

	private String m_currentItemToLoad;

	private Bitmap m_bitmapToLoad;

	private Canvas m_canvas;

	/**
	 * Item file names in item order. An empty slot holds "" so positions stay aligned with the
	 * item arrays.
	 */
	private LinkedList<String> m_itemsToLoadList;

	/**
	 * True only while a composed elf sheet is being built.
	 */
	private boolean m_loadingItems;

	/**
	 * Scratch bitmap reused for every tinted item of one composition, and released in
	 * finishSetBitmap.
	 */
	private Bitmap m_loadingItemsBitmap;

	private Canvas m_loadingItemsCanvas;

	private boolean m_isAlive;

	private boolean m_isCreature;

	public AttackDialogAnimatedObject()
	{
		m_resourceManager = ResourceManager.GetInstance();
		m_sprite = new AnimatedSprite();
		m_sprite.Init(NUM_OF_FRAMES, FPS);
	}

	public void InitElf(long playerId, int gender, int race, int[] itemsIds, int[] itemsImageIds, int[] hslModifiers, long[] colorOverlays, boolean isAlive, int invisibleTimer)
	{
		// A positive timer here only dims the sprite. The countdown in Update starts only through
		// SetInvinsible.
		if (invisibleTimer > 0)
		{
			m_sprite.SetAlpha(120);
		}
		if (playerId == Player.GetInstance().GetId())
		{
			m_playerBaseFilePath = "images/animations/dialog/player_";
		}
		m_isAlive = isAlive;
		
		m_baseFilePath = Consts.GetElfDialogAnimString(gender, race);
		// Item arrays are kept only when itemsIds is non-null. Otherwise the body sheet alone is
		// shown.
		if (null != itemsIds)
		{
			m_itemsIds = itemsIds;
			m_itemsImageIds = itemsImageIds;
			m_itemsToLoadList = new LinkedList<String>();
			m_itemsHslModifiers = hslModifiers;
			m_itemsColorOverlays = colorOverlays;
		}
		if (isAlive)
		{
			SetAnimationState(STANDING);
		}
		else
		{
			SetAnimationState(DYING);
		}
		m_isCreature = false;
	}
	
	public void SetScale(double scale)
	{
		if (null != m_sprite)
		{
			m_sprite.SetScale(scale);
		}
	}

	public void SetIsAlive(boolean isAlive)
	{
		m_isAlive = isAlive;
	}

	public void InitCreature(long creatureId, boolean isAlive, long colorOverlay, int hslModifier)
	{
		m_isAlive = isAlive;
		// Creature 7 gives ".../creatures/7_", so state 3 loads "7_3".
		m_baseFilePath = "images/animations/dialog/creatures/" + creatureId + _STR;
		m_colorOverlay = colorOverlay;
		m_hslModifier = hslModifier;
		if (isAlive)
		{
			SetAnimationState(STANDING);
		}
		else
		{
			SetAnimationState(DYING);
		}
		m_isCreature = true;
	}
	
	public synchronized void SetItems(int[] itemsIds, int[] itemsImageIds, int[] hslModifiers, long[] colorOverlays)
	{
		m_itemsIds = itemsIds;
		m_itemsImageIds = itemsImageIds;
		if (null != m_itemsIds)
		{
			if (null == m_itemsToLoadList)
			{
				m_itemsToLoadList = new LinkedList<String>();
			}
			else
			{
				m_itemsToLoadList.clear();
			}
			m_itemsHslModifiers = hslModifiers;
			m_itemsColorOverlays = colorOverlays;
		}
		// The cached standing sheet shows the old items, so it is dropped before the current state
		// is reloaded.
		if (null != m_standingAnimationBitmap)
		{
			m_standingAnimationBitmap.recycle();
			m_standingAnimationBitmap = null;
		}
		SetAnimationState(m_state);
	}

	public synchronized void SetAnimationState(int state)
	{
		// A state that is already pending is not requested again.
		if (state == m_newState && m_state != m_newState)
		{
			return;
		}
		m_newState = state;
		// Cancels any item load still in flight and drops the partly composed sheet, so its
		// callback cannot draw onto a new one.
		if (null != m_currentItemToLoad)
		{
			m_resourceManager.CancelLoadImage(m_currentItemToLoad, this, false);
			m_currentItemToLoad = null;
			m_bitmapToLoad = null;
			m_canvas = null;
		}
		if (null != m_itemsToLoadList)
		{
			m_itemsToLoadList.clear();
		}
		if (STANDING == state && null != m_standingAnimationBitmap)
		{
			m_state = m_newState;
			m_sprite.SetLoopAnimation(true);
			m_sprite.SetBitmap(m_standingAnimationBitmap, 999999);
			m_currentItemToLoad = null;
			m_bitmapToLoad = null;
			m_canvas = null;
		}
		else
		{
			// The saved player sheet is tried first, except during the tutorial. When it exists,
			// no item composition happens.
			if (null != m_playerBaseFilePath && !TutorialManager.GetInstance().IsRunning())
			{
				String fileName = m_playerBaseFilePath + m_newState;   
				if (m_resourceManager.IsImageFileExists(fileName))
				{
					boolean failedToLoad = m_resourceManager.LoadImage(fileName, this, m_newState, false);
					if (failedToLoad)
					{
						LoadAnimationWithDelay(fileName, m_newState, NUMBER_OF_ATTEMPTS_TO_LOAD_BITMAP);
					}
					return;
				}
			}
			if (null != m_itemsIds)
			{
				String stateStr = _STR + m_newState;
				for (int i = 0; i < m_itemsIds.length; i++) 
				{
				    // An id of -1 marks an empty slot. An image id, when set, names the file
				    // instead of the item id.
				    if (-1 != m_itemsIds[i])
				    {
				    	String fileName;
					    if (-1 != m_itemsImageIds[i])
					    {
					    	fileName = "images/animations/dialog/items/" + m_itemsImageIds[i] + stateStr;
					    }
					    else
					    {
					    	fileName = "images/animations/dialog/items/" + m_itemsIds[i] + stateStr;
					    }
				    	m_itemsToLoadList.add(fileName);
				    	m_loadingItems = true;
				    }
				    else
				    {
				    	m_itemsToLoadList.add("");
				    }
				}
			}
			// Only the body sheet is requested here. SetBitmap queues the items after it arrives.
			boolean failedToLoad = m_resourceManager.LoadImage(m_baseFilePath + state, this, m_newState, false);
			if (failedToLoad)
			{
				LoadAnimationWithDelay(m_baseFilePath + state, m_newState, NUMBER_OF_ATTEMPTS_TO_LOAD_BITMAP);
			}
		}
	}

	@Override
	public synchronized void SetBitmap(Bitmap bitmap, final int id)
	{
		// Only the bitmap for the state currently requested is used.
		if (null != bitmap && m_newState == id)
		{
			if (null != m_itemsToLoadList && m_loadingItems)
			{
				// The first bitmap after a request is the body. It is copied into a fresh bitmap
				// that the items are drawn onto.
				if (null == m_bitmapToLoad)
				{
					try
					{
						m_bitmapToLoad = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
					}
					catch (OutOfMemoryError e){
						FlurryUtil.OnError("Out of memory.", "m_bitmapToLoad = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_4444);", TAG);
						// On out-of-memory the same bitmap is offered again after the delay, with
						// no limit on attempts.
						System.gc();
						final Bitmap finalBitmap = bitmap;
						GameActivity.m_handler.postDelayed(new Runnable()
						{
							public void run()
							{
								SetBitmap(finalBitmap, id);
							}
						}, DELAY_BETWEEN_LOAD_BITMAP);
						return;
					}
					m_canvas = new Canvas(m_bitmapToLoad);
					m_canvas.drawBitmap(bitmap, 0, 0, null);
					bitmap.recycle();
					// The state switches as soon as the body arrives, while items are still
					// pending.
					m_state = m_newState;
					if (m_isAlive)
					{
						m_sprite.SetLoopAnimation(STANDING == m_state);
					}
					else
					{
						m_sprite.SetLastFrame();
					}
					if (DYING == m_state)
					{
						m_isAlive = false;
					}
				}
				else
				{
					if (null != m_currentItemToLoad)
					{
						int index = -1;
						if (null != m_itemsHslModifiers)
						{
							// The queue has already been polled past this item. With four items,
							// the first item arrives after one poll, leaving 3 in the queue, which
							// gives 4-3-1 = 0. If slot 0 is empty, two polls leave 2, which gives
							// index 1.
							index = m_itemsHslModifiers.length - m_itemsToLoadList.size() - 1;
						}						
						if (index >= 0 && index < m_itemsHslModifiers.length && (-1 != m_itemsHslModifiers[index] || -1 != m_itemsColorOverlays[index]))
						{
							if (null == m_loadingItemsBitmap)
							{
								try
								{
									m_loadingItemsBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
								}
								catch (OutOfMemoryError e){
									FlurryUtil.OnError("Out of memory.", "m_loadingItemsBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_4444);", TAG);
									System.gc();
									final Bitmap finalBitmap = bitmap;
									GameActivity.m_handler.postDelayed(new Runnable()
									{
										public void run()
										{
											SetBitmap(finalBitmap, id);
										}
									}, DELAY_BETWEEN_LOAD_BITMAP);
									return;
								}
								m_loadingItemsCanvas = new Canvas(m_loadingItemsBitmap);
							}
							else
							{
								// The reused scratch bitmap is cleared so the previous item's
								// pixels do not show through.
								m_loadingItemsCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
							}
							bitmap = ResourceManager.CreateModifiedBitmap(bitmap, m_loadingItemsBitmap, m_itemsColorOverlays[index], m_itemsHslModifiers[index]);
							m_canvas.drawBitmap(bitmap, 0, 0, null);
						}
						else
						{
							m_canvas.drawBitmap(bitmap, 0, 0, null);
							bitmap.recycle();
						}
					}
				}
				// An empty queue means every item has been drawn, so the composed sheet is handed
				// over.
				if (m_itemsToLoadList.isEmpty())
				{
					finishSetBitmap(id);
				}
				else
				{
					m_currentItemToLoad = m_itemsToLoadList.poll();
					// Empty slots are skipped without a load.
					while ("".equals(m_currentItemToLoad) && !m_itemsToLoadList.isEmpty())
					{
						m_currentItemToLoad = m_itemsToLoadList.poll();
					}
					// Only empty slots remained, so the composition is finished now.
					if ("".equals(m_currentItemToLoad) && m_itemsToLoadList.isEmpty())
					{
						finishSetBitmap(id);
					}
					else
					{
						boolean failedToLoad = m_resourceManager.LoadImage(m_currentItemToLoad, AttackDialogAnimatedObject.this, m_newState, false);
						if (failedToLoad)
						{
							LoadAnimationWithDelay(m_currentItemToLoad, m_newState, NUMBER_OF_ATTEMPTS_TO_LOAD_BITMAP);
						}
					}
				}
			}
			else
			{
				// This path covers creatures and elves with no items. The single sheet, tinted if
				// set, becomes the sprite.
				m_state = m_newState;
				if (m_isAlive)
				{
					m_sprite.SetLoopAnimation(STANDING == m_state);
				}
				else
				{
					m_sprite.SetLastFrame();
				}
				Bitmap retBitmap = bitmap;
				if (-1 < m_colorOverlay || -1 < m_hslModifier)
				{
					retBitmap = ResourceManager.CreateModifiedBitmap(bitmap, m_colorOverlay, m_hslModifier);
				}
				m_sprite.SetBitmap(retBitmap, -1);
				if (DYING == m_state)
				{
					m_isAlive = false;
				}
			}
		}
		else if (m_newState == id && m_isCreature)
		{
			// Fall back to the default creature animation when the specific one is missing
			Bitmap gotBitmap = m_resourceManager.LoadImage("images/animations/dialog/creatures/0_" + m_newState);
			// If the default creature sheet is missing too, the state and sprite stay as they
			// were.
			if (gotBitmap != null)
			{
				m_state = m_newState;
				if (m_isAlive)
				{
					m_sprite.SetLoopAnimation(STANDING == m_state);
				}
				else
				{
					m_sprite.SetLastFrame();
				}
				m_sprite.SetBitmap(gotBitmap, -1);
				if (DYING == m_state)
				{
					m_isAlive = false;
				}
			}
		}
		else if (null != bitmap)
		{
			// A stale bitmap is recycled here. A null one for a stale or non-creature request is
			// ignored.
			bitmap.recycle();
		}
	}

	public boolean FinishedAnimation()
	{
		return m_sprite.FinishedAnimation();
	}

	public void Update(long tickTime)
	{
		m_sprite.Update(tickTime);
		// Attack, block and hit play once and then return to STANDING. The invisibility countdown
		// runs only on ticks that do not trigger this return.
		if (m_state != STANDING && m_state != DYING && m_sprite.FinishedAnimation())
		{
			SetAnimationState(STANDING);
		}
		else if (m_invisibleTimer > 0)
		{
		long current = System.currentTimeMillis();    

			m_invisibleTimer -= current - m_lastInvisibleUpdateTime;
		m_lastInvisibleUpdateTime = current;   
	     
			if(m_invisibleTimer <= 0)
			{
				m_invisibleTimer = 0;
				m_sprite.FadeIn(255);
			}
		}	
	}
	
	/**
	 * Duration is in seconds, so 3 becomes 3000 ms. Zero or a negative value ends invisibility and
	 * restores full alpha at once.
	 */
	public void SetInvinsible(long duration)
	{
		if (duration > 0)
		{	
			m_invisibleTimer = duration * 1000;
			m_lastInvisibleUpdateTime = System.currentTimeMillis();
			m_sprite.FadeOut(120);
		}
		else
		{
			m_invisibleTimer = 0;
			m_sprite.FadeIn(255);
		}
	}
	
	public void Draw(Canvas canvas, int x, int y)
	{
		// y is treated as the vertical centre of the sprite.
		m_sprite.Draw(canvas, x, y - (m_sprite.GetScaledHeight() / 2));
	}

	public synchronized void Recycle()
	{
		// With -1 requested, every pending callback falls through to the recycle branch.
		m_newState = -1;
		if (null != m_currentItemToLoad)
		{
			m_resourceManager.CancelLoadImage(m_currentItemToLoad, this, false);
			m_currentItemToLoad = null;
			if (null != m_bitmapToLoad)
			{
				m_bitmapToLoad.recycle();
			}
			m_bitmapToLoad = null;
			m_canvas = null;
			m_itemsToLoadList.clear();
		}
		m_sprite.SetBitmap(null, -1);
		if (null != m_standingAnimationBitmap)
		{
			m_standingAnimationBitmap.recycle();
			m_standingAnimationBitmap = null;
		}
		if (null != m_bitmapToLoad)
		{
			m_bitmapToLoad.recycle();
			m_bitmapToLoad = null;
		}
	}

	public Rect GetDestRect()
	{
		return m_sprite.GetDestRect();
	}

	private void LoadAnimationWithDelay(final String fileName, final int newState, final int remainingAttempts)
	{
		GameActivity.m_handler.postDelayed(new Runnable()
		{
			public void run()
			{
				// A retry is skipped once a different state has been requested.
				if (newState == m_newState)
				{
					boolean failedToLoad = m_resourceManager.LoadImage(fileName, AttackDialogAnimatedObject.this, newState, false);
					// Starting at 3, the attempts counter is 3, 2 and 1 across the delayed loads,
					// so at most three retries follow the first failure.
					if (failedToLoad && remainingAttempts - 1 > 0)
					{
						LoadAnimationWithDelay(fileName, newState, remainingAttempts - 1);		
					}
				}
			}
		}, DELAY_BETWEEN_LOAD_BITMAP);
	}

	private void finishSetBitmap(int id)
	{
		m_sprite.SetBitmap(m_bitmapToLoad, -1);
		// The finished sheet is saved only for the local player outside the tutorial, and only if
		// no file exists yet.
		if (null != m_playerBaseFilePath && !TutorialManager.GetInstance().IsRunning() && !m_resourceManager.IsImageFileExists(m_playerBaseFilePath + id))
		{
			m_resourceManager.SaveBitmap(m_bitmapToLoad, m_playerBaseFilePath + id);
		}
		// Only the standing sheet (id 0) is cached, as a separate copy, so the sprite's bitmap can
		// change without affecting it.
		if (0 == id && null == m_standingAnimationBitmap)
		{
			m_standingAnimationBitmap = m_bitmapToLoad.copy(m_bitmapToLoad.getConfig(), false);
		}
		m_currentItemToLoad = null;
		m_bitmapToLoad = null;
		m_canvas = null;
		m_loadingItems = false;
		// The scratch bitmap is needed only during one composition.
		if (null != m_loadingItemsBitmap)
		{
			m_loadingItemsBitmap.recycle();
			m_loadingItemsBitmap = null;
			m_loadingItemsCanvas = null;
		}
	}
}
