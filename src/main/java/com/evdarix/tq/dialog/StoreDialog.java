/*
 * Shows a full-screen store where the player browses armor, weapons and spells six to a page,
 * selects one, and buys it or buys and casts it at once. The constructor inflates the layout,
 * scales margins from a density-scaled 800 by 480 reference, and wires every listener. onStart
 * hides the map and game views and clicks the starting tab, or first requests user storage. Tab
 * and page clicks send a store-items request and show a spinner. Replies come back through
 * OnGetStoreItemsResponse, OnBuyItemResponse and OnUseSpellResponse, which end a running
 * ProgressAnimation and restore touch. Update must be called with elapsed time to drive the
 * animations and the countdown toast.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.evdarix.tq.AnimationView;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.MyLocationListener;
import com.evdarix.tq.Player;
import com.evdarix.tq.ProgressAnimation;
import com.evdarix.tq.ProgressAnimation.OnFinishListener;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.achievements.AchievementsManager.GameEvent;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.BuyAndUseSpellRequest;
import com.evdarix.tq.protocol.BuyItemRequest;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.GetStoreItemsRequest.ItemType;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.StoreItem;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;
import com.evdarix.tq.utils.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.util.GeoPoint;

public class StoreDialog extends Dialog
{
	private static final String TAG = "StoreDialog";
	/**
	 * Minimum horizontal travel in pixels between the down and up events of a fling before it
	 * flips a page; vertical travel and velocity are ignored.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	/**
	 * Sizes both slot arrays, is sent as the page size in every store request and is the divisor
	 * used to turn the server's item count into a page count.
	 */
	private static final int ITEMS_PER_PAGE = 6;
	/**
	 * Base for icon URLs built by ImageDownloader; the system property overrides the default when
	 * set.
	 */
	private static String m_baseUrl = System.getProperty("tq.store.icons.url", "http://203.0.113.10/resources/images/icons/items/dialog/");

	private Context m_context;
	/**
	 * One slot array per page held by the ViewAnimator; a page switch swaps the two so
	 * m_currentStoreItems always refers to the page being filled and shown.
	 */
	private StoreItemView[] m_currentStoreItems = new StoreItemView[ITEMS_PER_PAGE];
	private StoreItemView[] m_nextStoreItems = new StoreItemView[ITEMS_PER_PAGE];
	/**
	 * Null means nothing is selected; in that state the buy and info buttons are disabled and
	 * buy-and-use is hidden.
	 */
	private StoreItemView m_selectedStoreItemView;
	private TQTextView m_goldTextView, m_gemsTextView, m_pageNumTextView,
			m_itemNameTextView;
	private ButtonView m_closeButton, m_marketButton, m_inventoryButton;
	private ButtonView m_armorButton, m_weaponsButton, m_spellsButton;
	private ButtonView m_prevButton, m_nextButton, m_helpButton;
	private ButtonView m_buyButton, m_buyAndUseButton, m_infoButton;
	/**
	 * One-based; the prev and next handlers wrap it between 1 and m_numOfPages.
	 */
	private int m_currentPage;
	/**
	 * -1 means no item count has arrived yet for the current tab; each tab click resets it to -1.
	 */
	private int m_numOfPages = -1;
	private int m_currentItemsType;
	private GestureDetector m_gestureDetector;
	private ConnectionManager m_connectionManager;
	private AnimationView m_loadingProgressBar;
	private ImageDownloader m_downloader;
	private StoreItemDescriptionView m_storeItemDescriptionView;
	private Resources m_resources;
	private StringBuilder m_stringBuilder;
	private Player m_player;
	private GameFrameView m_gameFrameView;
	/**
	 * Set by the fling handler just before it clicks prev or next, so the page-switch analytics
	 * event can tell a swipe from a tap; cleared after logging.
	 */
	private boolean m_withFling = false;
	/**
	 * Null until m_progressView is first laid out, so every use checks for null.
	 */
	private ProgressAnimation m_progressAnimation;
	private View m_layout;
	private View m_progressView;
	private Dialog m_itemInfoDialog;
	private ItemInfoDialogView m_itemInfoDialogView;
	/**
	 * Touch gate: false while a purchase is waiting on the server and after onStop;
	 * dispatchTouchEvent consumes every event while it is false and the spinner is hidden.
	 */
	private boolean m_touchEnabled;
	private String m_buyingItemStr, m_buyingAndUsingItemStr;
	/**
	 * True from onStart or onStop until the next store-items response; suppresses the tab-open
	 * analytics event for tabs clicked by code rather than by the player.
	 */
	private boolean m_firstGetStoreItems;
	private int m_openItemType;
	/**
	 * Countdown toast state: m_toastLastUpdateTime nonzero means a countdown is running,
	 * m_toastTimer holds the remaining milliseconds, m_toastLastStrUpdateTime the last text
	 * refresh, and the two base texts surround the formatted time.
	 */
	private long m_toastLastUpdateTime;
	private long m_toastTimer;
	private long m_toastLastStrUpdateTime;
	private String m_baseText;
	private String m_baseText2;
	
	/**
	 * itemType is an ItemType value choosing the tab that onStart opens; gameFrameView is the host
	 * used for other panels, the cached spell response and restoring the game views.
	 */
	public StoreDialog(final Context context, final int itemType, GameFrameView gameFrameView)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		m_context = context;
		m_gameFrameView = gameFrameView;
		m_buyingItemStr = context.getResources().getString(R.string.buying_item);
		m_buyingAndUsingItemStr = context.getResources().getString(R.string.buying_using_item);
		m_openItemType = itemType;

		m_resources = context.getResources();
		m_player = Player.GetInstance();
		m_stringBuilder = new StringBuilder();
		
		// Screens taller than 1100 pixels in GameActivity.m_height get the large-screen layout;
		// the same threshold decides the second-row margin tweak further down.
		if ( GameActivity.m_height > 1100 )
		{
			setContentView(R.layout.store_layout_large_screen);
		}
		else
		{
			setContentView(R.layout.store_layout);
		}


		m_layout = findViewById(R.id.storeLayout);
		ResourceManager resourceManager = ResourceManager.GetInstance();
		Bitmap background = resourceManager
				.Load16BitImage(R.drawable.store_background);

		int bmpWidth = 0;
		int bmpHeight = 0;
		// If the background bitmap cannot be loaded the layout falls back to a solid colour.
		if (background == null)
		{
			m_layout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			bmpWidth = (int)(800 * resourceManager.GetDensityScaleFactor());
			bmpHeight = (int)(480 * resourceManager.GetDensityScaleFactor());
		}
		else
		{
			bmpWidth = background.getHeight();
			bmpHeight = background.getWidth();
			
			BitmapDrawable backgroundDrawable = new BitmapDrawable(background);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			backgroundDrawable.setTargetDensity(metrics);
			m_layout.setBackgroundDrawable(backgroundDrawable);
		}
		
		// Whichever branch ran, the reference size used for scaling is set to 800 by 480 times the
		// density factor.
		bmpWidth = (int)(800 * resourceManager.GetDensityScaleFactor());
		bmpHeight= (int)(480 * resourceManager.GetDensityScaleFactor());
		
		// Every margin below is multiplied by one of these ratios. With density factor 1.0,
		// GameActivity.m_height 800 and m_width 480, both ratios are 1.0 and the XML margins stay
		// as they are.
		double heightBackgroundRelation = (double)GameActivity.m_height / bmpWidth;
		double widthBackgroundRelation = (double)GameActivity.m_width / bmpHeight;

		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Clicks are ignored while a purchase is in flight; during the tutorial the dialog
				// only closes if the tutorial accepts the close event.
				if (m_touchEnabled)
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(Event.CLICK_ON_CLOSE))
					{					
						CloseDialog();					
					}
				}
			}
		});
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)m_closeButton.getLayoutParams();
		layoutParams.rightMargin = (int)(layoutParams.rightMargin * widthBackgroundRelation);
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		m_closeButton.setLayoutParams(layoutParams);


		m_marketButton = (ButtonView) findViewById(R.id.marketButton);
		m_marketButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if (m_touchEnabled)
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(Event.OTHER_EVENT))
					{					
						// Opens the market on top of the store; the store itself stays open.
						m_gameFrameView.ShowMarketDialog("Store dialog");
					}
				}
			}
		});
		layoutParams = (RelativeLayout.LayoutParams)m_marketButton.getLayoutParams();
		layoutParams.leftMargin = (int)(layoutParams.leftMargin * widthBackgroundRelation);
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		m_marketButton.setLayoutParams(layoutParams);

		m_inventoryButton = (ButtonView) findViewById(R.id.inventoryButton);
		m_inventoryButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if(m_touchEnabled)
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					if ( !tutorialManager.IsRunning() || tutorialManager.OnEvent( Event.CLICK_ON_INVENTORY ) )
					{
						// Uses dismiss rather than CloseDialog, so the map and game views are not
						// made visible here.
						m_gameFrameView.OpenInventoryPanel("Store dialog");
						dismiss();
					}
				}
			}
		});


		m_goldTextView = (TQTextView) findViewById(R.id.playerGold);
		layoutParams = (RelativeLayout.LayoutParams)m_goldTextView.getLayoutParams();
		layoutParams.rightMargin = (int)(layoutParams.rightMargin * widthBackgroundRelation);
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		// After scaling, the top margin is also raised by the text size in pixels.
		layoutParams.topMargin = (int)(layoutParams.topMargin - m_goldTextView.getTextSize());

		m_goldTextView.setLayoutParams(layoutParams);

		m_gemsTextView = (TQTextView) findViewById(R.id.playerGems);
		layoutParams = (RelativeLayout.LayoutParams)m_gemsTextView.getLayoutParams();
		layoutParams.rightMargin = (int)(layoutParams.rightMargin * widthBackgroundRelation);
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		layoutParams.topMargin =(int)(layoutParams.topMargin - m_gemsTextView.getTextSize());
		
		m_gemsTextView.setLayoutParams(layoutParams);

		// Loaded once and reused by the prev and next handlers for every page switch.
		final Animation slideOutRightAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_out_right);
		final Animation slideOutLeftAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_out_left);
		final Animation slideInRightAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_in_right);
		final Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_in_left);

		// Fed only by dispatchTouchEvent, and only for touches in the band between the tab row and
		// the inventory button.
		m_gestureDetector = new GestureDetector( new GestureDetector.SimpleOnGestureListener()
		{
			
			public boolean onDown(MotionEvent e)
			{
				return super.onDown(e);
			}
			
			
			// A leftward swipe turns to the next page and a rightward swipe to the previous one.
			// Example: down at x 300, up at x 200 gives 100, which is more than 80, so next is
			// clicked; a 60-pixel swipe does nothing.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean retVal = false;
				
				// Both events are checked for null before reading their coordinates.
				if( e1 != null && e2 != null )
				{
					if( e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE )
					{
						m_withFling = true;
						m_nextButton.performClick();
						
						retVal = true;
					}
					else if( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE )
					{
						m_withFling = true;
						m_prevButton.performClick();

						retVal = true;
					}
					else
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
					
				return retVal;
			}
		});		
		
		m_helpButton = (ButtonView)findViewById(R.id.questionButton);
		m_helpButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				// Does not check m_touchEnabled or the tutorial itself, unlike the other buttons.
				HelpDialog.ShowHelpDialog( 5 );				
			}
		});

		m_pageNumTextView = (TQTextView) findViewById(R.id.pageNumberTextView);
		m_itemNameTextView = (TQTextView) findViewById(R.id.itemNameTextView);
		m_storeItemDescriptionView = (StoreItemDescriptionView)findViewById(R.id.storeItemDescriptionView);
		// Stays hidden until an item is selected and is hidden again by
		// clearSelectedStoreItemView.
		m_storeItemDescriptionView.setVisibility(View.INVISIBLE);

		m_buyButton = (ButtonView) findViewById(R.id.buyButton);
		m_buyButton.setOnClickListener(new View.OnClickListener()
		{
			
			/**
			 * Handles buying store item if possible.
			 */
			public void onClick(View v)
			{
				if (m_selectedStoreItemView != null)
				{
					// Without the user info nothing is priced or sent; the host shows its dialog 6
					// instead.
					if(!m_gameFrameView.IsGotUserInfo())
					{
						m_gameFrameView.ShowDialog(6);
						return;
					}
					
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					// While the tutorial runs, it must accept the buy event for the purchase to go
					// ahead.
					if ( !tutorialManager.IsRunning() || tutorialManager.OnEvent( Event.CLICK_ON_BUY ) )
					{										
						int itemGoldPrice = m_selectedStoreItemView.GetGoldPrice();
						int itemGemsPrice = m_selectedStoreItemView.GetGemsPrice();
						
						int playerGold = m_player.GetGold();
						int playerGems = m_player.GetGems();

						// A zero price means that currency is not charged. The combined message
						// needs both prices positive and both balances short. Example: price 100
						// gold and 5 gems, player has 50 gold and 10 gems: gems suffice, so the
						// first test fails and the second gives the gold message.
						if ( ( itemGoldPrice > 0 && itemGemsPrice > 0 ) && 
								( playerGold < itemGoldPrice && playerGems < itemGemsPrice ) )
						{
							showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gold_and_gems_to_buy_item));
						}
						else if ( (itemGoldPrice > 0) && (playerGold < itemGoldPrice) )
						{
							showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gold_to_buy_item));
						}
						else if ( (itemGemsPrice > 0) && (playerGems < itemGemsPrice) )
						{
							showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gems_to_buy_item));
						}
						else
						{
							Inventory inv = m_player.GetInventory();
							
							// The inventory check comes only after the money checks pass; it
							// reuses the same message dialog with a market button.
							if ( inv.CanAddItem( m_selectedStoreItemView.GetItem() ) == false )
							{
								showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_space_in_inventory_to_buy_item));
							}
							else
							{
								// The request carries the balances the client currently holds, so
								// the server can compare them with its own.
								BuyItemRequest request = BuyItemRequest
										.newBuilder()
										.setItemId(
												m_selectedStoreItemView
														.GetItemId())
										.setSessionId(
												m_connectionManager
														.GetSessionId())
										.setUserGoldAmount(playerGold)
										.setUserGemsAmount(playerGems)
										.setItemPrice(itemGoldPrice)
										.setUserId(m_connectionManager.GetUserId()).build();

								// Balances are deducted locally only when Send reports success; a
								// later failure in OnBuyItemResponse asks the server for the real
								// balances.
								if (m_connectionManager.Send(ProtocolMessagesIdsEnum.BUY_ITEM_REQUEST, request) )
								{
									//update gold and gems in player's object.
									m_player.AddGold( -itemGoldPrice);
									// Only logs an analytics event when gold is over 100000; the
									// balance itself is not changed.
									if(m_player.GetGold()>100000){
										FlurryUtil.OnGoldError("After buy player's gold > 100000");
									}
									m_player.AddGems( -itemGemsPrice );
									UpdateGoldAndGems();//update in gui
	
									
									Item userItem = m_selectedStoreItemView.GetItem();
	
									// start progress animation
	
									SpellInfo spellInfo = null;
	
									if (userItem.hasSpellInfo())
									{
										spellInfo = userItem.getSpellInfo();
									}
	
									// The sound depends on item type, allowed slot and spell info
									// (null for non-spells); it is stored in the animation and
									// played when OnBuyItemResponse finishes it.
									int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(),
											userItem.getItemAllowedSlot().getItemSlot(), spellInfo);
	
									// From here until the response or the animation's cancel
									// listener, touch is locked and the back key cannot cancel the
									// dialog.
									m_progressAnimation.Init(1000, m_buyingItemStr, soundId);
									m_touchEnabled = false;
									
									setCancelable(false);
								}
							}
						}
					   }
				      }
				    }
		});

		m_buyAndUseButton = (ButtonView) findViewById(R.id.buyAndUseButton);
		m_buyAndUseButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				
				// Unlike buy, the tutorial gate runs before the selection and user-info checks.
				if ( tutorialManager.IsRunning() && !tutorialManager.OnEvent( Event.CLICK_ON_BUY_AND_USE ) )
				{
					return;
				}
				
				if (m_selectedStoreItemView != null)
				{
					if(!m_gameFrameView.IsGotUserInfo())
					{
						m_gameFrameView.ShowDialog(6);
						return;
					}					
					
					int itemGoldPrice = m_selectedStoreItemView.GetGoldPrice();
					int itemGemsPrice = m_selectedStoreItemView.GetGemsPrice();
					int playerGold = m_player.GetGold();
					int playerGems = m_player.GetGems();

					if ( ( itemGoldPrice > 0 && itemGemsPrice > 0 ) && 
							( playerGold < itemGoldPrice && playerGems < itemGemsPrice ) )
					{
						showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gold_and_gems_to_buy_item));
					}
					else if ( (itemGoldPrice > 0) && (playerGold < itemGoldPrice) )
					{
						showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gold_to_buy_item));
					}
					else if ( (itemGemsPrice > 0) && (playerGems < itemGemsPrice) )
					{
						showNotEnoughMoneyDialog(m_resources.getString(R.string.not_enough_gems_to_buy_item));
					}
					else
					{					
						Item item = m_selectedStoreItemView.GetItem();

						// canUseSpell shows its own toast when it refuses. The button is only
						// visible for spell types, so getSpellInfo is expected to be present.
						if ((item != null)  && (canUseSpell(item, true)) )
						{
							// Without a known elf position the request is dropped before any money
							// is deducted.
							GeoPoint elfLocation = Player.GetInstance().GetGeoPoint();
							if (elfLocation == null)
							{
								return;
							}

							// The spell targets the player's own elf position.
							BuyAndUseSpellRequest request = BuyAndUseSpellRequest.newBuilder()
									.setSessionId(m_connectionManager.GetSessionId())
									.setItemPrice(itemGoldPrice)
									.setUserGoldAmount(playerGold)
									.setUserGemsAmount(playerGems)
									.setItemId(item.getId())
									.setSpellType( item.getSpellInfo().getSpellType().getType() )
									.setTargetLatitude(elfLocation.GetLatitude())
									.setTargetLongitude(elfLocation.GetLongitude()).build();
							if (m_connectionManager.Send(ProtocolMessagesIdsEnum.BUY_AND_USE_SPELL_REQUEST, request))
							{
								//update gold and gems in player's object.
								m_player.AddGold(-itemGoldPrice);
								if(m_player.GetGold()>100000){
									FlurryUtil.OnGoldError("After buy and request player's gold > 100000");
								}
								m_player.AddGems(-itemGemsPrice);
								UpdateGoldAndGems();//update UI.

								m_progressAnimation.Init(1000, m_buyingAndUsingItemStr, R.raw.use_spell);
								m_touchEnabled = false;

								setCancelable(false);
									
								// invisibility is finished after this step.
								SpellInfo spellInfo = item.getSpellInfo();
								// Invisibility is applied locally right away instead of waiting
								// for the server. Example: op value 5 gives 300, passed to both
								// SetInvisible and SetCloakingTimer; OnUseSpellResponse later
								// corrects it from the server or rolls it back to 0 on error.
								if ( spellInfo.getSpellType().getType() == SpellType.SpellTypeEnum.INVISIBILITY )
									
								{
									final int timeInInvisibility = spellInfo.getOpValue() * 60;
									final int epCost = spellInfo.getEnergyCost();
									// Captured at request time so the energy deduction in the
									// finish listener uses the moment of casting.
									final long timeStamp = System.currentTimeMillis();
									Player.GetInstance().SetInvisible( timeInInvisibility );
									m_gameFrameView.SetCloakingTimer( timeInInvisibility );
									
									// Finish is called immediately, so the buy-and-use animation
									// closes without waiting for a response.
									m_progressAnimation.Finish(new OnFinishListener()
									{
										
										public void OnFinish()
										{
											// Touch is re-enabled before the close button is
											// clicked below, because the close listener ignores
											// clicks while m_touchEnabled is false.
											m_touchEnabled = true;

											GameActivity.m_gameView.PlayGameViewSound(R.raw.invisibility, false, null, true);
											m_gameFrameView.CloseAllPanels();
											m_gameFrameView.SetTouchEnabled(true);
											
											Player player = Player.GetInstance();
											// Energy is only deducted and the popup shown when the
											// spell has a positive cost.
											if(epCost > 0){
												player.AddEp(-epCost, timeStamp);
												GameActivity.m_gameView.AddGameObject(true,
														GameActivity.m_gameView.MakeEPDecrementPopUp(player.GetGeoPoint(), epCost, player.GetScaledHeight()));
											}
											if (m_closeButton != null)
											{						
												m_closeButton.performClick();
											}
											else
											{
												// Same restore path as CloseDialog, used when the
												// close button has already been released in onStop.
												if ( !m_gameFrameView.IsAttackDialogOpened() && !m_gameFrameView.IsInventoryOpened() )
												{
													GameActivity.m_mapView.setVisibility(View.VISIBLE);
													GameActivity.m_gameView.setVisibility(View.VISIBLE);
													
													GameActivity.m_gameView.LoadFogAndDarkLayer();																							
												}

												StoreDialog.this.dismiss();
											}			
										}
									});
										
								}
								// Analytics events are skipped while the tutorial runs, here and
								// throughout the dialog.
								if(!TutorialManager.GetInstance().IsRunning()){
									Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
									eventParameters.put("Item name", StringTable.GetInstance().GetString(item.getName()));
									FlurryUtil.LogEvent("Buy and use.", eventParameters);
								}								
							}
						}
					}
					}
				}
		});

		m_infoButton = (ButtonView) findViewById(R.id.infoButton);
		m_infoButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				
				// A new info dialog is built on every click. The info button is only enabled once
				// an item is selected, so m_selectedStoreItemView is set here.
				if ( !tutorialManager.IsRunning() || tutorialManager.OnEvent( Event.OTHER_EVENT ) )
				{
					
					m_itemInfoDialog = new Dialog (context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					m_itemInfoDialogView = new ItemInfoDialogView(context.getApplicationContext());
					
					ButtonView closeButton = new ButtonView(context.getApplicationContext(), R.drawable.close_btn);					
					closeButton.setOnClickListener(new View.OnClickListener()
					{
						
						public void onClick(View v)
						{
							m_itemInfoDialog.dismiss();
						}
					});
					
					ButtonView buyButton = new ButtonView(context.getApplicationContext(), R.drawable.dialog_buy_btn);
					// The info dialog's buy and buy-and-use buttons dismiss it first and then
					// click the store's own buttons, so all checks and the request logic stay in
					// one place.
					buyButton.setOnClickListener(new View.OnClickListener()
					{
						
						public void onClick(View v)
						{
							m_itemInfoDialog.dismiss();
							m_buyButton.performClick();
						}
					});
	
					ButtonView buyAndUseButton = null;
					Item item = m_selectedStoreItemView.GetItem();
					
					// Buy-and-use appears only for these four spell types; the item click listener
					// uses the same list for the store's own button, so both lists must change
					// together.
					if ( item.hasSpellInfo() )
					{
						int spellType = item.getSpellInfo().getSpellType().getType() ; 
						if ( spellType == SpellType.SpellTypeEnum.ENERGY_REFILL ||
								spellType == SpellType.SpellTypeEnum.HEALING ||
								spellType == SpellType.SpellTypeEnum.INVISIBILITY ||
								spellType == SpellType.SpellTypeEnum.RESUSCITATION )
						{
							buyAndUseButton = new ButtonView(context.getApplicationContext(), R.drawable.dialog_buy_use_btn);					
							buyAndUseButton.setOnClickListener(new View.OnClickListener()
							{
								
								public void onClick(View v)
								{
									m_itemInfoDialog.dismiss();
									m_buyAndUseButton.performClick();
								}
							});					
						}
					}
					
					// Init gets three buttons when buy-and-use applies, otherwise two.
					if ( buyAndUseButton != null)
					{
						m_itemInfoDialogView.Init("", buyAndUseButton, buyButton, closeButton);
					}
					else
					{
						m_itemInfoDialogView.Init("", closeButton, buyButton);
					}
					
	
					// Clears both references on dismiss so onStop does not try to dismiss a dialog
					// that is already gone.
					m_itemInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						
						public void onDismiss(DialogInterface dialog)
						{
							if (m_itemInfoDialogView != null)
							{
								m_itemInfoDialogView.setVisibility(View.GONE);
								m_itemInfoDialogView = null;
								m_itemInfoDialog = null;
							}
						}
					});
	
					m_itemInfoDialogView.SetItemInfo(item);
					
					RelativeLayout layout = new RelativeLayout(context.getApplicationContext());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					m_itemInfoDialogView.setLayoutParams(params);
					
					// The info view is centred inside a full-screen RelativeLayout used as the
					// dialog's content.
					m_itemInfoDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
					
					layout.addView(m_itemInfoDialogView);
					
					m_itemInfoDialogView.setVisibility(View.VISIBLE);
					m_itemInfoDialog.show();
					
					if(!tutorialManager.IsRunning()){
						Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
						eventParameters.put("Opened from", "Store dialog");
						FlurryUtil.LogEvent("Open item info dialog.", eventParameters, true);
					}
				}
			}
		});


		// Starting state matches "nothing selected".
		m_buyButton.setEnabled(false);
		m_infoButton.setEnabled(false);
		m_buyAndUseButton.setVisibility(View.INVISIBLE);

		layoutParams = (RelativeLayout.LayoutParams)m_infoButton.getLayoutParams();
		layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * heightBackgroundRelation);
		layoutParams.leftMargin = (int)(layoutParams.leftMargin * widthBackgroundRelation);
		m_infoButton.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams)m_buyButton.getLayoutParams();
		layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * heightBackgroundRelation);
		layoutParams.leftMargin = (int)(layoutParams.leftMargin * widthBackgroundRelation);
		m_buyButton.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams)m_buyAndUseButton.getLayoutParams();
		layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * heightBackgroundRelation);
		layoutParams.leftMargin = (int)(layoutParams.leftMargin * widthBackgroundRelation);
		m_buyAndUseButton.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams)m_inventoryButton.getLayoutParams();
		layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * heightBackgroundRelation);
		layoutParams.leftMargin = (int)(layoutParams.leftMargin * widthBackgroundRelation);
		m_inventoryButton.setLayoutParams(layoutParams);


		final ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
		
		m_prevButton = (ButtonView) findViewById(R.id.prevButton);
		m_nextButton = (ButtonView) findViewById(R.id.nextButton);

		// Any running icon download is cancelled first because its slot indices refer to the page
		// being replaced.
		m_prevButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if (m_downloader != null)
				{
					m_downloader.cancel(true);
				}

				// Page 1 wraps to the last page. If no count has arrived yet, m_numOfPages is -1,
				// the page becomes -1, and sendGetStoreItemsRequest handles a page of 0 or less by
				// restarting the spells tab.
				m_currentPage--;
				if (m_currentPage <= 0)
				{
					m_currentPage = m_numOfPages;
				}
				// The page that was off-screen becomes current and will receive the new items; the
				// views of the page sliding out are recycled.
				StoreItemView[] tmp = m_currentStoreItems;
				m_currentStoreItems = m_nextStoreItems;
				m_nextStoreItems = tmp;
				for (int i = 0; i < ITEMS_PER_PAGE; ++i)
				{
					tmp[i].Recycle();
				}

				// Page 1 of the spells tab is served from the host's cached response when there is
				// one, with no request.
				if ( m_currentItemsType == ItemType.SPELL && m_currentPage == 1)
				{
					GetStoreItemsResponse response = m_gameFrameView.GetLastStoreItemsResponse();
					if (response != null)
					{
						OnGetStoreItemsResponse(response);
					}
					else				
					{
						sendGetStoreItemsRequest();
					}
				}
				else
				{
					sendGetStoreItemsRequest();
				}

				clearSelectedStoreItemView();

				// Prev slides right and next slides left, but both call showNext because the
				// animator only has two children that alternate.
				viewAnimator.setOutAnimation(slideOutRightAnimation);
				viewAnimator.setInAnimation(slideInRightAnimation);

				viewAnimator.showNext();
				
				if(!TutorialManager.GetInstance().IsRunning()){
					Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
					eventParameters.put("With fling gesture", String.valueOf(m_withFling));
					FlurryUtil.LogEvent("Switch page in store.", eventParameters);
				}				
				// Reset here so the next tap on a button is not logged as a fling.
				m_withFling = false;
			}
		});

		m_nextButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if (m_downloader != null)
				{
					m_downloader.cancel(true);
				}

				// Past the last page wraps to 1; with m_numOfPages still -1, any page above -1
				// also wraps to 1.
				m_currentPage++;
				if (m_currentPage > m_numOfPages)
				{
					m_currentPage = 1;
				}	
				
				StoreItemView[] tmp = m_currentStoreItems;
				m_currentStoreItems = m_nextStoreItems;
				m_nextStoreItems = tmp;
				for (int i = 0; i < ITEMS_PER_PAGE; ++i)
				{
					tmp[i].Recycle();
				}

				if ( m_currentItemsType == ItemType.SPELL && m_currentPage == 1)
				{
					GetStoreItemsResponse response = m_gameFrameView.GetLastStoreItemsResponse();
					if (response != null)
					{
						OnGetStoreItemsResponse(response);
					}
					else				
					{
						sendGetStoreItemsRequest();
					}
				}
				else
				{
					sendGetStoreItemsRequest();
				}

				clearSelectedStoreItemView();

				viewAnimator.setOutAnimation(slideOutLeftAnimation);
				viewAnimator.setInAnimation(slideInLeftAnimation);

				viewAnimator.showNext();
				if(!TutorialManager.GetInstance().IsRunning()){
					Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
					eventParameters.put("With fling gesture", String.valueOf(m_withFling));
					FlurryUtil.LogEvent("Switch page in store.", eventParameters);
				}				
				m_withFling = false;
			}
		});

		layoutParams = (RelativeLayout.LayoutParams)m_prevButton.getLayoutParams();
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		m_prevButton.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams)m_nextButton.getLayoutParams();
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		m_nextButton.setLayoutParams(layoutParams);

		m_armorButton = (ButtonView) findViewById(R.id.armorButton);
		m_weaponsButton = (ButtonView) findViewById(R.id.weaponsButton);
		m_spellsButton = (ButtonView) findViewById(R.id.spellsButton);

		m_armorButton.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				// Clicking the tab that is already selected does nothing; OnUserStorageInit and
				// onStart rely on tabs being unselected so that performClick takes effect.
				if (!v.isSelected())
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					if ( !tutorialManager.IsRunning() || tutorialManager.OnEvent( Event.OTHER_EVENT ) )
					{	
						if (m_downloader != null)
						{
							m_downloader.cancel(true);
						}
						recycleCurrentStoreItems();
						m_weaponsButton.setSelected(false);
						m_spellsButton.setSelected(false);
						v.setSelected(true);

						// A new tab always starts at page 1 with an unknown page count.
						m_currentPage = 1;
						m_currentItemsType = ItemType.ARMOR;
						m_numOfPages = -1;

						sendGetStoreItemsRequest();
						clearSelectedStoreItemView();

						// No tab-open event on the first load after onStart, since that click
						// comes from code.
						if ( !m_firstGetStoreItems && !tutorialManager.IsRunning() ) {
							Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
							eventParameters.put("Store tab", "Armor");
							FlurryUtil.LogEvent("Open store tab.", eventParameters);
						}
					}
				}
			}
		});
		
		// The tab row's top margin is scaled like the other margins.
		LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);
		RelativeLayout.LayoutParams buttonsLayoutLp = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
		double top = buttonsLayoutLp.topMargin * heightBackgroundRelation;
		buttonsLayoutLp.topMargin = (int)top;
		buttonsLayout.setLayoutParams(buttonsLayoutLp);

		m_weaponsButton.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				if (!v.isSelected())
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					if ( !tutorialManager.IsRunning() || tutorialManager.OnEvent( Event.OTHER_EVENT ) )
					{	
						if (m_downloader != null)
						{
							m_downloader.cancel(true);
						}
						recycleCurrentStoreItems();
						m_armorButton.setSelected(false);
						m_spellsButton.setSelected(false);
						v.setSelected(true);

						m_currentPage = 1;
						m_currentItemsType = ItemType.WEAPON;
						m_numOfPages = -1;

						sendGetStoreItemsRequest();
						clearSelectedStoreItemView();					
						if ( !m_firstGetStoreItems && !tutorialManager.IsRunning() ) {
							Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
							eventParameters.put("Store tab", "Weapon");
							FlurryUtil.LogEvent("Open store tab.", eventParameters);
						}					
					}
				}
			}
		});

		m_spellsButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Unlike armor and weapons, the spells tab is not gated by the tutorial.
				if (!v.isSelected())
				{
					if (m_downloader != null)
					{
						m_downloader.cancel(true);
					}
					recycleCurrentStoreItems();
					m_armorButton.setSelected(false);
					m_weaponsButton.setSelected(false);
					v.setSelected(true);

					m_currentPage = 1;
					m_currentItemsType = ItemType.SPELL;
					m_numOfPages = -1;			

					// Uses the host's cached spell response when there is one; otherwise it calls
					// SaveNextStoreItemsResponse on the host before sending the request.
					GetStoreItemsResponse response = m_gameFrameView.GetLastStoreItemsResponse();
					if (response != null)
					{
						OnGetStoreItemsResponse(response);
					}
					else
					{
						m_gameFrameView.SaveNextStoreItemsResponse();
						sendGetStoreItemsRequest();
					}

					clearSelectedStoreItemView();					
					if ( !m_firstGetStoreItems && !TutorialManager.GetInstance().IsRunning() ) {
						Map<String, String> eventParameters = FlurryUtil.GetClearedMap();
						eventParameters.put("Store tab", "Spells");
						FlurryUtil.LogEvent("Open store tab.", eventParameters);
					}
				}
			}
		});


		View.OnClickListener onStoreItemClickListener = new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				StoreItemView storeItemView = (StoreItemView)v;

				// Clicking the item that is already selected, or an empty slot, is ignored.
				if (storeItemView != m_selectedStoreItemView)
				{
					Item item = storeItemView.GetItem();

					if (item != null)
					{
						TutorialManager tutorialManager = TutorialManager.GetInstance();
					
						// During the tutorial, three specific item ids map to their own tutorial
						// events and every other item to OTHER_EVENT; a refused event leaves the
						// selection unchanged.
						if (tutorialManager.IsRunning() )
						{
							int itemId = item.getId();
							
							if ( 1003 == itemId )
							{
								if ( !tutorialManager.OnEvent(Event.CLICK_ON_MINOR_RESURRECTION) )
								{
									return;
								}								
							}
							else if ( 1703 == itemId )
							{
								if ( !tutorialManager.OnEvent(Event.CLICK_ON_MINOR_INSTANT_RESURRECTION) )
								{
									return;
								}								
							}
							else if ( 1008 == itemId )
							{
								if ( !tutorialManager.OnEvent(Event.CLICK_ON_MINOR_TELEPORTATION) )
								{
									return;
								}								
							}							
							else
							{
								if ( !tutorialManager.OnEvent(Event.OTHER_EVENT)  )
								{
									return;
								}								
							}
						}			
						
						// The previous selection is cleared before the new item is shown, so only
						// one slot is ever marked selected.
						MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
						
						if (m_selectedStoreItemView != null)
						{
							m_selectedStoreItemView.setSelected(false);
						}
						
						StringTable stringTable = StringTable.GetInstance();
						m_itemNameTextView.setText(stringTable.GetString(item
								.getName()));
						m_storeItemDescriptionView.setVisibility(View.VISIBLE);
						m_storeItemDescriptionView.SetItem(item);

						storeItemView.setSelected(true);

						m_selectedStoreItemView = storeItemView;

						m_buyButton.setEnabled(true);
						m_infoButton.setEnabled(true);
						
						// Buy-and-use is shown only for the four spell types that can be cast
						// straight from the store.
						if (item.hasSpellInfo() )
						{
							int spellType = item.getSpellInfo().getSpellType().getType();
							
							if ( spellType == SpellType.SpellTypeEnum.ENERGY_REFILL ||
									spellType == SpellType.SpellTypeEnum.HEALING ||
									spellType == SpellType.SpellTypeEnum.INVISIBILITY ||
									spellType == SpellType.SpellTypeEnum.RESUSCITATION )
							{
								m_buyAndUseButton.setVisibility(View.VISIBLE);
								
							}
							else
							{
								m_buyAndUseButton.setVisibility(View.INVISIBLE);															
							}
						}
						else
						{
							m_buyAndUseButton.setVisibility(View.INVISIBLE);							
						}
						
						// A new selection stops any running countdown toast.
						m_toastLastUpdateTime = 0;
						m_toastTimer = 0;
					}
				}
			}
		};

		// Both pages come from the same layout, so they have matching slot ids; the animator
		// alternates between them.
		ViewGroup layout1 = (ViewGroup) ViewGroup.inflate(
				context, R.layout.store_items_layout, null);
		ViewGroup layout2 = (ViewGroup) ViewGroup.inflate(
				context, R.layout.store_items_layout, null);
		viewAnimator.addView(layout1);
		viewAnimator.addView(layout2);
		viewAnimator.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams = (RelativeLayout.LayoutParams)viewAnimator.getLayoutParams();
		layoutParams.topMargin = (int)(layoutParams.topMargin * heightBackgroundRelation);
		viewAnimator.setLayoutParams(layoutParams);
		
		LinearLayout textLayout = (LinearLayout)findViewById(R.id.itemTextLayout);
		layoutParams = (RelativeLayout.LayoutParams)textLayout.getLayoutParams();
		layoutParams.width = (int)(layoutParams.width * widthBackgroundRelation);
		layoutParams.height = (int)(layoutParams.height * heightBackgroundRelation);
		
		textLayout.setLayoutParams(layoutParams);
		
		// On high-density screens that use the normal layout, the second row's top margin is cut
		// to a third. Example: 30 becomes 10.
		if (resourceManager.GetDensityScaleFactor() > 1.0 && GameActivity.m_height < 1100){
			LinearLayout row = (LinearLayout)layout1.findViewById(R.id.storeItemSecondRow);
			LinearLayout.LayoutParams rowLayoutParams= (LinearLayout.LayoutParams)row.getLayoutParams();
			rowLayoutParams.topMargin/=3;
			row.setLayoutParams(rowLayoutParams);
			
			row = (LinearLayout)layout2.findViewById(R.id.storeItemSecondRow);
			rowLayoutParams= (LinearLayout.LayoutParams)row.getLayoutParams();
			rowLayoutParams.topMargin/=3;
			row.setLayoutParams(rowLayoutParams);
		}

		// Slot i of each page is the view with id storeItemView(i+1); all twelve slots share one
		// click listener.
		m_currentStoreItems[0] = (StoreItemView) layout1.findViewById(R.id.storeItemView1);		
		m_currentStoreItems[0].setOnClickListener(onStoreItemClickListener);
		
		m_currentStoreItems[1] = (StoreItemView) layout1.findViewById(R.id.storeItemView2);
		m_currentStoreItems[1].setOnClickListener(onStoreItemClickListener);
		
		m_currentStoreItems[2] = (StoreItemView) layout1.findViewById(R.id.storeItemView3);
		m_currentStoreItems[2].setOnClickListener(onStoreItemClickListener);
		
		m_currentStoreItems[3] = (StoreItemView) layout1.findViewById(R.id.storeItemView4);
		m_currentStoreItems[3].setOnClickListener(onStoreItemClickListener);
		
		m_currentStoreItems[4] = (StoreItemView) layout1.findViewById(R.id.storeItemView5);
		m_currentStoreItems[4].setOnClickListener(onStoreItemClickListener);
		
		m_currentStoreItems[5] = (StoreItemView) layout1.findViewById(R.id.storeItemView6);
		m_currentStoreItems[5].setOnClickListener(onStoreItemClickListener);

		m_nextStoreItems[0] = (StoreItemView) layout2.findViewById(R.id.storeItemView1);
		m_nextStoreItems[0].setOnClickListener(onStoreItemClickListener);
		
		m_nextStoreItems[1] = (StoreItemView) layout2.findViewById(R.id.storeItemView2);
		m_nextStoreItems[1].setOnClickListener(onStoreItemClickListener);
		
		m_nextStoreItems[2] = (StoreItemView) layout2.findViewById(R.id.storeItemView3);
		m_nextStoreItems[2].setOnClickListener(onStoreItemClickListener);
		
		m_nextStoreItems[3] = (StoreItemView) layout2.findViewById(R.id.storeItemView4);
		m_nextStoreItems[3].setOnClickListener(onStoreItemClickListener);
		
		m_nextStoreItems[4] = (StoreItemView) layout2.findViewById(R.id.storeItemView5);
		m_nextStoreItems[4].setOnClickListener(onStoreItemClickListener);
		
		m_nextStoreItems[5] = (StoreItemView) layout2.findViewById(R.id.storeItemView6);
		m_nextStoreItems[5].setOnClickListener(onStoreItemClickListener);
		
		// Defaults before onStart clicks the real starting tab.
		m_currentPage = 1;
		m_currentItemsType = ItemType.ARMOR;

		m_connectionManager = ConnectionManager.GetInstance();

		// Overlay view that only draws the purchase animation while it is visible.
		m_progressView = new View(context.getApplicationContext())
		{
			
			protected void onDraw(Canvas canvas)
			{
				if (m_progressAnimation != null && m_progressAnimation.IsVisible())
				{
					m_progressAnimation.Draw(canvas);
				}
			}
			
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				if (changed)
				{
			        // Each layout with changed true creates a new animation centred on the view.
			        // Its cancel listener plays the stored sound and re-enables touch and the back
			        // key.
			        m_progressAnimation = new ProgressAnimation((right - left) / 2, (bottom - top) / 2);
			        m_progressAnimation.SetOnCancelListener(new ProgressAnimation.OnCancelListener()
					{
						
						public void OnCancel()
						{
							MediaManager.GetInstance().PlaySound( m_progressAnimation.GetSoundId(), false, null, true);							
							m_touchEnabled = true;

							StoreDialog.this.setCancelable(true);
						}
					});
				}

				super.onLayout(changed, left, top, right, bottom);
			}
		};
		
		// Overlay above the inflated content holding the progress view and the loading spinner,
		// both centred.
		RelativeLayout layout = new RelativeLayout(context.getApplicationContext());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_progressView.setLayoutParams(params);
		
		layout.addView(m_progressView);
		
		Bitmap bmpSpinner = ResourceManager.GetInstance().LoadImage(R.drawable.spinner);
		m_loadingProgressBar = new AnimationView(m_context.getApplicationContext(), bmpSpinner, 10, 15);
		m_loadingProgressBar.setVisibility(View.GONE);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_loadingProgressBar.setLayoutParams(params);
		
		layout.addView(m_loadingProgressBar);
		
		addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		// Handles the back key only on release and only if the key was not cancelled.
		setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean handled = false;

				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled())
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					
					// The tutorial takes over the back key completely while it runs.
					if (tutorialManager.IsRunning())
					{					
						tutorialManager.OnKeyBack();

						handled = true;	
					}
					else
					{
						// Going through the close button keeps its touch and tutorial checks; the
						// fallback restores the game views directly once the button has been
						// released.
						if (m_closeButton != null)
						{						
							m_closeButton.performClick();

							handled = true;
						}
						else
						{
							if ( !m_gameFrameView.IsAttackDialogOpened() && !m_gameFrameView.IsInventoryOpened() )
							{
								GameActivity.m_mapView.setVisibility(View.VISIBLE);
								GameActivity.m_gameView.setVisibility(View.VISIBLE);
								
								GameActivity.m_gameView.LoadFogAndDarkLayer();																							
							}

							StoreDialog.this.dismiss();
							handled = true;
						}
					}
				}
				return handled;
			}
		});	
		
	}
	
	/**
	 * Fills rect with the screen bounds of the current-page slot showing item id; rect is left
	 * unchanged when no slot matches.
	 */
	public void GetStoreItemViewGlobalVisibleRect(Rect rect, int id)
	{
		for (int i = 0; i < ITEMS_PER_PAGE; ++i)
		{
			if ( m_currentStoreItems[i] != null )
			{
				int itemId = m_currentStoreItems[i].GetItemId();
				
				if ( id == itemId)
				{
					m_currentStoreItems[i].getGlobalVisibleRect(rect);
					
					break;
				}				
			}
		}
	}	

	/**
	 * Each of these getters leaves rect unchanged once the button has been released in onStop.
	 */
	public void GetBuyButtonGlobalVisibleRect(Rect rect)
	{
		if ( m_buyButton != null)
		{
			m_buyButton.getGlobalVisibleRect(rect);
		}
	}	

	public void GetBuyAndUseButtonGlobalVisibleRect(Rect rect)
	{
		if ( m_buyAndUseButton != null)
		{
			m_buyAndUseButton.getGlobalVisibleRect(rect);
		}
	}	

	public void GetInventoryButtonGlobalVisibleRect(Rect rect)
	{
		if ( m_inventoryButton != null)
		{
			m_inventoryButton.getGlobalVisibleRect(rect);
		}
	}

	
	/**
	 * Must be called regularly with the elapsed time; it drives the purchase animation, the
	 * spinner, the item description and the countdown toast.
	 */
	public void Update(long timeElapsed)
	{
		if ( m_progressAnimation != null && m_progressAnimation.IsVisible() )
		{
			m_progressAnimation.Update( timeElapsed );
			m_progressView.invalidate();
		}

		if (m_loadingProgressBar.isShown() == true)
		{
			m_loadingProgressBar.Update(timeElapsed);
			m_loadingProgressBar.invalidate();
		}
		
		// The description view does not animate while the tutorial runs.
		if ( m_storeItemDescriptionView != null && m_storeItemDescriptionView.isShown() )
		{
			TutorialManager tutorialManager = TutorialManager.GetInstance();
			
			if ( !tutorialManager.IsRunning() )
			{			
				m_storeItemDescriptionView.Update( timeElapsed );
			}
		}

		// Countdown example: 5000 ms left and 1200 ms since the last call gives 3800. At most once
		// per second the text is rebuilt with max(1, (3800 + 999) / 1000) = 4 seconds, rounding up
		// so it never shows 0.
		if ( m_toastLastUpdateTime != 0 )
		{
			if ( m_toastTimer > 0 )
			{
				long currentTime = System.currentTimeMillis();
				m_toastTimer -= (currentTime - m_toastLastUpdateTime);
				m_toastLastUpdateTime = currentTime;
				
				if ( currentTime - m_toastLastStrUpdateTime >= 1000)
				{
					long val = Math.max( 1, (m_toastTimer + 999) / 1000 );									
					String timeToWait = Formatter.ConvertElapsedTimeWithMoreToString( val );
								
					m_stringBuilder.delete(0, m_stringBuilder.length() );
					m_stringBuilder.append(m_baseText).append(timeToWait).append(m_baseText2);										
					
					if ( TQToast.IsShown() )
					{
						TQToast.UpdateText(m_stringBuilder);
						m_toastLastStrUpdateTime = currentTime;
					}
					else
					{
						// If the toast has been dismissed, the countdown stops instead of showing
						// it again.
						m_toastLastUpdateTime = 0;
					}
				}			
				if ( !TQToast.IsShown() )
				{
					m_toastLastUpdateTime = 0;
				}
			}
			else
			{
					// Once the timer reaches zero or less, the countdown ends and the toast is
					// removed.
					m_toastLastUpdateTime = 0;
					TQToast.cancel();
			}
		}	
	}
	
	
	/**
	 * Any touch dismisses the toast first. rv starts as true, so events that are not passed on are
	 * reported as consumed.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean rv = true;
		
		TQToast.cancel();		
		
		// While the spinner is showing, only touches inside the close button and UP or CANCEL
		// actions get through, so pressed states can still end.
		if (m_loadingProgressBar.isShown() == true)
		{
			Rect closeButtonRect = new Rect();
			int action = ev.getAction();

			m_closeButton.getGlobalVisibleRect(closeButtonRect);

			if (closeButtonRect.contains((int) ev.getX(), (int) ev.getY()) || 
				(action == MotionEvent.ACTION_CANCEL) ||
				(action == MotionEvent.ACTION_UP))
			{
				rv = super.dispatchTouchEvent(ev);
			}
		}
		else
		{
			// With touch disabled, every event is swallowed.
			if (m_touchEnabled)
			{
				Rect armorButtonRect = new Rect();
				m_armorButton.getGlobalVisibleRect(armorButtonRect);
				Rect invButtonRect = new Rect();
				m_inventoryButton.getGlobalVisibleRect(invButtonRect);
	
				// Touches between the bottom of the tab row and the top of the inventory button go
				// to the gesture detector first, and only reach the views if it does not consume
				// them.
				if ( (armorButtonRect.bottom < ev.getY()) && (invButtonRect.top > ev.getY()) )
				{
					if ( m_gestureDetector.onTouchEvent(ev) == false )
					{
						rv = super.dispatchTouchEvent(ev);
					}
				}
				else
				{
					rv = super.dispatchTouchEvent(ev);				
				}
			}
		}

		
		return rv;
	}
	
	/**
	 * The map and game views are shown again only if no attack dialog or inventory is open on the
	 * host.
	 */
	public void CloseDialog()
	{
		if (m_gameFrameView != null)
		{			
			if ( !m_gameFrameView.IsAttackDialogOpened() && !m_gameFrameView.IsInventoryOpened() )
			{
				GameActivity.m_mapView.setVisibility(View.VISIBLE);
				GameActivity.m_gameView.setVisibility(View.VISIBLE);
				
				GameActivity.m_gameView.LoadFogAndDarkLayer();																							
			}
		}		
		dismiss();		
	}	
	
	/**
	 * Handles the server's reply to buy-and-use. Invisibility was applied and its animation
	 * finished when the request was sent, so that case only confirms or rolls back. Other spells
	 * apply their effects when the animation finishes, or at once if no animation is showing.
	 */
	public void OnUseSpellResponse(final UseSpellResponse response, MyLocationListener.Listener locationChangedListener, final long timeStamp)
	{
		boolean hasError = response.hasError();
		int spellType = response.getSpellType().getType();
		
		if ( spellType == SpellType.SpellTypeEnum.INVISIBILITY )
		{
			if ( !hasError )
			{
				// The server's end time replaces the local estimate set when the request was sent.
				if ( response.hasOpUntil() )
				{
					long invisibilityUntil = response.getOpUntil();
					m_player.UpdateInvisibleTimer(invisibilityUntil);	
					
					m_gameFrameView.SetCloakingTimer( invisibilityUntil );
				}
				AchievementsManager.GetInstance().OnGameEvent( GameEvent.USE_ITEM, String.valueOf(response.getItemId()) );
				AchievementsManager.GetInstance().OnGameEvent( GameEvent.BUY_ITEM, String.valueOf(response.getItemId()) );				
			}
			else
			{
				TQToast.Show( m_resources.getString(R.string.failed_to_buy_item), R.raw.error);
				// On failure the local invisibility is cleared, touch and the back key are
				// restored, and the real balances are fetched again, because the price was already
				// deducted.
				m_player.SetInvisible( 0 );
				m_gameFrameView.SetCloakingTimer( 0 );
				
				if ( m_progressAnimation != null )
				{
					m_progressAnimation.Finish(null);
				}
				setCancelable(true);
				
				m_touchEnabled = true;
				
				m_connectionManager.SendGetUserGoldAndGems();
			}
		}
		else
		{
			// The HP change is applied now, but sounds, effects and closing the store wait until
			// the animation finishes.
			if ( m_progressAnimation != null && m_progressAnimation.IsVisible() )
			{
				final int oldHp;
				if ( !hasError )
				{		
					if ( response.hasNewHp() )
					{
						m_gameFrameView.GetTopPanelView().UpdateHpText(false);
						
						// oldHp is kept for the spell effects; -1 means the response carried no
						// new HP.
						oldHp = m_player.GetHp();
						m_player.SetHp( response.getNewHp(), System.currentTimeMillis() );						
					}
					else
					{
						oldHp = -1;
					}
				}
				else
				{
					oldHp = -1;
				}
				
				final int finalOldHp = oldHp;
				
				// setCancelable and m_touchEnabled are restored first, because the close button
				// clicked at the end ignores clicks while touch is disabled.
				m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
				{						
					public void OnFinish()
					{
						setCancelable(true);
						m_touchEnabled = true;
						
						if (!hasError)
						{
							GameActivity.m_gameView.PlayGameViewSound(R.raw.use_spell, false, null, true);
							
							Inventory inventory = Player.GetInstance().GetInventory();
							if ( inventory != null && inventory.isShown() )
							{
								m_gameFrameView.CloseCurrentPanel();										
							}										
							
							m_gameFrameView.OnPlayerUseSpell(response, finalOldHp);
							GameActivity.m_gameView.OnPlayerUseSpell(response, m_player, null, finalOldHp, timeStamp );
							
							int itemId = response.getItemId();
							AchievementsManager.GetInstance().OnGameEvent( GameEvent.BUY_ITEM, String.valueOf(itemId) );
							AchievementsManager.GetInstance().OnGameEvent( GameEvent.USE_ITEM, String.valueOf(itemId) );									
							
							m_gameFrameView.GetTopPanelView().UpdateHpText(true);
							
							// After resuscitation the player must resend their location, and the
							// resurrection panel is closed.
							if( response.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION ) {
								Player player = Player.GetInstance();

								player.SetNeedsToUpdateLocation(true);
								
								m_gameFrameView.SendUpdateLocationAfterResurrection( locationChangedListener );								
								m_gameFrameView.ShowActionRadius();									

								m_gameFrameView.CloseResurrectionPanel();
								
								TutorialManager tutorialManager = TutorialManager.GetInstance();								
								if ( tutorialManager.IsRunning() )
								{		
									tutorialManager.OnEvent(Event.USE_ITEM_FINISHED);
								}								

							}

							if (m_closeButton != null)
							{						
								m_closeButton.performClick();
							}
							else
							{
								if ( !m_gameFrameView.IsAttackDialogOpened() && !m_gameFrameView.IsInventoryOpened() )
								{
									GameActivity.m_mapView.setVisibility(View.VISIBLE);
									GameActivity.m_gameView.setVisibility(View.VISIBLE);
									
									GameActivity.m_gameView.LoadFogAndDarkLayer();																							
								}

								StoreDialog.this.dismiss();
							}			
						}
						else
						{																
							String error = response.getError();
														
					        // This server error text is matched exactly; it triggers a user-info
					        // refresh instead of a balance refresh.
					        if ( "Resurrect before time".equals(error) == true )
					        {
					    		TQToast.Show( m_resources.getString(R.string.tried_to_resurrect_too_early), -1);
								m_gameFrameView.SendGetUserInfo();
							}
							else
							{
								TQToast.Show( m_resources.getString(R.string.failed_to_buy_item), R.raw.error);
								
								m_connectionManager.SendGetUserGoldAndGems();
							}					
						}										
					}
				});
			}
			else
			{
				// No animation is showing, so the effects are applied at once and the store stays
				// open.
				if (!hasError)
				{
					m_gameFrameView.OnUseSpellResponse(response);
					
					int oldHp;
					
					if ( response.hasNewHp() )
					{
						oldHp = m_player.GetHp();
						m_player.SetHp( response.getNewHp(), System.currentTimeMillis() );						
					}
					else
					{
						oldHp = -1;
					}

					if( response.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION )
					{
						Player player = Player.GetInstance();

						player.SetNeedsToUpdateLocation(true);
						
						m_gameFrameView.SendUpdateLocationAfterResurrection( locationChangedListener );								
						m_gameFrameView.ShowActionRadius();									
						m_gameFrameView.CloseResurrectionPanel();
					}
					
					GameActivity.m_gameView.OnPlayerUseSpell(response, m_player, null, oldHp, timeStamp );
					
					int itemId = response.getItemId();
					AchievementsManager.GetInstance().OnGameEvent( GameEvent.BUY_ITEM, String.valueOf(itemId) );
					AchievementsManager.GetInstance().OnGameEvent( GameEvent.USE_ITEM, String.valueOf(itemId) );					
				}
				else
				{
					String error = response.getError();										
					
			        if ( "Resurrect before time".equals(error) == true )
			        {
			    		TQToast.Show( m_resources.getString(R.string.tried_to_resurrect_too_early), -1);
						m_gameFrameView.SendGetUserInfo();
					}
					else
					{
						TQToast.Show( m_resources.getString(R.string.failed_to_buy_item), R.raw.error);
						
						m_connectionManager.SendGetUserGoldAndGems();
					}					
				}
			}
		}		
	}

	/**
	 * item may be null; the achievement then gets id -1.
	 */
	public void OnBuyItemResponse(final boolean success, UserItem item)
	{
		int id;
		
		if ( item != null )
		{
			id = item.getItemId(); 
		}
		else
		{
			id = -1;
		}

		// While the animation is visible, the result is shown only when it finishes, along with
		// the stored sound and restored input; otherwise only touch is restored.
		if ( m_progressAnimation != null && m_progressAnimation.IsVisible() )
		{
			final int boughtItemId = id;
			
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
			{						
				public void OnFinish()
				{
					MediaManager.GetInstance().PlaySound( m_progressAnimation.GetSoundId(), false, null, true);
					
					setCancelable(true);

					m_touchEnabled = true;
					
					if ( success )
					{
						TQToast.Show( m_resources.getString(R.string.item_bought), -1);
						
						AchievementsManager.GetInstance().OnGameEvent( GameEvent.BUY_ITEM, String.valueOf(boughtItemId) );							
						
						TutorialManager tutorialManager = TutorialManager.GetInstance();
						if (tutorialManager.IsRunning())
						{
							tutorialManager.OnEvent(Event.BUY_ITEM_FINISHED);
						}
					}
					else
					{
						TQToast.Show( m_resources.getString(R.string.failed_to_buy_item), R.raw.error);
						// After a failed purchase the locally deducted price is corrected by
						// asking for the real balances.
						m_connectionManager.SendGetUserGoldAndGems();				
					}						
				}
			});
		}
		else
		{
			m_touchEnabled = true;
			
			if ( success )
			{
				TQToast.Show( m_resources.getString(R.string.item_bought), -1);
	
				AchievementsManager.GetInstance().OnGameEvent( GameEvent.BUY_ITEM, String.valueOf(id) );							
			}
			else
			{
				TQToast.Show( m_resources.getString(R.string.failed_to_buy_item), R.raw.error);
				m_connectionManager.SendGetUserGoldAndGems();				
			}
		}
	}

	public void OnGetStoreItemsResponse(GetStoreItemsResponse response)
	{
		// Clears the first-load flag so later tab clicks log analytics.
		m_firstGetStoreItems = false;		
		
		setProgressBarVisibility(View.GONE);

		// The page count rounds up. Example: 13 items gives 13 / 6 = 2 with remainder 1, so 3
		// pages. Without an item count the previous value is kept.
		if (response.hasItemsCount())
		{
			int itemsCount = response.getItemsCount();
			m_numOfPages = itemsCount / ITEMS_PER_PAGE;
			if (itemsCount % ITEMS_PER_PAGE > 0)
			{
				m_numOfPages += 1;
			}
		}

		// A single page disables both arrows; the fling handler clicks them anyway, and the click
		// listener still runs.
		if (m_numOfPages == 1)
		{
			m_prevButton.setEnabled(false);
			m_nextButton.setEnabled(false);
		}
		else
		{
			m_prevButton.setEnabled(true);
			m_nextButton.setEnabled(true);
		}
		
		// The indicator reads current page, a backslash, then the total, for example 2\3.
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append(m_currentPage).append("\\")
				.append(m_numOfPages);
		m_pageNumTextView.setText(m_stringBuilder);
		m_pageNumTextView.setVisibility(View.VISIBLE);

		Vector<StoreItem> storeItems = response.getItems();
		int size = storeItems.size();
		ResourceManager resourceManager = ResourceManager.GetInstance();
		// Fills the first size slots in order, so the response is expected to hold at most
		// ITEMS_PER_PAGE items. Slots past size stay recycled and disabled from the request.
		for (int i = 0; i < size; ++i)
		{
			StoreItem storeItem = storeItems.get(i);			
			m_currentStoreItems[i].SetStoreItem(storeItem);
			
			m_currentStoreItems[i].setEnabled(true);
			
			int imageId = m_currentStoreItems[i].GetImageId();
			
			// Icons load through ResourceManager, keyed by the slot's image id, into the slot
			// view.
			resourceManager.LoadImage("images/icons/items/dialog/" + imageId,
					m_currentStoreItems[i], imageId, false);
		}
	}
	
	public void OnUserStorageInit()
	{
		// All tabs are unselected first so the performClick below is not ignored by the tab's
		// already-selected guard.
		m_armorButton.setSelected(false);
		m_spellsButton.setSelected(false);
		m_weaponsButton.setSelected(false);
		
		if ( m_currentItemsType == ItemType.ARMOR)
 		{
 			m_armorButton.performClick();
		}
 		else if ( m_currentItemsType == ItemType.SPELL)
		{
 			m_spellsButton.performClick();
		}
 		else
 		{
 			m_weaponsButton.performClick();
 		}		
	}
	
	/**
	 * Shows the balances held in Player; buy and buy-and-use call it right after their local
	 * deduction.
	 */
	public void UpdateGoldAndGems()
	{
		m_goldTextView.setText(String.valueOf(m_player.GetGold()));
		m_gemsTextView.setText(String.valueOf(m_player.GetGems()));
	}

	protected void onStart()
	{
		super.onStart();

		//game not active         
		GameActivity.m_mapView.setVisibility(View.GONE);	

		// Hides the map and game views, drops the map tile cache and requests a garbage collection
		// while the store covers the screen; CloseDialog and the back-key path make the views
		// visible again.
		GameActivity.m_gameView.setVisibility(View.GONE);
		GameActivity.m_mapView.getTileProvider().clearTileCache();
		System.gc();
		
		// Set before the tab click so the first load does not log a tab-open event.
		m_firstGetStoreItems = true;		
		
		UpdateGoldAndGems();
		
		m_touchEnabled = true;

		setProgressBarVisibility(View.VISIBLE);
		
		// Until the inventory is initialised the store waits for user storage; otherwise it opens
		// the tab from the constructor argument.
		if ( !m_player.GetInventory().IsInit() )
		{				
			m_connectionManager.SendGetUserStorage();
		}
		else
		{
	 		if ( m_openItemType == ItemType.ARMOR)
	 		{
	 			m_armorButton.performClick();
			}
	 		else if ( m_openItemType == ItemType.SPELL)
			{
	 			m_spellsButton.performClick();
			}
	 		else
	 		{
	 			m_weaponsButton.performClick();
	 		}
		}
	}
	
	protected void onStop()
	{
		super.onStop();
		
		if(!TutorialManager.GetInstance().IsRunning()){
			FlurryUtil.EndTimedEvent("Open store.");
		}			
		
		// Outside the tutorial, the cached spell response is dropped and the spells tab is clicked
		// again, sending a new spells request. This must run before the buttons are released
		// below.
		if ( m_spellsButton != null && !TutorialManager.GetInstance().IsRunning()) 
		{
			m_gameFrameView.ResetLastStoreItemsResponse();
			
			m_spellsButton.setSelected(false);
			m_firstGetStoreItems = true;
			m_spellsButton.performClick();
		}

		// From here on the background, buttons and game frame reference are released and set to
		// null.
		Recycler.RecycleViewBackground(m_layout);
		m_layout = null;
		m_touchEnabled = false;
		
		if ( m_downloader != null )
		{
			m_downloader.cancel(true);
			m_downloader = null;
		}
		
		recycleCurrentStoreItems();

		m_helpButton.Recycle();
		m_helpButton = null;
		m_armorButton.Recycle();
		m_armorButton = null;
		m_buyButton.Recycle();
		m_buyButton = null;
		m_buyAndUseButton.Recycle();
		m_buyAndUseButton = null;
		m_closeButton.Recycle();
		m_closeButton = null;
		m_marketButton.Recycle();
		m_marketButton = null;
		m_inventoryButton.Recycle();
		m_inventoryButton = null;
		m_infoButton.Recycle();
		m_infoButton = null;
		m_nextButton.Recycle();
		m_nextButton = null;
		m_prevButton.Recycle();
		m_prevButton = null;
		m_spellsButton.Recycle();
		m_spellsButton = null;
		m_weaponsButton.Recycle();
		m_weaponsButton = null;
		
		setProgressBarVisibility(View.GONE);
		
		if ( m_itemInfoDialog != null && m_itemInfoDialog.isShowing() )
		{
			m_itemInfoDialog.dismiss();
		}
		
		System.gc();

		m_gameFrameView = null;
	}
	
	
	/**
	 * Also used for the inventory-full message; its positive button forwards to the store's market
	 * button if that button still exists.
	 */
	private void showNotEnoughMoneyDialog(String message)
	{
		TQDialog.Builder builder = new TQDialog.Builder(m_context);
		 builder.SetMessage(message).SetPositiveButton(R.drawable.market_btn,
				new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int id)
					{						
						dialog.dismiss();
						
						if (m_marketButton != null)
						{
							m_marketButton.performClick();
						}
					}
				}).SetNegativeButton(R.drawable.close_btn, new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).Show();
	}
		
	/**
	 * Does nothing when no item is selected; otherwise returns the panel and buttons to their
	 * unselected state and stops the countdown toast.
	 */
	private void clearSelectedStoreItemView()
	{
		if (m_selectedStoreItemView != null)
		{
			m_selectedStoreItemView.setSelected(false);
			m_itemNameTextView.setText("");
			m_storeItemDescriptionView.SetItem(null);
			m_storeItemDescriptionView.setVisibility(View.INVISIBLE);
			m_selectedStoreItemView = null;	
			
			m_buyButton.setEnabled(false);
			m_infoButton.setEnabled(false);			
			m_buyAndUseButton.setVisibility(View.INVISIBLE);
			
			m_toastLastUpdateTime = 0;
			m_toastTimer = 0;
		}
	}
	
	/**
	 * Checks, in order, minimum level, gender, race, maximum spell level, and then rules for each
	 * spell type; the first failure shows a toast and the result is false. The item must have
	 * spell info.
	 */
	private boolean canUseSpell(Item item, boolean putError)
	{
		boolean rv = true;
		
		Player player = Player.GetInstance();
		
		// Gender and race allow any player when the item uses the ALL value.
		int level = player.GetLevel();
		if ( level < item.getMinimumLevel() )
		{
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append( m_resources.getString(R.string.cant_use_item_minimum_level) ).append( item.getMinimumLevel() );						
			
			TQToast.Show( m_stringBuilder, R.raw.error);			
					
			rv = false;				
		}
		else
		{
			int itemGender = item.getGender().getGender();
			
			
			if ( (itemGender != Gender.GenderEnum.ALL_GENDERS) && player.GetGender() != itemGender )
			{
				m_stringBuilder.delete(0, m_stringBuilder.length());
				m_stringBuilder.append( m_resources.getString(R.string.cant_use_item) ).append( m_resources.getString( ResourceIds.GetGenderStringId( item.getGender().getGender() ) ) ).append( m_resources.getString(R.string.elf) );						

				TQToast.Show( m_stringBuilder, R.raw.error);
				
				rv = false;
			}
			else
			{
				int itemRace = item.getRaceType().getRaceType();
				
				if ( (itemRace != RaceType.RaceTypeEnum.ALL_RACES) && player.GetRaceType() != itemRace )
				{
					m_stringBuilder.delete(0, m_stringBuilder.length());
					m_stringBuilder.append( m_resources.getString(R.string.cant_use_item) ).append( m_resources.getString( ResourceIds.GetRaceStringId( item.getRaceType().getRaceType() ) ) ).append( m_resources.getString(R.string.elf) );						
	
					TQToast.Show( m_stringBuilder, R.raw.error);
					
					rv = false;
				}
				else
				{				
					SpellInfo spellInfo = item.getSpellInfo();
					
					if ((spellInfo.hasMaximumLevel()) && (level > spellInfo.getMaximumLevel()))
					{
						m_stringBuilder.delete(0, m_stringBuilder.length());
						m_stringBuilder.append( m_resources.getString(R.string.maximum_level_spell) ).append( spellInfo.getMaximumLevel() );						
						
						TQToast.Show( m_stringBuilder, R.raw.error);
						
						rv = false;					
					}				
					else
					{					
						int spellType = spellInfo.getSpellType().getType();
						
						// Resuscitation is refused while HP is above 0. For other spells, HP must
						// be above 0.
						if ( spellType == SpellType.SpellTypeEnum.RESUSCITATION )
						{
							if ( player.GetHp() > 0 )
							{
								TQToast.Show( m_resources.getString(R.string.resuscitation_not_needed), R.raw.error);		
								
								return false;
							}	
							else
							{
								// The range rule applies only if the item has a range and the
								// player is not teleported: the distance between the elf position
								// and the real location must be less than the range. A missing
								// location returns false with no message.
								if ( item.hasRange() && !player.IsTeleported() )
								{
									GeoPoint elfLocation = player.GetGeoPoint();
									GeoPoint userLocation = player.GetRealLocation();
									
									if ( (elfLocation == null) || (userLocation == null) )
									{
										if ( putError )
										{
											m_stringBuilder.delete(0, m_stringBuilder.length() );
										}
										
										return false;
									}
									else
									{										
										int distance = elfLocation.distanceTo( userLocation );
										
										if ( distance >= item.getRange() )
										{
											player.GetInventory().ShowFarFromDeadElfDialog( item.getRange(), distance);
											
											return false;
										}											
									}
								}
								
								// The op value is the number of seconds that must pass after
								// death. Example: value 300, died 120000 ms ago: 120000 <= 300000,
								// so diff becomes 120, val 180, and the toast counts down from
								// 180000 ms through Update.
								int timeFromLastDeath = spellInfo.getOpValue();
								if ( timeFromLastDeath > 0 )
								{
									long diff = System.currentTimeMillis() - player.GetTimeOfDeath();								
									
									if ( diff <= timeFromLastDeath * 1000 )
									{			
										m_toastLastUpdateTime = System.currentTimeMillis();											
										m_toastLastStrUpdateTime = m_toastLastUpdateTime; 										
										
										
										m_baseText = m_resources.getString(R.string.you_need_to_wait);
										m_baseText2 = m_resources.getString(R.string.to_use_this_spell);
																				
										diff /= 1000;										
										long val = Math.max( 1, timeFromLastDeath - diff);
										
										m_toastTimer = val * 1000;
										
										String timeToWait = Formatter.ConvertElapsedTimeWithMoreToString(val);
										
										m_stringBuilder.delete(0, m_stringBuilder.length() );
										m_stringBuilder.append(m_baseText).append(timeToWait).append(m_baseText2);										
										
										TQToast.Show( m_stringBuilder, R.raw.error);		
										
										m_toastLastUpdateTime = System.currentTimeMillis();									
										m_toastLastStrUpdateTime = m_toastLastUpdateTime;
										
										rv = false;	
									}		
								}								
							}
						}	
						else
						{
							int hp = player.GetHp();
							
							if ( hp <= 0 )
							{
								TQToast.Show( m_resources.getString(R.string.use_spell_when_dead), R.raw.error);							
								
								rv = false;								
							}	
							else
							{
								// Healing at full HP and energy refill at full EP are refused as
								// not needed.
								if ( (spellType == SpellType.SpellTypeEnum.HEALING) && ( player.GetHp() == player.GetMaxHp() ) )
								{
									TQToast.Show( m_resources.getString(R.string.healing_spell_not_needed), R.raw.error);							

									rv = false;
								}
								else if ( (spellType == SpellType.SpellTypeEnum.ENERGY_REFILL ) && ( player.GetEp() == player.GetMaxEp() ) )
								{
									TQToast.Show( m_resources.getString(R.string.energy_spell_not_needed), R.raw.error);							

									rv = false;
								}
								else
								{									
									// An energy cost larger than the current EP refuses the spell.
									if (spellInfo.hasEnergyCost())
									{
										int energyCost = spellInfo.getEnergyCost();									

										if (player.GetEp() < energyCost)
										{
											TQToast.Show( m_resources.getString(R.string.not_enough_ep_for_spell), R.raw.error);
											
											rv = false;										
										}
									}
								}
							}
						}					
					}	
				}		
			}
		}

		return rv;
	}
	
	/**
	 * Spinner visibility also changes touch routing in dispatchTouchEvent and whether Update
	 * animates it.
	 */
	private void setProgressBarVisibility(int visibility)
	{
		m_loadingProgressBar.setVisibility(visibility);
	}

	/**
	 * Safe on partly filled arrays; empty slots are skipped.
	 */
	private void recycleCurrentStoreItems()
	{
		if (m_currentStoreItems != null)
		{
			for (int i = 0; i < m_currentStoreItems.length; ++i)
			{
				if (m_currentStoreItems[i] != null)
				{
					m_currentStoreItems[i].Recycle();
				}
			}
		}
	}
	
	/**
	 * Sends the request for m_currentItemsType and m_currentPage and updates the page indicator to
	 * match.
	 */
	private void sendGetStoreItemsRequest()
	{	
		// A page of 0 or less, from wrapping before any count arrived, restarts the spells tab at
		// page 1 with a fresh request. The tab click brings the page back to 1, so this branch is
		// not entered again.
		if ( m_currentPage <= 0 && m_spellsButton != null)
		{
			m_currentPage = 1;
			
			m_gameFrameView.ResetLastStoreItemsResponse();
			
			m_spellsButton.setSelected(false);
			m_firstGetStoreItems = true;
			m_spellsButton.performClick();
		}
		else
		{
			// The indicator is hidden while the count is unknown or there is only one page.
			if ( m_numOfPages == -1 )
			{
				m_pageNumTextView.setVisibility(View.INVISIBLE);
			}
			else if (m_numOfPages == 1)
			{
				m_pageNumTextView.setVisibility(View.INVISIBLE);
				m_prevButton.setEnabled(false);
				m_nextButton.setEnabled(false);
			}
			else
			{
				m_prevButton.setEnabled(true);
				m_nextButton.setEnabled(true);

				m_stringBuilder.delete(0, m_stringBuilder.length());
				m_stringBuilder.append(m_currentPage).append("\\")
						.append(m_numOfPages);
				m_pageNumTextView.setText(m_stringBuilder);
			}

			setProgressBarVisibility(View.VISIBLE);

			GetStoreItemsRequest request = GetStoreItemsRequest
					.newBuilder()
					.setSessionId(m_connectionManager.GetSessionId())
					.setUserId(m_connectionManager.GetUserId())
					.setItemsType(m_currentItemsType)
					.setPageNumber(m_currentPage)
					.setItemsPerPage(ITEMS_PER_PAGE).build();

			// Slots are disabled only when the send succeeds; OnGetStoreItemsResponse enables each
			// slot it fills.
			if (m_connectionManager.Send(ProtocolMessagesIdsEnum.GET_STORE_ITEMS_REQUEST,request) == true)
			{
				for (int i = 0; i < m_currentStoreItems.length; ++i)
				{
					if ( m_currentStoreItems[i] != null )
					{
						m_currentStoreItems[i].setEnabled(false);
					}
				}
			}
		}
	}
	
	/**
	 * Downloads item icons in the background, one per integer parameter, and sets each on the
	 * current-page slot with the same index if that slot still shows the same image.
	 */
	private class ImageDownloader extends AsyncTask<Integer, Object, Void>
	{
		/**
		 * Extension added after the item id to form each icon file name.
		 */
		private static final String IMAGE_FILE_EXT = ".png.tq";
		private int m_numOfImagesToDownload;
	
		/**
		 * Publishes the bitmap, its slot index and the id that was requested, so the UI thread can
		 * check the slot still holds that item.
		 */
		protected Void doInBackground(Integer... params)
		{
			m_numOfImagesToDownload = params.length;
			
			for (int i = 0, size = m_numOfImagesToDownload; i < size; ++i)
			{
				// Cancellation is checked only between downloads; a download already running
				// completes first.
				if ( isCancelled() )
				{
					m_downloader = null;
					
					break;
				}
				
				Bitmap bmp = downloadBitmap(m_baseUrl + params[i]	+ IMAGE_FILE_EXT);
				publishProgress(bmp, i, params[i]);
			}
			return null;
		}
	
		protected void onProgressUpdate(Object... values)
		{			
			// 0 index - bitmap
			// 1 index - update image index
			// 2 index - item id that was used to download.
			// check if it is the same item and not another one (If current view was recycled and new item was set.)
			
			Bitmap bitmap = (Bitmap)values[0];

			// The placeholder from downloadBitmap means the bitmap is normally not null; each
			// update still counts toward the total.
			if ( bitmap != null)
			{
				int index = (Integer) values[1];
				int itemId = (Integer) values[2];
				
				Item item = m_currentStoreItems[index].GetItem();
				
				if ( item != null)
				{
					int imageId;
					
					if ( item.hasImageId() )
					{
						imageId = item.getImageId();
					}
					else
					{
						imageId = item.getId();
					}
					
					// The slot may have been recycled and refilled during the download, so the
					// image is used only if the slot's image id (imageId if set, otherwise the
					// item id) matches the requested one.
					if ( imageId == itemId)
					{
						int hslModifier = -1;
						long colorOverlay = -1;
						
						if ( item.hasHslModifier() )
						{
							hslModifier = item.getHslModifier();
						}
						if ( item.hasColorOverlay() )
						{
							colorOverlay = item.getColorOverlay();
						}
						
						// The colour overlay and HSL modifier are applied only when the item
						// defines at least one; -1 marks one as absent.
						if ( (hslModifier != -1) || (colorOverlay != -1) )
						{
							bitmap = ResourceManager.CreateModifiedBitmap(bitmap, colorOverlay, hslModifier);
						}						
						
						m_currentStoreItems[index].SetImage( bitmap );				
					}
				}				
			}

			// When every published image has been handled, the field is cleared so a new download
			// can be assigned.
			m_numOfImagesToDownload -= 1;

			if (m_numOfImagesToDownload <= 0)
			{			
				m_downloader = null;
			}
		}
	
		/**
		 * Any non-200 status, missing entity, decode failure or exception falls back to the
		 * placeholder x_image resource.
		 */
		private Bitmap downloadBitmap(String url)
		{
			Bitmap bitmap = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);
			
			try
			{
				HttpResponse response = httpClient.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						InputStream inputStream = null;
						try
						{
							inputStream = entity.getContent();
							bitmap = BitmapFactory.decodeStream(inputStream);
						}
						finally
						{
							// The stream is closed and the entity consumed even when decoding
							// throws.
							if (inputStream != null)
							{
								inputStream.close();
							}
							entity.consumeContent();
						}
					}
				}
			}
			catch (ClientProtocolException e)
			{
				getRequest.abort();
			}
			catch (IOException e)
			{
				getRequest.abort();
			}
			catch (Exception e)
			{
				getRequest.abort();
			}
			
			if ( bitmap == null)
			{
				bitmap = BitmapFactory.decodeResource(m_resources, R.drawable.x_image);
			}

			return bitmap;
		}
	}
}
