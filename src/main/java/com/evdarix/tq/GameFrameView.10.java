package com.evdarix.tq;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.PlayerInfoDialogView;
import com.evdarix.tq.dialog.ResurrectionLayout;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TeleportLayout;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import java.util.Map;

/**
 * The frame view holding the game's dialogs, panels and buttons.
 */
public class GameFrameView extends RelativeLayout
{
    private Context                   m_context; // The main context
	private Resources                 m_resources; // The application resources
	private BottomPanelView           m_bottomPanelView;
    private TQProgressDialog          m_progressDialog; // The progress dialog for server requests
    /**
     * Null whenever the info panel has finished collapsing.
     */
    private UserInfoDialogView        m_userInfoDialogView; // The view for the user info inside the info panel
    private Inventory m_inventory; // The inventory view
    private ExpandAnimation        m_toolTipAnimation;
    // The teleport timer and its text view
    private long   m_teleportTimer;
    /**
     * m_teleportTimer, like m_cloakingTimer, is held in milliseconds; the text views show whole
     * seconds.
     */
    private TQTextView m_teleportTimerTextView;
    // The cloaking timer and its text view
    private long   m_cloakingTimer;
    private TQTextView m_cloakingTimerTextView;
    private CreatureInfoDialogView        m_creatureInfoDialogView; // The creature info view inside the info panel
    private ButtonView                    m_chatDialogButton; // The chat button
    /**
     * An open method that finds this flag set skips showing its dialog and clears the flag, so one
     * cancellation suppresses exactly one pending open.
     */
    private boolean m_loadingCanceled; // Indicates if the loading of a dialog was canceled
    private boolean m_isAnimatingChatButton; // Indicates if we are showing the chat button animation
    private ButtonView m_centerButton; // Center button on the frame
    private AttackDialogView          m_attackDialogView; // The attack dialog view
    private MiniAttackDialogView m_miniAttackDialogView; // The mini attack dialog
    private SlidingPanel m_achievementDialogPanel; // The panel for showing achievement dialog.
    private LinearLayout m_achievementsLayout; // The layout to hold accomplished achievements
    private SlidingPanel m_infoDialogPanel; // The panel for the info dialog
    private SlidingPanel              m_attackPanel; // The panel for animating the attack dialog
    private SlidingPanel m_miniAttackPanel; // The panel for animating the mini attack dialog
    private PlayerInfoDialogView m_playerInfoDialogView; // View for player info dialog inside of the info panel.
    private SlidingPanel   m_inventoryPanel; // The panel for loading inventory
    private SlidingPanel m_teleportPanel; // The panel for animating the teleport screen
    private SlidingPanel m_resurrectionPanel; // The panel for animating the resurrection layout
    private ItemInfoDialogView          m_itemInfoDialogView; // The item info dialog view
    private SlidingPanel                m_itemInfoDialogPanel; // The dialog panel for showing the item info dialog
    private TeleportLayout              m_teleportLayout; // The container for the teleport screen
    private ResurrectionLayout          m_resurrectionLayout; // The container for the resurrection screen
    private TQTextView m_toolTipTextView;

	/**
	 * Open user info dialog with info from the user last attacker structure
	 * @param attackTimeInMs  - Time of last attack  ( from server )
	 * @param attacker        - Object holding info about user attacker
	 * @param user            - The local representation of the user
	 */
	public void OpenUserInfoDialog( final long attackTimeInMs, final LastAttackers.Attacker attacker, final UserObject user )
	{
		// A canceled load shows nothing; clearing the flag lets the next request open normally.
		if ( !m_loadingCanceled ) // The loading wasn't canceled - continue with opening the dialog
		{
			// The dialog opens after a server request, so the waiting spinner must go first.
			if ( m_progressDialog.isShowing() )
			{
				m_progressDialog.dismiss();
			}

			boolean canBeAttacked = true;

			// No attack button if the user is already the object of the current dialog
			if ( user != null && GetCurrentDialogGameObjectType() == user.GetType() && GetCurrentDialogGameObjectId() == user.GetId() )
			{
				canBeAttacked = false;
			}

			if ( !TutorialManager.GetInstance().IsRunning() )
			{
				Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
				flurryParams.put( "Opened from", "Last attackers dialog" );
				FlurryUtil.LogEvent( "Open an other player info dialog.", flurryParams, true );
			}

			m_userInfoDialogView = new UserInfoDialogView( m_context.getApplicationContext(), this, canBeAttacked, false, null );
		    m_userInfoDialogView.InitUserLastAttacker( attackTimeInMs, attacker, user );
			m_userInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
			// A new view is added on every call, and the panel only empties when its collapse
			// animation ends, so opening twice without closing leaves both views inside it.
			m_infoDialogPanel.addView( m_userInfoDialogView );
			m_infoDialogPanel.Open();
		}
		else
		{
			m_loadingCanceled = false;
		}
	}

	/**
	 * Open user info dialog with non-local user info -> from chat message.
	 * @param chatMessage - The chat message containing non-local user info.
	 */
	public void OpenUserInfoDialogFromChat( final ChatMessage chatMessage )
	{
		if ( !TutorialManager.GetInstance().IsRunning() )
		{
			Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
			flurryParams.put( "Opened from", "Chat dialog" );
			FlurryUtil.LogEvent( "Open an other player info dialog.", flurryParams, true );
		}

		boolean setAttackButton = false;

		final int attackeeId = chatMessage.getUserId();

		/*
		 * Set the attack button only if the user is on the game view and
		 * isn't already the attackee of the shown mini attack dialog.
		 */
		if ( GameActivity.m_gameView.GetUserObject( attackeeId ) != null )
		{
			setAttackButton = true;
		}

		// isShown is true only when the view and all its ancestors are visible, so a hidden mini
		// attack dialog never removes the attack button.
		if ( setAttackButton && m_miniAttackDialogView != null && m_miniAttackDialogView.isShown() )
		{
			if ( m_miniAttackDialogView.GetCurrentAttackeeType() == GameObject.Type.USER
					 && m_miniAttackDialogView.GetCurrentAttackeeId() == attackeeId )
			{
				setAttackButton = false;
			}
			else
			{
				setAttackButton = true;
			}
		}
		m_userInfoDialogView = new UserInfoDialogView( m_context.getApplicationContext(), this, setAttackButton, false, null );
	    m_userInfoDialogView.InitUserChatMessage( chatMessage );
		m_userInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		m_infoDialogPanel.addView( m_userInfoDialogView );
		m_infoDialogPanel.Open();
	}

	/**
	 * Stop chat button animation
	 */
	public void StopChatButtonAnimation()
	{
		// The flag is cleared even when there is no chat button.
		m_isAnimatingChatButton = false;

		if ( m_chatDialogButton != null )
		{
			m_chatDialogButton.SetAnimationSprite( null );
		}
	}

	/**
	 * Open creature info dialog with already obtained info from creature last attacker structure
	 * @param attackTimeInMs - Time of last attack ( from the server )
	 * @param attacker       - Object holding info about the creature attacker
	 * @param creature       - The local representation of the creature
	 */
	public void OpenCreatureInfoDialog( final long attackTimeInMs, final LastAttackers.Attacker attacker,
	                                    final WorldCreatureObject creature )
	{
		if ( !m_loadingCanceled )
		{
			if ( m_progressDialog.isShowing() )
			{
				m_progressDialog.dismiss();
			}

			boolean setAttackButton = true;

			// Same rule as for users: no attack button when this creature is already the current
			// dialog's subject, and a null creature keeps the button.
			if ( creature != null && GetCurrentDialogGameObjectType() == creature.GetType() && GetCurrentDialogGameObjectId() == creature.GetId() )
			{
				setAttackButton = false; // The creature is already the object of the current dialog
			}

			if ( !TutorialManager.GetInstance().IsRunning() )
			{
				Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
				flurryParams.put( "Opened from", "Last attackers dialog" );
				FlurryUtil.LogEvent( "Open creature info dialog.", flurryParams, true );
			}

			m_creatureInfoDialogView = new CreatureInfoDialogView( m_context.getApplicationContext(),
			                                                       this, setAttackButton );
			m_creatureInfoDialogView.InitCreatureLastAttacker( attackTimeInMs, attacker, creature );
			m_creatureInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
			m_infoDialogPanel.addView( m_creatureInfoDialogView );
			m_infoDialogPanel.Open();
		}
		// Cleared on both paths, so a cancellation never carries over to a later open.
		m_loadingCanceled = false;
	}

	/**
	 * Start the chat button animation.
	 */
	private void startChatButtonAnimation()
	{
		if ( m_chatDialogButton != null )
		{
			AnimatedSprite chatButtonSprite = new AnimatedSprite();
			chatButtonSprite.Init( ResourceManager.GetInstance().LoadImage( R.drawable.chat_btn_animation ), 10,
			                       5 );
			// The animation plays once and does not repeat.
			chatButtonSprite.SetLoopAnimation( false );
			m_chatDialogButton.SetAnimationSprite( chatButtonSprite );
			// The flag is set only when a button exists to carry the sprite.
			m_isAnimatingChatButton = true;
		}
	}

	/**
	 * Set the text for the teleport timer based on the teleport timer value.
	 */
	private void setTeleportTimerText()
	{
		// The timer is in milliseconds and integer division truncates to whole seconds, e.g. 90500
		// ms is shown as 90 s.
		m_teleportTimerTextView.setText( Formatter.ConvertElapsedTimeToString( m_teleportTimer / DateUtils.SECOND_IN_MILLIS ) );
	}

	/**
	 * Set the text for the cloaking timer based on the cloaking timer value.
	 */
	private void setCloakingTimerText()
	{
		// Milliseconds truncated to whole seconds, as for the teleport timer.
		m_cloakingTimerTextView.setText( Formatter.ConvertElapsedTimeToString( m_cloakingTimer / DateUtils.SECOND_IN_MILLIS ) );
	}

	/**
	 * Hide the tool tip text.
	 */
	private void hideToolTip()
	{
		// Hiding works by running the tool tip animation, so both the animation and the text view
		// must be initialized before this is called.
		m_toolTipTextView.startAnimation( m_toolTipAnimation );
	}

	/**
	 * Initialize and add the item info dialog panel
	 */
	private void initItemInfoDialog()
	{
		m_itemInfoDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_itemInfoDialogPanel.SetIsFadeAnimation();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		// Sized to its content and centred over the frame.
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_itemInfoDialogPanel.setLayoutParams( params );
		m_itemInfoDialogView = new ItemInfoDialogView( m_context.getApplicationContext(), this );
		m_itemInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
		// This single view is reused; the panel has no collapse listener, so the view is never
		// removed.
		m_itemInfoDialogPanel.addView( m_itemInfoDialogView );
		addView( m_itemInfoDialogPanel );
	}

	/**
	 * Initialize and add the info dialog panel
	 */
	private void initInfoDialog()
	{
		m_infoDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_infoDialogPanel.SetIsFadeAnimation();
		m_infoDialogPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				// Any of the three info views may be the panel's child, so all three references
				// are cleared once the views are removed; the next open then builds a fresh view.
				m_infoDialogPanel.setVisibility( GONE );
				// Remove the view to free memory
				m_infoDialogPanel.removeAllViews();
				m_userInfoDialogView = null;
				m_creatureInfoDialogView = null;
				m_playerInfoDialogView = null;
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_infoDialogPanel.setLayoutParams( params );
		addView( m_infoDialogPanel );
	}

	/**
	 * Initialize and add the attack panel
	 */
	private void initAttackPanel()
	{
		m_attackPanel = new SlidingPanel( m_context.getApplicationContext() );

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.MATCH_PARENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_attackPanel.setLayoutParams( params );

		m_attackPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				// The attack panel fills the whole frame, so everything underneath is hidden and
				// the map tile cache emptied at the start of the expansion.
				m_bottomPanelView.setVisibility( GONE );
				m_centerButton.setVisibility( GONE );
				GameActivity.m_mapView.setVisibility( GONE );
				GameActivity.m_gameView.setVisibility( GONE );
				GameActivity.m_mapView.getTileProvider().clearTileCache(); // Clear map cache to free memory
				System.gc();
			}
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation ) { }
		} );

		m_attackPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_attackPanel.setVisibility( GONE );
				GameActivity.m_gameView.LoadFogAndDarkLayer();
			}
		} );
		m_attackPanel.SetSkipCollapseAnimation( true );
		m_attackDialogView = new AttackDialogView( m_context.getApplicationContext(), this );
		m_attackDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		m_attackPanel.addView( m_attackDialogView );
		m_miniAttackPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_miniAttackPanel.AllowOutSideTouch();
		m_miniAttackPanel.setId( 2 );
		m_miniAttackPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				m_centerButton.setVisibility( View.GONE );
			}
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				// These run when the panel is fully open, so enemy positions and the exit arena
				// button are placed against the panel as shown; the dialog is initialized only if
				// it still exists.
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();

				if ( m_miniAttackDialogView != null )
				{
					m_miniAttackDialogView.Init();
				}
				setExitArenaButtonPosition();
			}
		} );
		m_miniAttackPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_miniAttackPanel.setVisibility( View.GONE );
				m_miniAttackPanel.removeAllViews();
				// The collapse end expects m_miniAttackDialogView to be set; it is recycled before
				// the reference is dropped.
				m_miniAttackDialogView.Recycle();
				m_miniAttackDialogView = null;
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		params.height = LayoutParams.WRAP_CONTENT;
		m_miniAttackPanel.setLayoutParams( params );
		// Children added later are drawn above earlier ones, so adding the mini attack panel first
		// keeps the full attack panel on top whenever both are visible.
		addView( m_miniAttackPanel );
		addView( m_attackPanel );
	}

	/**
	 * Initialize and add the inventory panel
	 */
	private void initInventoryPanel()
	{
		// Add the inventory panel
		m_inventoryPanel = new SlidingPanel( m_context.getApplicationContext() );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.MATCH_PARENT );
		// Full size and bottom aligned, so the panel covers the whole frame.
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_inventoryPanel.setLayoutParams( params );
		// m_inventory must already exist; it stays in the panel across open and close, unlike the
		// info views.
		m_inventoryPanel.addView( m_inventory );
		addView( m_inventoryPanel );
		m_inventoryPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				// The inventory covers the frame, so the map and game views are hidden and the
				// tile cache dropped when it starts opening.
				GameActivity.m_mapView.setVisibility( View.GONE );
				GameActivity.m_gameView.setVisibility( View.GONE );
				GameActivity.m_mapView.getTileProvider().clearTileCache(); // Clear map cache to free memory
				System.gc();
			}
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation ) { }
		} );

		m_inventoryPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				// Only the panel is hidden here; this listener does not make the map or game view
				// visible again.
				m_inventoryPanel.setVisibility( View.GONE );
			}
		} );
	}

	/**
	 * Initialize the teleport panel
	 */
	private void initTeleportPanel()
	{
		// Add teleport panel
		m_teleportPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_teleportPanel.setId( 11 );
		m_teleportPanel.AllowOutSideTouch();
		m_teleportPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		m_teleportPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_teleportPanel.setVisibility( View.GONE );
				// Dropping the layout reference together with the panel's children lets the next
				// teleport screen be built fresh.
				m_teleportLayout = null;
				m_teleportPanel.removeAllViews(); // Clear the resources to free memory
				GameActivity.m_gameView.UpdateEnemiesPosition();

				setExitArenaButtonPosition();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.WRAP_CONTENT );
		// Anchored to the bottom with content height, so the map stays visible above it.
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_teleportPanel.setLayoutParams( params );
		addView( m_teleportPanel );
	}

	/**
	 * Initialize the resurrection panel
	 */
	private void initResurrectionPanel()
	{
		m_resurrectionPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_resurrectionPanel.setId( 12 );
		m_resurrectionPanel.AllowOutSideTouch();
		m_resurrectionPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_centerButton.setVisibility( View.GONE );
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		m_resurrectionPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_resurrectionPanel.setVisibility( View.GONE );
				// Same as teleport: the layout is dropped and children removed so the next
				// resurrection screen is built fresh.
				m_resurrectionLayout = null;
				m_resurrectionPanel.removeAllViews(); // Clear the resources to free memory
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_resurrectionPanel.setLayoutParams( params );
		addView( m_resurrectionPanel );
	}

	/**
	 * Initialize and add the achievements layout.
	 */
	private void initAchievementsPanel()
	{
		// Initialize achievements panel.
		m_achievementsLayout = new LinearLayout( m_context.getApplicationContext() );
		m_achievementsLayout.setOrientation( LinearLayout.VERTICAL );
		// Achievements stack on the right edge, centred vertically within the layout.
		m_achievementsLayout.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
		RelativeLayout.LayoutParams achievementsParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                                  LayoutParams.WRAP_CONTENT );
		achievementsParams.topMargin = m_resources.getDimensionPixelSize( R.dimen.store_button_top_margin );
		achievementsParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		achievementsParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		// The density scaled top margin replaces the one set above
		achievementsParams.topMargin = (int)( 162.0 * ResourceManager.GetInstance().GetDensityScaleFactor() );
		// The cast truncates, e.g. a density factor of 1.33 gives (int)(162.0 * 1.33) = 215 px.
		addView( m_achievementsLayout, achievementsParams );
	}

	/**
	 * Initialize and add the achievement dialog.
	 */
	private void initAchievementInfoDialog()
	{
		m_achievementDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_achievementDialogPanel.SetIsFadeAnimation();
		m_achievementDialogPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				// Hidden first, then emptied, so the next achievement shown starts from an empty
				// panel.
				m_achievementDialogPanel.setVisibility( View.GONE );
				// Remove the view to save memory
				m_achievementDialogPanel.removeAllViews();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_achievementDialogPanel.setLayoutParams( params );
		addView( m_achievementDialogPanel );
	}

	/**
	 * The interaction states of the game frame.
	 */
	public enum State
	{
		CURSOR, ATTACK, DIG, SCAN, MINI_TELEPORT, TELEPORT
	}
}
