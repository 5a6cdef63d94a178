package com.evdarix.tq;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.ArenasListAdapter;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.protocol.GetArenasRequest;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Recycler;

/**
 * Overlay of map controls, panels, timers and dialogs laid over the game map; Init builds every
 * child and its listeners.
 */
public class GameFrameView extends RelativeLayout {

	private Context m_context;

	private Inventory m_inventory;

	private ButtonView m_lastAttackersButton;

	private ButtonView m_storeButton;
	
	private ButtonView m_inventoryButton;
	
	private AnimationView m_dailyBonusButton;

	private static int DAILY_BONUS_NUM_OF_FRAMES = 4;

	private ButtonView m_helpButton;

	private ButtonView m_exitArenaButton;

	public static int m_chatDialogTab;
	private ButtonView m_arenasButton;
	private ArenasDialog m_arenasDialog;
	private View m_arrowAnimationView;
	private BottomPanelView m_bottomPanelView;
	private ButtonView m_centerButton;
	private ButtonView m_chatDialogButton;
	private int m_chatDialogHeight;
	private boolean m_chatDialogIsOpened;
	private LinearLayout m_chatLayout;
	private TQTextView m_cloakingTimerTextView;
	private ConnectionManager m_connectionManager;
	private int m_exitArenaButtonBottomMargin;
	private boolean m_gotUserInfo;
	private boolean m_isAnimatingChatButton;
	private long m_lastReceivedMessageId;
	private int m_leftMargin;
	private AnimationView m_loadingProgressBar;
	private Player m_player;
	private boolean m_showActionRadius;
	private boolean m_showArrowAnimation;
	private boolean m_showMiniAttackDialog;
	private Animation m_slideInAnimation;
	private Animation m_slideOutAnimation;
	private TQTextView m_teleportTimerTextView;
	private int m_timerColor;
	private int m_timerRedColor;
	private TimerView m_timerView;
	private TQTextView m_toolTipTextView;
	private TopPanelView m_topPanelView;
	private int m_topPanelVisibleHeight;
	private boolean m_touchEnabled;
	private boolean m_showToolTip;
	private Resources m_resources;

	/**
	 * Initializes the View.
	 */
	public void Init(Inventory inventory)
	{
		
		// Call once before use, since it adds every child view; the stored settings are read at
		// the end.
		m_inventory = inventory;

		m_touchEnabled = true;
		m_connectionManager = ConnectionManager.GetInstance();
		m_player = Player.GetInstance();

		m_topPanelView = new TopPanelView(m_context.getApplicationContext(), this);

		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_topPanelView.setLayoutParams(layoutParams);
		m_topPanelView.setId(4);

		
		m_bottomPanelView = new BottomPanelView(m_context.getApplicationContext(), this);
		m_bottomPanelView.setId(8);

		m_resources = getResources();
		int toolTipSidesPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_side_padding);
		int toolTopTopPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_top_padding);
		int toolTopBottomPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_bottom_padding);
		
		m_toolTipTextView = new TQTextView(m_context.getApplicationContext());
		m_toolTipTextView.setTypeface(Fonts.BOLD_CONDENSED_OBL);
		m_toolTipTextView.setTextColor(Color.parseColor("#f2d68b"));
		m_toolTipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		m_toolTipTextView.setBackgroundResource(R.drawable.tool_tip_background);
		m_toolTipTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		m_toolTipTextView.setPadding(toolTipSidesPadding, toolTopTopPadding, toolTipSidesPadding, toolTopBottomPadding);
		// Ids are literals that other rules depend on: ABOVE 1 at the exit-arena button and BELOW
		// 7 for the store column. Each id must stay unique among this layout's children.
		m_toolTipTextView.setId(1);
				
		LayoutInflater inflater = (LayoutInflater)m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_centerButton = (ButtonView)inflater.inflate(R.layout.center_map_button, this, false);

		LayoutParams toolTipLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		toolTipLayoutParams.bottomMargin = m_resources.getDimensionPixelSize(R.dimen.tool_tip_bottom_margin);
		toolTipLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		toolTipLayoutParams.addRule(CENTER_HORIZONTAL);

		LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(CENTER_HORIZONTAL);
		buttonLayoutParams.addRule(ABOVE, m_toolTipTextView.getId());
		
		addView(m_centerButton, buttonLayoutParams);

		addView(m_toolTipTextView, toolTipLayoutParams);
		// INVISIBLE keeps the button's layout space. It becomes GONE only when the slide-out
		// animation ends.
		m_centerButton.setVisibility(View.INVISIBLE);

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_bottomPanelView.setLayoutParams(layoutParams);
		addView(m_bottomPanelView);

		m_topPanelVisibleHeight = m_resources.getDimensionPixelSize(R.dimen.top_panel_visible_height);
		RelativeLayout.LayoutParams layoutParamsRelative;
		layoutParamsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsRelative.addRule(RelativeLayout.BELOW, m_topPanelView.getId());
		m_arenasButton = new ButtonView(m_context.getApplicationContext(), R.drawable.arena_btn);
		m_arenasButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view) 
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				// Standard tutorial gate: while the tutorial runs, a click goes ahead only if
				// OnEvent accepts it. Outside the tutorial, OnEvent is never called.
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ARENAS))
				{
					return;
				}
				GetArenasRequest msg = GetArenasRequest.newBuilder()
						.setSessionId(m_connectionManager.GetSessionId())
						.setUserId(m_connectionManager.GetUserId())
						.build();

				// The dialog is built only when the request was queued; if Send fails,
				// ShowDialog(6) runs and no dialog state is touched.
				if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENAS_REQUEST, msg))
				{
					// Once arenas are requested, the arrow hint is switched off for good. Its
					// background is recycled, so the arrow cannot reappear without being set up
					// again.
					m_showArrowAnimation = false;
					if (m_arrowAnimationView.isShown())
					{
						m_arrowAnimationView.clearAnimation();
						m_arrowAnimationView.setVisibility(View.GONE);
						Recycler.RecycleViewBackground(m_arrowAnimationView);
					}
					
		            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no root, so the root's XML layout params are dropped;
					// setContentView below supplies the dialog's own.
					final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.arenas_dialog_layout, null); 
					
					ListView listView = (ListView) layout.findViewById(R.id.arenasListView);
					RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
					// List height scales from an 800 px reference height, e.g. 1280 ->
					// 1280*630/800 = 1008. Multiplying before dividing keeps the integer result
					// exact.
					listViewLayoutParams.height = GameActivity.m_height * 630 / 800;
					
					final android.graphics.Bitmap bitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.arenas_background);
					if (bitmap != null)
					{
						final BitmapDrawable background = new BitmapDrawable(bitmap);
						background.setTargetDensity(m_resources.getDisplayMetrics());
		            	layout.setBackgroundDrawable(background);
					}
					else
					{
						setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
					}
					
					
					View searchFringeButton = layout.findViewById(R.id.title);
					if (searchFringeButton != null)
					{
						LayoutParams layoutParams = (LayoutParams)searchFringeButton.getLayoutParams();
						// Margins scale from a 480x800 reference, e.g. width 720 -> leftMargin
						// 720*32/480 = 48.
						layoutParams.topMargin = GameActivity.m_height*21/800;
						layoutParams.leftMargin = GameActivity.m_width*32/480;
						layoutParams.rightMargin = (int) (3* ResourceManager.GetInstance().GetDensityScaleFactor());
					}
					final ButtonView helpButton = (ButtonView) layout.findViewById(R.id.questionButton);
					LayoutParams layoutParams = (LayoutParams)helpButton.getLayoutParams();
					layoutParams.topMargin = GameActivity.m_height*76/800;
					helpButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							HelpDialog.ShowHelpDialog(18);
						}
					});
					
					final ButtonView closeButton = (ButtonView) layout.findViewById(R.id.closeButton);
					LayoutParams layoutParams1 = (LayoutParams)closeButton.getLayoutParams();
					// The screen-scaled part is integer-divided first; then 25 px times the
					// density factor is subtracted, and the cast truncates. For height 800 at
					// factor 2.0: 39 - 50 = -11, a negative margin that pulls the button up.
					layoutParams1.topMargin = (int) (GameActivity.m_height*39/800-25*ResourceManager.GetInstance().GetDensityScaleFactor());
					layoutParams1.rightMargin = GameActivity.m_width*25/480;
					closeButton.setOnClickListener(new OnClickListener()
					{
	                    public void onClick(View view)
	                    {
							TutorialManager tutorialManager = TutorialManager.GetInstance();
	            			if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE))
	            			{
	            				return;
	            			}
	                    	CloseArenasDialog();
	                    }
					});
					
					m_arenasDialog = new ArenasDialog(m_context);
					m_arenasDialog.setContentView(layout);
					m_arenasDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
						{
							// Acting only on an uncanceled ACTION_UP makes one press close the
							// dialog once. During the tutorial, Back goes to the tutorial instead
							// of closing, and the event is consumed either way.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
							{
								TutorialManager tutorialManager = TutorialManager.GetInstance();
			        			if (tutorialManager.IsRunning())
								{
			        				tutorialManager.OnKeyBack();
								}
			        			else
				        		{
			        				CloseArenasDialog();
				        		}
								return true;
							}
							return false;
						}
					});
					m_arenasDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
	                    public void onDismiss(DialogInterface dialogInterface)
	                    {
	                    	RelativeLayout layout = (RelativeLayout) m_arenasDialog.findViewById(R.id.areansDialogLayout);
	                    	if (layout != null)
	                    	{
	                    		// The spinner is detached from the dialog layout before being
	                    		// re-added to this frame below, for the same one-parent rule that
	                    		// governs the move into the dialog.
	                    		layout.removeView(m_loadingProgressBar);
	                    		ListView listView = (ListView) layout.findViewById(R.id.arenasListView);
	                    		if (listView != null)
	                    		{
	                    			ArenasListAdapter adapter = (ArenasListAdapter) listView.getAdapter();
	                    			if (adapter != null)
	                    			{
	                    				adapter.Recycle();
	                    			}
	                    		}
	                    	}
	                    	// Cleared only after findViewById above has used it, so nothing keeps
	                    	// a reference to a dismissed dialog.
	                    	m_arenasDialog = null;
	                    	
	                    	m_loadingProgressBar.setVisibility(View.GONE);
	                    	
	                    	
	            			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            			params.addRule(RelativeLayout.CENTER_IN_PARENT);
	            			GameFrameView.this.addView(m_loadingProgressBar, params);

	            			// The bitmap backs the dialog's background, so it is recycled only
	            			// after dismissal, once nothing draws it.
	            			if (bitmap != null)
	            			{
	            				bitmap.recycle();
	            			}
	                    	if (closeButton != null)
	                    	{
	                    		closeButton.Recycle();
	                    	}
	                    	if (helpButton != null)
	                    	{
	                    		helpButton.Recycle();
	                    	}
	                    }
					});

					// A view can have only one parent, so the spinner must leave this frame before
					// it is added to the dialog layout; addView throws IllegalStateException
					// otherwise.
					GameFrameView.this.removeView(m_loadingProgressBar);
					
        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        			params.addRule(RelativeLayout.CENTER_IN_PARENT);
        			layout.addView(m_loadingProgressBar, params);

					
					m_arenasDialog.show();
					// The spinner is shown only after the dialog is up, inside the dialog layout
					// it was moved into.
					m_loadingProgressBar.setVisibility(View.VISIBLE);
				}
				// on Failure
				else
				{
					ShowDialog(6);
				}
			}
		});

		ResourceManager.GetInstance().LoadImage(R.drawable.arenas_arrow);
		m_arrowAnimationView = new ImageView(m_context.getApplicationContext()); 
		m_arrowAnimationView.setBackgroundResource(R.drawable.arenas_arrow);
		m_arrowAnimationView.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v) 
			{
				v.clearAnimation();
				v.setVisibility(View.GONE);
				// Tapping the arrow hides it and frees its background; nothing in this method
				// shows it again.
				Recycler.RecycleViewBackground(v);
			}
		});
		
		LinearLayout layout = new LinearLayout(m_context.getApplicationContext());
		layout.setId(7);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(m_arenasButton);
		
		LinearLayout.LayoutParams arrowAnimationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowAnimationLayoutParams.leftMargin = (int) (3*ResourceManager.GetInstance().GetDensityScaleFactor());
		layout.addView(m_arrowAnimationView, arrowAnimationLayoutParams);
		addView(layout, layoutParamsRelative);

		// The arrow starts hidden whatever the show_arrow_animation value read below says.
		m_arrowAnimationView.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams storeLayoutParams;
		storeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		storeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Id 7 is the LinearLayout holding the arenas button and its arrow, so the button column
		// starts below it.
		storeLayoutParams.addRule(RelativeLayout.BELOW, 7);
		storeLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		
		m_lastAttackersButton = new ButtonView(m_context.getApplicationContext(), R.drawable.last_attacker_bottom_panel_btn);
		m_lastAttackersButton.setId(3);
		m_lastAttackersButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_LAST_ATTACKERS))
				{
					return;
				}
				openLastEnemiesAndKillsDialog();
			} 
			
		});
		addView(m_lastAttackersButton, storeLayoutParams);

		RelativeLayout.LayoutParams storeButtonViewLayoutParams;
		storeButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		storeButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		storeButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_lastAttackersButton.getId());
		storeButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		
		m_storeButton = new ButtonView(m_context.getApplicationContext(), R.drawable.store_bottom_panel_btn);
		m_storeButton.setId(5);
		m_storeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_STORE))
				{
					return;
				}
				// Even when the tutorial accepts the store click, the store dialog opens only
				// outside the tutorial.
				if (TutorialManager.GetInstance().IsRunning() == false)
				{
					ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Map");
				}
			} 
		});
		addView(m_storeButton, storeButtonViewLayoutParams);

		RelativeLayout.LayoutParams inventoryButtonViewLayoutParams;
		inventoryButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		inventoryButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		inventoryButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_storeButton.getId());
		inventoryButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		m_inventoryButton = new ButtonView(m_context.getApplicationContext(), R.drawable.inventory_bottom_panel_btn);
		m_inventoryButton.setId(6);
		m_inventoryButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY))
				{
					return;
				}

				OpenInventoryPanel("Map");
			} 
		});
		addView(m_inventoryButton, inventoryButtonViewLayoutParams);
		
		//daily bonus
		RelativeLayout.LayoutParams dailyBonusButtonViewLayoutParams;
		dailyBonusButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dailyBonusButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dailyBonusButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_inventoryButton.getId());
		dailyBonusButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		Bitmap bonusImage = ResourceManager.GetInstance().LoadImage(R.drawable.bonus_btn);
		// DAILY_BONUS_NUM_OF_FRAMES gives the frame count of the bonus animation strip.
		m_dailyBonusButton = new AnimationView(m_context.getApplicationContext(), bonusImage, 10, DAILY_BONUS_NUM_OF_FRAMES);

		m_dailyBonusButton.setId(13);
		m_dailyBonusButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning())
				{
					return;
				}
				// A disabled daily-bonus button ignores taps, and during the tutorial every tap is
				// ignored.
				if (m_dailyBonusButton == null || m_dailyBonusButton.isEnabled())
				{
					sendCollectDailyBonus();
				}
			} 
		});

		// Starts hidden before being added, so it never flashes on screen.
		SetDailyBonusVisibilty(AnimationView.GONE);
		addView(m_dailyBonusButton, dailyBonusButtonViewLayoutParams);

		RelativeLayout.LayoutParams helpViewLayoutParams;
		helpViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		helpViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		helpViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Uses the same visible-top-panel height as the timers, so the help button sits just below
		// the visible part of the top panel.
		helpViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.top_panel_visible_height);
		m_helpButton = new ButtonView(m_context.getApplicationContext(), R.drawable.right_question_btn);
		m_helpButton.setId(9);
		m_helpButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning())
				{
					HelpDialog.ShowHelpDialog(7);
				}
			}
		});

		
		
		addView(m_helpButton, helpViewLayoutParams);
		m_exitArenaButton = new ButtonView(m_context.getApplicationContext(), R.drawable.exit_arena_btn);
		m_exitArenaButton.setId(10);
		m_exitArenaButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				long cooldown = GetExitArenaCooldown();
				if (cooldown > 0)
				{
					GameActivity.m_gameView.ShowToastWithTimer(cooldown);
				}
				else if (m_player.IsInCombat())
				{
					TQToast.Show(m_resources.getString(R.string.cant_exit_arena_in_combat), R.raw.error);
				}
				else
				{
					// verify that this can be clicked in tutorial
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					// Checks run in order: cooldown, then combat, then the tutorial gate. The
					// confirmation dialog appears only if all three pass.
					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_EXIT_ARENA))
					{
						ShowDialog(8);
					}
				}
			} 
		});


		double densityRatio = ResourceManager.GetInstance().GetDensityScaleFactor();
		RelativeLayout.LayoutParams closeArenaButtonViewLayoutParams;
		closeArenaButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeArenaButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Anchor id 1 is the tooltip, so the exit-arena button sits just above it.
		closeArenaButtonViewLayoutParams.addRule(RelativeLayout.ABOVE, 1);
		// A 15-unit margin scaled by density, e.g. factor 1.5 -> 22 px after truncation.
		m_exitArenaButtonBottomMargin = (int)(15 * densityRatio);
		closeArenaButtonViewLayoutParams.bottomMargin = m_exitArenaButtonBottomMargin;
		
		addView(m_exitArenaButton, closeArenaButtonViewLayoutParams);
		m_exitArenaButton.setVisibility(View.GONE);
		
        initResurrectionPanel();
        
        initAchievementsPanel();

        // Static, so the tab choice is shared across instances and reset to 1 on every Init.
        m_chatDialogTab = 1;
        m_chatDialogIsOpened = false;
        m_chatLayout = new LinearLayout(m_context.getApplicationContext());
        m_chatLayout.setId(14);

        LayoutParams chatLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chatLayoutParams.addRule(ALIGN_PARENT_TOP);
        chatLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        chatLayoutParams.topMargin = (int)(162 * densityRatio);
        
        // Chat height scaled by density, e.g. 460 * 1.5 = 690 px.
        m_chatDialogHeight = (int)(460 * densityRatio);
        
        addView(m_chatLayout, chatLayoutParams);
        
        m_isAnimatingChatButton = false;
        m_chatDialogButton = new ButtonView(m_context.getApplicationContext(), R.drawable.chat_open_btn);
        m_chatDialogButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (m_chatDialogIsOpened)
				{
					CloseChatDialog();
				}
				else
				{
					openChatDialog();
				}
			}
		});
        
        RelativeLayout.LayoutParams chatDialogButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chatLayoutParams.addRule(ALIGN_PARENT_TOP);
		// With the chat layout right-aligned and collapsed to width 0 below, this button rests at
		// the right edge. Widening the chat layout pushes it left.
		chatDialogButtonLayoutParams.addRule(LEFT_OF, m_chatLayout.getId());
		chatDialogButtonLayoutParams.topMargin = (int)(440 * densityRatio);
		addView(m_chatDialogButton, chatDialogButtonLayoutParams);
                
        // These are the params passed to addView above. Zero width keeps the chat panel closed,
        // matching m_chatDialogIsOpened = false.
        LayoutParams layoutParams2 = (LayoutParams)m_chatLayout.getLayoutParams();
        layoutParams2.width = 0;
        m_chatLayout.requestLayout();

        initAttackPanel();

		m_timerView = new TimerView(m_context.getApplicationContext());
		int topMargin = m_resources.getDimensionPixelSize(R.dimen.timer_view_top_margin);
		RelativeLayout.LayoutParams timerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		timerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timerViewParams.topMargin = topMargin;
		addView(m_timerView, timerViewParams);
		m_timerView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		m_timerView.setVisibility(View.GONE);
		
		m_leftMargin = m_resources.getDimensionPixelSize(R.dimen.teleport_timer_left_margin);
		m_teleportTimerTextView = new TQTextView(m_context.getApplicationContext());
		// The dimension is already in pixels, so COMPLEX_UNIT_PX avoids scaling it a second time.
		m_teleportTimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_resources.getDimension(R.dimen.teleport_timer_text_size));
		m_teleportTimerTextView.setBackgroundResource(R.drawable.teleport_timer);
		m_teleportTimerTextView.setGravity(Gravity.CENTER);
		m_teleportTimerTextView.setTypeface(Fonts.BOLD_CONDENSED);
		m_timerColor = Color.parseColor("#fd9928");
		m_timerRedColor =  Color.rgb(0x96, 0, 0);
		m_teleportTimerTextView.setTextColor(m_timerColor);

		RelativeLayout.LayoutParams teleportTimerViewLayoutParams;
		teleportTimerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		teleportTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		teleportTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		teleportTimerViewLayoutParams.topMargin = m_topPanelVisibleHeight;
		teleportTimerViewLayoutParams.leftMargin = m_leftMargin;
		
		m_cloakingTimerTextView = new TQTextView(m_context.getApplicationContext());
		m_cloakingTimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_resources.getDimension(R.dimen.teleport_timer_text_size));
		m_cloakingTimerTextView.setBackgroundResource(R.drawable.teleport_timer);
		m_cloakingTimerTextView.setGravity(Gravity.CENTER);
		m_cloakingTimerTextView.setTypeface(Fonts.BOLD_CONDENSED);
		m_cloakingTimerTextView.setTextColor(m_timerColor);

		RelativeLayout.LayoutParams cloakingTimerViewLayoutParams;
		cloakingTimerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cloakingTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cloakingTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cloakingTimerViewLayoutParams.topMargin = m_topPanelVisibleHeight;
		// Mirrors the teleport timer on the right edge, with the same top and side offsets.
		cloakingTimerViewLayoutParams.rightMargin = m_leftMargin;
		
		m_teleportTimerTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				TQToast.Show(Consts.TELEPORT_TIMER, R.raw.buttoncheckbox);
			}
		});

		m_cloakingTimerTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				TQToast.Show(Consts.CLOAKING_TIMER, R.raw.buttoncheckbox);
			}
		});

		
		// Panels are added before the timers and the top panel; later children draw on top, so the
		// top panel, added last here, covers them.
		initTeleportPanel();
		initInventoryPanel();
		addView(m_teleportTimerTextView, teleportTimerViewLayoutParams);
		addView(m_cloakingTimerTextView, cloakingTimerViewLayoutParams);
		m_teleportTimerTextView.setVisibility(View.GONE);
		m_cloakingTimerTextView.setVisibility(View.GONE);
		// Added late so the top panel draws above the buttons and panels added earlier.
		addView(m_topPanelView);
		initAchievementInfoDialog();
		initItemInfoDialog();
		initInfoDialog();
		
		Bitmap loadingBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.spinner);
		m_loadingProgressBar = new AnimationView(m_context.getApplicationContext(), loadingBitmap, 10, 15);
		m_loadingProgressBar.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams mProgressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mProgressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The spinner starts as a child of this frame and moves into the arenas dialog while that
		// dialog is open.
		addView(m_loadingProgressBar, mProgressBarParams);
		
		
		DatabaseManager databaseManager = DatabaseManager.GetInstance();
		String selectedTimeList = databaseManager.Select("showMiniAttackDialog");
        // Only the exact string "true" enables the mini attack dialog; null or any other value
        // disables it.
        if (("true").equals(selectedTimeList))
        {
        	m_showMiniAttackDialog = true;
        }
        else
        {
        	m_showMiniAttackDialog = false;
        }
        
        // These defaults hold only while the stored value is null. Any stored value other than
        // "true" turns the feature off.
        m_showToolTip = true;
        m_showActionRadius = true;
        m_gotUserInfo = false;
        m_showArrowAnimation = true;
        
        String showToolTip = databaseManager.Select("show_tool_tip");
        if (showToolTip != null)
        {
        	m_showToolTip = ("true").equals(showToolTip);
        }

        String showActionRadius = databaseManager.Select("show_action_radius");
        if (showActionRadius != null)
        {
        	m_showActionRadius = ("true").equals(showActionRadius);
        }
        
        String lastReceivedMessageId = DatabaseManager.GetInstance().Select("lastReceivedMessageId");
        // An absent or empty value leaves the id at 0. Text that is not a number makes
        // Long.valueOf throw NumberFormatException.
        if (lastReceivedMessageId != null && lastReceivedMessageId.length() > 0)
        {
            m_lastReceivedMessageId = Long.valueOf(lastReceivedMessageId);
        }

        
        String showArrowAnimation = databaseManager.Select("show_arrow_animation");
        if (showArrowAnimation != null)
        {
        	m_showArrowAnimation = ("true").equals(showArrowAnimation);
        }

        // The tooltip is collapsed to zero height rather than hidden. It stays in the layout as
        // the anchor for the ABOVE rules on the center and exit-arena buttons, and it keeps its
        // bottom margin.
        if (m_showToolTip == false)
        {
            layoutParams2 = (LayoutParams)m_toolTipTextView.getLayoutParams();
            layoutParams2.height = 0;
            m_toolTipTextView.requestLayout();
        }
        
		m_slideInAnimation = AnimationUtils.loadAnimation(m_context.getApplicationContext(), R.anim.slide_in_bottom);
		m_slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Enemy positions are recomputed once the slide-in finishes moving the view.
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
		});
		
		m_slideOutAnimation = AnimationUtils.loadAnimation(m_context.getApplicationContext(), R.anim.slide_out_bottom);
		m_slideOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Hidden only at the end, so the button stays visible while it slides out.
				m_centerButton.setVisibility(View.GONE);
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
		});

	}
}
