package com.evdarix.tq;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TeleportLayout;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Root overlay for the game screen. It opens and closes the sliding panels, decides which touches
 * reach the map underneath, and builds the achievement strip.
 */
public class GameFrameView extends RelativeLayout {

	private boolean        	 			m_addArrowAnimations;
	private Context        				m_context;
	private Resources      				m_resources;
	private Player        				m_player;
	private Inventory       			m_inventory;
	private ConnectionManager 			m_connectionManager;
	private boolean 					m_touchEnabled;
	
	// Animation
	private Animation 		m_slideInAnimation;
	private Animation 		m_slideOutAnimation;
	private BitmapDrawable 	m_arrowDrawable;
	// Temp variables
	private Rect 					    m_rect;
	// Children Views
	private TQProgressDialog 			m_progressDialog;
	private BounceInterpolator    m_bounceInterpolator;		
	private LinearLayout          	m_achievementsLayout;
	
	
	// children
	private TQTextView 			m_toolTipTextView;
	private ButtonView				m_centerButton;
	private BottomPanelView         m_bottomPanelView;
	private TopPanelView            m_topPanelView;
	private TimerView               m_timerView;
    private TeleportLayout          m_teleportLayout;

	// draged sliding panels
	private SlidingPanel 			m_inventoryPanel;
	private SlidingPanel 			m_itemInfoDialogPanel;
	private SlidingPanel 			m_infoDialogPanel;
	private SlidingPanel 			m_achievementDialogPanel;
    private SlidingPanel 			m_attackPanel;
	private SlidingPanel 			m_miniAttackPanel;
	private SlidingPanel 			m_resurrectionPanel;
	private SlidingPanel 			m_teleportPanel;
	// states
	private boolean        			m_centerButtonIsVisible;
	private boolean        			m_chatDialogIsOpened;
	private int 					m_numOfArrowsToAdd;
	private int 					m_attackTarget;
	private int 					m_defenseTarget;
	// HUD Dialogs
	private ChatDialogView 			m_chatDialogView;
	private ItemInfoDialogView 		m_itemInfoDialogView;
	private AttackDialogView 		m_attackDialogView;
	
	private boolean 				m_attackButtonEnabled = true;
	private AnimationView 			m_loadingProgressBar;
	private boolean                 m_showMiniAttackDialog;
	
	
    public boolean GetShowMiniAttackDialog(){return m_showMiniAttackDialog;}
    public void SetShowMiniAttackDialog(boolean show){m_showMiniAttackDialog = show;}
	
	public void OpenAttackPanel(MultiBearingGameObject attackeeGameObject , String openedFrom){
		
		CloseChatDialog();
		
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// In mini mode the mini panel opens at once. The full panel opens only after the info
		// request was actually sent; a failed send shows dialog 6 instead.
		if(m_showMiniAttackDialog){
			OpenMiniAttackPanel(attackeeGameObject, m_defenseTarget, m_attackTarget,false, openedFrom);
			if (!m_timerView.isShown()) m_timerView.Open(); 
		}else{
			boolean sent = false;
			 GameObject.Type type = attackeeGameObject.GetType();
			 if (type == GameObject.Type.CREATURE){
				 if(m_connectionManager.SendGetWorldCreatureInfoRequest(attackeeGameObject.GetId())){
					 sent = true;
				 }else{
					 ShowDialog(6);
				 }
			 }else{
				 if (m_connectionManager.SendGetUserExInfoWithItemsRequest((int)attackeeGameObject.GetId())) {
					 sent = true;
				 }else{
					 ShowDialog(6);
				 }
			 }
			
			 if(sent){
				 // During the tutorial, head is forced as both the defense and the attack target.
				 if (tutorialManager.IsRunning()){
					 OpenMaxAttackPanel(attackeeGameObject,AttackTarget.AttackTargetEnum.HEAD,
							 AttackTarget.AttackTargetEnum.HEAD,false,openedFrom);
				 }else{
					 OpenMaxAttackPanel(attackeeGameObject,m_defenseTarget, 
							 m_attackTarget,false,openedFrom);
				 }
	    		  if(!m_timerView.isShown()) m_timerView.Open();
			 }
		}
		 
	}
	
	public void OpenMaxAttackPanel(MultiBearingGameObject attackeeGameObject,int defenseTarget, int attackTarget,boolean attackeeIsOutOfSight, String openedFrom){
		 // The mini panel is closed and mini mode cleared, so the next OpenAttackPanel takes the
		 // full-panel path again.
		 if (m_miniAttackPanel.isShown()) m_miniAttackPanel.Close();
		 m_showMiniAttackDialog = false;
		  m_attackDialogView.SetDefenseAndAttackTargets(defenseTarget, attackTarget);
		  m_attackDialogView.Init(attackeeGameObject);
		  m_attackDialogView.EnableAttackButton(m_attackButtonEnabled);
		  m_attackPanel.Open();
		  m_topPanelView.SetButtonState(TopPanelView.ButtonState.CLOSE);
		    if(attackeeIsOutOfSight) m_attackDialogView.SetAttackeeIsOutOfSight();
		    // Tutorial openings are kept out of the analytics events.
		    if(!TutorialManager.GetInstance().IsRunning()){
			    Map<String , String> map = FlurryUtil.GetClearedMap();
		    	map.put("Opened from", openedFrom);
		    	FlurryUtil.LogEvent("Open attack dialog.",map, true);
		    }
	}

	/**
	 * Close all sliding dialogs
	 */
	public void CloseAllPanels() {
		if (m_progressDialog.isShowing()) m_progressDialog.dismiss();
			if(m_teleportPanel.isShown()) CloseTeleportPanel();
			if(m_itemInfoDialogPanel.isShown()) CloseItemInfoDialog();
			if (m_inventoryPanel.isShown()) {
				m_inventory.OnClose();
				m_inventoryPanel.Close();
			}

			if (m_infoDialogPanel.isShown()) m_infoDialogPanel.Close();
			if(m_achievementDialogPanel.isShown()) m_achievementDialogPanel.Close();
			
			// The map and game views are made visible again whenever the attack panel closes.
			if (m_attackPanel.isShown()) {
				GameActivity.m_mapView.setVisibility(View.VISIBLE);
				GameActivity.m_gameView.setVisibility(View.VISIBLE);
				m_attackPanel.Close();
			}
			
			if (m_miniAttackPanel.isShown()) m_miniAttackPanel.Close();
			
			if (m_timerView.isShown()) m_timerView.Close();
			
			if(m_chatDialogIsOpened) CloseChatDialog();
			
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			m_loadingProgressBar.setVisibility(View.GONE);
			// While the resurrection panel is open, the bottom panel, center button and tooltip
			// stay hidden.
			if(!m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			
			System.gc();
	}

   public void CloseMiniAttackPanel(){
		if (m_miniAttackPanel.isShown()){
			if (m_timerView.isShown() && !m_attackPanel.isShown()) m_timerView.Close();
				
			m_miniAttackPanel.Close();
			if(!m_inventoryPanel.isShown() && !m_attackPanel.isShown()
					&& !m_teleportPanel.isShown() && !m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			
		}
	}
  
   public void CloseAttackPanel(){
	   if (m_attackPanel.isShown()) {
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			// The timer is shared with the mini attack panel, so it stays open while that panel is
			// shown.
			if (m_timerView.isShown() && !m_miniAttackPanel.isShown()) m_timerView.Close();
			m_attackPanel.Close();
			boolean inventoryIsShowing = m_inventoryPanel.IsOpen();
			if(!inventoryIsShowing ){
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}
			// The HUD comes back only when no other panel that hides it is still open.
			if(!inventoryIsShowing 
					&& !m_miniAttackPanel.isShown() && !m_teleportPanel.isShown() 
					&& !m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
		}
	   
   }
	
	/**
	 * Closes exactly one panel per call, in this priority order. The first shown panel wins.
	 */
	public void CloseCurrentPanel() {
		if (m_itemInfoDialogPanel.isShown()){
			CloseItemInfoDialog();
		} else if (m_infoDialogPanel.isShown()) {
			m_infoDialogPanel.Close();
		}else if (m_inventoryPanel.isShown()) {
			m_inventory.OnClose();
			m_inventoryPanel.Close();
			boolean attackPanelIsShown = m_attackPanel.isShown();
			if(!attackPanelIsShown){
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}
			if(!attackPanelIsShown 
					&& !m_miniAttackPanel.isShown() && !m_teleportPanel.isShown()
					&& !m_resurrectionPanel.isShown()){
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_bottomPanelView.setVisibility(VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
		}else if(m_achievementDialogPanel.isShown()){
			m_achievementDialogPanel.Close();
		}else if(m_teleportPanel.isShown()){
			CloseTeleportPanel();
		}else if (m_attackPanel.isShown()) {
			// The dialog buttons are disabled before closing, so the dialog cannot act during the
			// close.
			m_attackDialogView.SetButtonsEnabled(false);
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			m_toolTipTextView.setVisibility(View.VISIBLE);
			if (m_timerView.isShown()) m_timerView.Close();
			m_attackPanel.Close();
			if (!m_resurrectionPanel.isShown()) {
				m_bottomPanelView.setVisibility(VISIBLE);
				if (m_centerButtonIsVisible) {
					m_centerButton.setVisibility(View.VISIBLE);
				}
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}

			m_attackButtonEnabled = true;
		} else if (m_miniAttackPanel.isShown()) {
			
			if (m_timerView.isShown())
				m_timerView.Close();

			m_miniAttackPanel.Close();

			if (!m_resurrectionPanel.isShown()) {
				m_bottomPanelView.setVisibility(VISIBLE);
				if (m_centerButtonIsVisible) {
					m_centerButton.setVisibility(View.VISIBLE);
				}
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			m_attackButtonEnabled = true;
			
		} else if ( m_chatDialogIsOpened) {
			CloseChatDialog();
		}
		
		m_loadingProgressBar.setVisibility(View.GONE);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back press counts; auto-repeats are ignored. When any panel or the chat
		// is open, the key is consumed even with touch disabled, so the activity never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
			if(m_teleportPanel.isShown() || m_itemInfoDialogPanel.isShown()
					||m_infoDialogPanel.isShown() || 
					m_inventoryPanel.isShown() || m_attackPanel.isShown()
					|| m_miniAttackPanel.isShown() || 
					m_achievementDialogPanel.isShown() ||
					m_chatDialogIsOpened
					) {
				if(m_touchEnabled){
					TutorialManager tutorialManager = TutorialManager.GetInstance(); 
					// A running tutorial can refuse the back key. The key is then not consumed and
					// nothing closes.
					if(tutorialManager.IsRunning() && 
							!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_BACK_KEY)){
						return result;
					}
					// The item-info dialog gets the key first and may consume it before any panel
					// closes.
					if(m_itemInfoDialogPanel.isShown() && m_itemInfoDialogView != null  ){
						if (m_itemInfoDialogView.onKeyDown(keyCode, event))
							return true;
					}
					
					CloseCurrentPanel();
				}
				result = true;
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Checks if touch performed on top of some child view.
	 * @param ev dispatch touch event.
	 * @return - if touch was on child's view, return true.
	 */
	private boolean passTouchToChildren(MotionEvent ev) {
		m_rect.setEmpty();

		if (m_infoDialogPanel.isShown()) {
			m_infoDialogPanel.getGlobalVisibleRect(m_rect);
		} else if (m_itemInfoDialogPanel.isShown()) {
			m_itemInfoDialogPanel.getGlobalVisibleRect(m_rect);
		} else if (m_achievementDialogPanel.isShown()) {
			m_achievementDialogPanel.getGlobalVisibleRect(m_rect);
		} else {
			return true;
		}

		return m_rect.contains((int) ev.getX(), (int) ev.getY());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

	    boolean result = true;
	    
	    // While touch is disabled, every event is swallowed (result stays true) and no child sees
	    // it.
	    if(m_touchEnabled){
	    	if(m_chatDialogView != null && m_chatDialogView.isShown()){
	    		m_rect.setEmpty();
	    		m_chatDialogView.getGlobalVisibleRect(m_rect);
	    		if(!m_rect.contains((int) ev.getX(), (int) ev.getY())){
	    			m_chatDialogView.CloseKeyboard();
	    		}
	    	}
	    	// While the loading bar shows and no info-type dialog is open, only the top panel gets
	    	// touches, so its buttons stay usable during loading.
	    	if(m_loadingProgressBar.isShown() && 
	    			( !m_infoDialogPanel.isShown() && 
	    			 !m_itemInfoDialogPanel.isShown() && !m_achievementDialogPanel.isShown())){
	    		m_topPanelView.onTouchEvent(ev);
	    	}else{
		    	// Touches reach children only when passTouchToChildren allows it. If nothing
		    	// handles the touch and no full-screen panel is open, the method returns false so
		    	// the views underneath still get it. An open chat dialog keeps touches that land
		    	// inside it.
		    	boolean handled = passTouchToChildren(ev) && super.dispatchTouchEvent(ev);
		        if (!handled && !m_attackPanel.isShown() && !m_inventoryPanel.isShown() && 
		        		!m_infoDialogPanel.isShown() &&
		        		!m_achievementDialogPanel.isShown() && !m_itemInfoDialogPanel.isShown()) {
		            if(m_chatDialogView != null && m_chatDialogView.isShown()){
		            	m_rect.setEmpty();
			    		m_chatDialogView.getGlobalVisibleRect(m_rect);
			    		if(!m_rect.contains((int) ev.getX(), (int) ev.getY())){
			    			result = false;
					    }
			    	}else{
			    		result = false;
			    	}
		        }
	    	}
	    }
	    return result;
	}
	
	/**
	 * Marks the last numOfArrowsToAdd achievements for a one-time arrow animation on the next
	 * InitAchievementsViews.
	 */
	public void SetAddBouncingArrows(int numOfArrowsToAdd){
		m_addArrowAnimations = true;
		m_numOfArrowsToAdd = numOfArrowsToAdd;
	}
	
	public void InitAchievementsViews(){
		if(m_achievementsLayout.getChildCount() > 0){
			m_achievementsLayout.removeAllViews();
		}
		
		long animDelay = 1000;
		
		String packageName = m_context.getPackageName();
		AchievementsManager achievementsManager = AchievementsManager.GetInstance();
		LayoutInflater layoutInflater = ( LayoutInflater )m_context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<Achievement> activeAchievements = achievementsManager.GetActiveAchievements();
		int activeAchievementsCount = activeAchievements.size();
		// Example: 5 active and 2 arrows gives a start of 3, so items 3 and 4 animate. A count
		// above the list size gives a negative start, so every item animates.
		int bouncingArrowStartIndex = activeAchievementsCount - m_numOfArrowsToAdd;
		for (int i = 0; i < activeAchievementsCount; i++) {
			final Achievement achievement = activeAchievements.get(i);
			final LinearLayout achievView = (LinearLayout) layoutInflater.inflate (R.layout.achievement_item, m_achievementsLayout,false);
			final LinearLayout achievLayout = (LinearLayout)achievView.findViewById(R.id.achievLayout);
			// The achievement id becomes the view id. UpdateAchievementView and the click handler
			// find the achievement through it.
			achievLayout.setId(achievement.GetId());
			int drawableId = m_resources.getIdentifier(achievement.GetIcon(), "drawable", packageName);
			final ImageView icon = (ImageView)achievLayout.findViewById(R.id.icon);
			
			// getIdentifier returns 0 when no drawable of that name exists, so a fallback image is
			// used.
			if(drawableId != 0){
				icon.setImageDrawable(ResourceManager.GetInstance().LoadDrawable(drawableId));
			}else{
				icon.setImageDrawable(ResourceManager.GetInstance().LoadDrawable(R.drawable.x_image));
			}
			
			final TQProgressBar progressBar = (TQProgressBar)achievLayout.
					findViewById(R.id.progress);
			progressBar.setMax(achievement.GetAmount());
			progressBar.setProgress(achievement.GetProgress());
			
			m_achievementsLayout.addView(achievView);
			
			final TQTextView textView = (TQTextView)achievView.findViewById(R.id.text);
		
			achievLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Achievement achievement = AchievementsManager.GetInstance().GetAchievement((int) v.getId());
					if(achievement != null){
						OpenAchievementDialog(achievement,((ImageView)v.findViewById(R.id.icon)).getDrawable());
						textView.clearAnimation();
						textView.setVisibility(View.GONE);
					}
				}
			});
			
			if(m_addArrowAnimations && i >= bouncingArrowStartIndex){
				if(m_arrowDrawable != null) textView.setBackgroundDrawable(m_arrowDrawable);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.
					    COMPLEX_UNIT_DIP, 9);
				textView.setText(achievement.GetName());
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.clearAnimation();
						v.setVisibility(View.GONE);
					}
				});
					
				final TranslateAnimation anim = new TranslateAnimation(-30, 0, 0, 0);
				
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						return;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						return;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animation.reset();
						textView.clearAnimation();
						
						GameActivity.m_handler.postDelayed(new Runnable() {
						
						@Override
							public void run() {
								textView.setVisibility(View.GONE);
								
							}
						}, 2000);
						
					}
				});
				
				anim.setDuration(1000);
				anim.setInterpolator(m_bounceInterpolator);
				anim.setFillBefore(false);
				anim.setFillAfter(false);
				
				// Arrows start one after another: the first after 1000 ms, the next after 2000 ms,
				// and so on. Each one is hidden 2000 ms after its 1000 ms bounce ends.
				GameActivity.m_handler.postDelayed(new Runnable() {
					public void run() {
							textView.setVisibility(View.VISIBLE);
							textView.startAnimation(anim);
						}

					},animDelay);
					animDelay +=1000;
			}
		}
		// The flags are reset so the arrows play only once per SetAddBouncingArrows call.
		m_addArrowAnimations = false;
		m_numOfArrowsToAdd = 0;
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}
	
	public void UpdateAchievementView(int achievementId){
		AchievementsManager achievementsManager = AchievementsManager.GetInstance();
		Achievement achievement = achievementsManager.GetAchievement(achievementId);
		
		LinearLayout achievView = (LinearLayout) m_achievementsLayout.findViewById(achievementId);
		// Only achievements already in the strip are updated; ids with no view are ignored.
		if(achievView != null){
			TQProgressBar progressBar = (TQProgressBar)achievView.findViewById(R.id.progress);
			progressBar.setProgress(achievement.GetProgress());
			progressBar.invalidate();
		}
	}

	public boolean CenterButtonIsVissible(){
		return m_centerButtonIsVisible;
	}
	/**
	 * The visibility flag always flips, even when nothing is animated. The close methods read the
	 * flag later to restore the button.
	 */
	public void ToggleCenterButton(boolean afterCloseAllPanels ) { 
		if (m_centerButtonIsVisible) {
			m_centerButtonIsVisible = false;
			if(m_centerButton.isShown()) m_centerButton.startAnimation(m_slideOutAnimation);

		} else {
			m_centerButtonIsVisible = true;
			
			// Handle after Panelsclose method
			if (afterCloseAllPanels ||
					(!m_miniAttackPanel.isShown() && !m_teleportPanel.isShown()
						&& !m_resurrectionPanel.isShown())
					) {
					m_centerButton.setVisibility(View.VISIBLE);
					m_centerButton.startAnimation(m_slideInAnimation);
				}
			}
		
	}
	
	public void OnMapScrolled(){
		if(m_teleportLayout != null && m_teleportLayout.isShown()) m_teleportLayout.UpdateDistance();
	}
	
	public void OnMapCenteredOnLocation(GeoPoint location,boolean afterAllClosePanels ){
		
		// A dead player who has not teleported is compared by real location; anyone else by the
		// game position.
		GeoPoint playerLocation = (!m_player.IsAlive() && ! m_player.IsTeleported()) ? 
				m_player.GetRealLocation() : m_player.GetGeoPoint();
		
			// Defining Displayed geoPoint
			if (playerLocation.GetLatitude() == location
					.GetLatitude()
					&& playerLocation.GetLongitude() == location
							.GetLongitude()) {
				if (m_centerButtonIsVisible) {
					ToggleCenterButton(afterAllClosePanels);
				}
			} else {
				if (!m_centerButtonIsVisible) {
					ToggleCenterButton(afterAllClosePanels);
				}
			}
		
	}
	

}
