/*
 * Builds and runs the game's full-screen main menu dialog: it picks a layout and background
 * images, wires each menu button to a child dialog or action, and frees bitmaps and buttons when
 * the dialog stops. While a tutorial is running, each top-level button click first passes its
 * event to TutorialManager and returns early if that call returns false. Child dialogs are created
 * on demand and stored in fields, and their own dismiss listeners clear those fields, so onStop
 * only dismisses the ones still showing. The help button builds a second menu in code whose story
 * button opens a four-page slideshow. The log-out button goes through up to two confirmation
 * dialogs before logOut calls ConnectionManager.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;

import java.util.ArrayList;
import java.util.Map;

public class MenuDialog extends Dialog {
	
	private static final String TAG = "MenuDialog";
	
	/**
	 * Buttons looked up from the inflated menu layout in the constructor; onStop recycles each one
	 * and sets it to null.
	 */
	private ButtonView m_profileButton;
	private ButtonView m_achievementsButton;
	private ButtonView m_optionsButton;	
	
	private ButtonView m_registerButton;
	private ButtonView m_logOutButton;
	private ButtonView m_menuCloseButton;
	private ButtonView m_exitButton;	
	private ButtonView m_menuHelpButton;
	
	/**
	 * Help-menu buttons are created in code each time the help button is clicked; the help
	 * dialog's dismiss listener recycles and nulls them.
	 */
	private ButtonView m_storyButton;
	private ButtonView m_guideButton;
	private ButtonView m_faqButton;
	private ButtonView m_tutorialButton;
	private ButtonView m_closeButton;
	
	/**
	 * Child dialogs are kept in fields so onStop can dismiss any that are still showing; each
	 * dismiss listener resets its field to null, so a null field means nothing is open.
	 */
	private Dialog	   m_achievementsHistoryDialog;
	private Dialog 	   m_achievementInfoDialog;
	private OptionsDialog m_optionsDialog;
	private Dialog	   m_menuHelpDialog;
	private Dialog	   m_logOutDialog;	
	
	/**
	 * Root view of the menu layout; onStop recycles its background and the button panel's
	 * background through it.
	 */
	private View m_layout;
	
    /**
     * Chooses a layout from the register state and screen metrics, sets density-scaled
     * backgrounds, attaches every button listener, and finally tightens margins when the panel
     * bitmap is taller than the screen.
     */
    public MenuDialog(final Context context, final GameFrameView gameFrameView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);        
        
        // Read once here, so the layout choice and register button visibility stay fixed for this
        // dialog; the log-out handler queries NeedToRegister again at click time.
        boolean m_needToRegister = gameFrameView.NeedToRegister(context);
        // Becomes false only when the compact layout is chosen, which turns off the margin squeeze
        // at the end of the constructor.
        boolean checkInvisibleRegisterButtonNeeded = true;
        // Example: a player who must register, a screen height of 800 and a density scale of 1.5
        // get menu_layout_xhdpi; a height of 1200 or a scale of 1.0 falls through to menu_layout.
        if (m_needToRegister && GameActivity.m_height < 1000 && ResourceManager.GetInstance().GetDensityScaleFactor() > 1.0){
        	checkInvisibleRegisterButtonNeeded = false;
        	setContentView(R.layout.menu_layout_xhdpi);
        }
        else{
        	setContentView(R.layout.menu_layout);
        }
       
        m_layout = this.findViewById(R.id.menuLayout);         
        
        /* Set background for dialog */
        ResourceManager.GetInstance().GetDensityScaleFactor();
        // If the 16-bit load returns null, the layout falls back to a solid default color instead
        // of an image.
        Bitmap bgBitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.menu_background);
       
        if (bgBitmap == null){        	
        	m_layout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
        }else{
            BitmapDrawable bgDrawable = new BitmapDrawable(bgBitmap);
            // Sets the drawable to the display's density so the bitmap is scaled for this screen
            // rather than drawn at its raw pixel size.
            bgDrawable.setTargetDensity(context.getResources().getDisplayMetrics());     
            
            m_layout.setBackgroundDrawable(bgDrawable);
        }
        
        View buttonLayout = m_layout.findViewById(R.id.menu_buttons_laytout); 
        // The panel bitmap depends on whether the register button is shown; it stays in scope so
        // its height can be compared with the screen height after all listeners are set.
        Bitmap bmp = null;
        if (!m_needToRegister) {
        	bmp = ResourceManager.GetInstance().LoadImage(R.drawable.menu_btn_place, false);
        }
        else{
        	bmp = ResourceManager.GetInstance().LoadImage(R.drawable.menu_register_btn_place, false);
        }
        
        if (bmp == null){        	
        	buttonLayout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
        }else{
        	BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
        	bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
        	buttonLayout.setBackgroundDrawable(bitmapDrawable);
        }      
        
        // Profile opens the player info dialog with "Menu" as its argument and then closes this
        // menu.
        m_profileButton = (ButtonView) findViewById(R.id.profileButton);
        m_profileButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_PROFILE)){
						return;
					}					
				}
							
				gameFrameView.OpenPlayerInfoDialog("Menu");				
		        MenuDialog.this.dismiss();				
			}        	
        });  
                
        m_achievementsButton = (ButtonView) findViewById(R.id.achievementsButton);
        m_achievementsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ACHIEVEMENTS)){
						return;
					}
				}				
				
				// Each click inflates a fresh achievements layout and dialog; the field is
				// replaced every time and is cleared again by the dismiss listener.
				LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout otherLayout = (RelativeLayout)factory.inflate(R.layout.achievements_dialog_layout, null);
								
				m_achievementsHistoryDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				m_achievementsHistoryDialog.setContentView(otherLayout);
					
				ButtonView closeButton = (ButtonView) m_achievementsHistoryDialog.findViewById(R.id.closeButton);
				closeButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						m_achievementsHistoryDialog.dismiss();
					}
				});
					
				ButtonView questButton = (ButtonView) m_achievementsHistoryDialog.findViewById(R.id.questionButton);
				questButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Opens the shared HelpDialog with the fixed index passed here; the
						// history dialog itself stays open.
						HelpDialog.ShowHelpDialog(14);				
					}
				});
			
				ListView list = (ListView) otherLayout.findViewById(R.id.achievementsListView);    
		        // Builds the rows as active achievements first, in the manager's order, followed
		        // by every achievement from GetAllAchievements in reverse order.
		        ArrayList<Achievement> arrayList = new ArrayList<Achievement>();
		        
		        int activeCount = AchievementsManager.GetInstance().GetActiveAchievementsCount();
			    if (activeCount > 0 ){				    	
				    arrayList.addAll(AchievementsManager.GetInstance().GetActiveAchievements());				    
			    }     
		        
		        ArrayList<Achievement> completedAchievements = AchievementsManager.GetInstance().GetAllAchievements(); 
		        
			    int achievementsCount = completedAchievements.size();
		        if (achievementsCount > 0){
		        	// Walks backward so the last stored entry appears first; for example, stored
		        	// entries A, B, C are appended as C, B, A.
		        	for (int i = achievementsCount - 1; i >= 0; i--){
		        		arrayList.add(completedAchievements.get(i));
		        	}	        		    	
		        }	            
		        
		        // When both counts are zero, no adapter or item listener is attached and the list
		        // stays empty.
		        if (achievementsCount > 0 || activeCount > 0 ){
			        list.setAdapter(new AchievementsListAdapter(context.getApplicationContext(), arrayList));			        			        
			        AdapterView.OnItemClickListener achievementsListListener = new AdapterView.OnItemClickListener() {
				        @Override
			        	public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					    	// The row's achievement comes from the adapter by position, and the
					    	// image is reused from the row's ViewHolder tag, so rows must carry an
					    	// AchievementsListAdapter.ViewHolder as their tag.
					    	Achievement achievement = (Achievement)parent.getItemAtPosition(position);				    					    	
					    						    	
					    	m_achievementInfoDialog = new Dialog(context,
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					    	final AchievementDialogView dialogView = new AchievementDialogView(context.getApplicationContext(), null, m_achievementInfoDialog,
									achievement, ((AchievementsListAdapter.ViewHolder)view.getTag()).m_image.getDrawable());
							RelativeLayout relLayout = new RelativeLayout(context.getApplicationContext()); 
							RelativeLayout.LayoutParams buttonLay = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT); 
							// Centers the detail view inside a full-screen RelativeLayout so it
							// sits in the middle of the translucent dialog.
							buttonLay.addRule(RelativeLayout.CENTER_IN_PARENT); 
							dialogView.setLayoutParams(buttonLay); 																				
							m_achievementInfoDialog.setContentView(relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 	
							relLayout.addView(dialogView);
					        m_achievementInfoDialog.setOnDismissListener(new OnDismissListener(){
								@Override
								public void onDismiss(
										DialogInterface dialog) {
									
									// Hides the detail view and clears the field, which makes
									// onStop skip this dialog once it is gone.
									dialogView.setVisibility(View.GONE);									
									m_achievementInfoDialog = null;									
								}
							});		
					        
							MediaManager.GetInstance().PlaySound(R.raw.quick_action, false, null, true);		
							
							m_achievementInfoDialog.show();
							// The info-dialog event is logged only outside the tutorial, together
							// with the screen it was opened from.
							if(!TutorialManager.GetInstance().IsRunning()){
								Map<String, String> params = FlurryUtil.GetClearedMap();
								params.put("Opened from", "Achievements history dialog");
								FlurryUtil.LogEvent("Open achievment info dialog.", params, true);
							}
						}
			        };
				        list.setOnItemClickListener(achievementsListListener); 
			    }
			    
			    m_achievementsHistoryDialog.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {						
						// Clears the field and ends the timed event under the same not-in-tutorial
						// condition used when the event was started below, so start and end stay
						// paired.
						m_achievementsHistoryDialog = null;
						if (!TutorialManager.GetInstance().IsRunning())
							FlurryUtil.EndTimedEvent("Open achievements history dialog.");
					}
			    });
			    m_achievementsHistoryDialog.show();
			    if (!TutorialManager.GetInstance().IsRunning()) {
			    	FlurryUtil.LogEvent("Open achievements history dialog.", true);			
			    }
			}        	
        });   
        
        m_optionsButton = (ButtonView) findViewById(R.id.optionsButton);
        m_optionsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_OPTIONS)){
						return;
					}
				}								
				// A new OptionsDialog is built on every click; its dismiss listener nulls the
				// field and ends the timed event that is started after show.
				m_optionsDialog = new OptionsDialog(context, gameFrameView);
				m_optionsDialog.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						m_optionsDialog = null;
						if (!TutorialManager.GetInstance().IsRunning())
							FlurryUtil.EndTimedEvent("Open options dialog.");
					}					
				});
				m_optionsDialog.show();
				if (!TutorialManager.GetInstance().IsRunning()) {
					FlurryUtil.LogEvent("Open options dialog.", true);
				}
			}        	
        });        
        
        m_menuHelpButton = (ButtonView) findViewById(R.id.helpButton);
        m_menuHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					// The help button sends the generic OTHER_EVENT to the tutorial rather than a
					// dedicated event.
					if (!tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT)){
						return;
					}
				}												
				
				m_menuHelpDialog = new DimDialog(context);				
				
				LinearLayout layout = new LinearLayout(context.getApplicationContext());
				
				layout.setOrientation(LinearLayout.VERTICAL);				
							
				// Declared final because the help dialog's dismiss listener recycles this bitmap
				// when the help menu closes.
				final Bitmap bmp = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_background);				
				byte[] chunk = bmp.getNinePatchChunk();
				// When the bitmap carries nine-patch data, a NinePatchDrawable with density-scaled
				// padding is built; otherwise the resource is set directly and Android decodes it.
				if (NinePatch.isNinePatchChunk(chunk)){
					// Example: a density scale of 1.5 gives (int)(25.0 × 1.5) = 37 pixels of
					// padding on every side.
					int delimeter = (int)(25.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
					Rect padding = new Rect(delimeter,delimeter,delimeter,delimeter);
					NinePatchDrawable nineDrawable = new NinePatchDrawable(context.getResources(), bmp, 
							chunk, padding, null);
					layout.setBackgroundDrawable(nineDrawable); 
				}
				else{				
					layout.setBackgroundResource(R.drawable.quick_action_background);				
				}
				
				m_storyButton = new ButtonView(context.getApplicationContext(), R.drawable.story_btn);
				m_storyButton.setOnClickListener(new View.OnClickListener() {
					
					// These fields belong to the anonymous listener, so they persist between
					// clicks on the story button and are shared with the page and close handlers
					// below.
					private Dialog m_storyDialog;
					private ButtonView m_storyCloseButton;
					private ButtonView m_storyNextButton;
					private ButtonView m_storyBackButton;
					private int m_currentImageDisplayed = 1;
					
					@Override
					public void onClick(View v) {
						// Each click builds a new black full-screen story dialog; the page index
						// is reset to 1 so the slideshow always starts at the first page.
						m_storyDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						
						ColorDrawable clrDrawable = new ColorDrawable(Color.BLACK);
						m_storyDialog.getWindow().setBackgroundDrawable(clrDrawable);
						
						LinearLayout layout = new LinearLayout(context.getApplicationContext());
						layout.setOrientation(LinearLayout.VERTICAL);						
									
						Bitmap bmp = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_background);								
						byte[] chunk = bmp.getNinePatchChunk();
						if (NinePatch.isNinePatchChunk(chunk)){
							// The story frame uses 15 dp padding, smaller than the help menu's 25;
							// at scale 1.5 this is (int)22.5 = 22 pixels.
							int delimeter = (int)(15.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
							Rect padding = new Rect(delimeter,delimeter,delimeter,delimeter);
							NinePatchDrawable nineDrawable = new NinePatchDrawable(context.getResources(), bmp, 
									chunk, padding, null);
							layout.setBackgroundDrawable(nineDrawable); 
						}
						else{				
							layout.setBackgroundResource(R.drawable.quick_action_background);				
						}
						
						final ImageView image = new ImageView(context.getApplicationContext());					
						image.setAdjustViewBounds(true);
							
						Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_01);
				        image.setImageBitmap(bm);
				        
				        final TQTextView textView = new TQTextView(context.getApplicationContext());
				        textView.setTextColor(Color.parseColor("#f5e0aa"));
				        textView.setText(R.string.story_part1);				      
				        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				        
				        m_currentImageDisplayed = 1;
				        
				        m_storyNextButton = new ButtonView(context.getApplicationContext(), R.drawable.tutor_next_btn);
				        m_storyBackButton = new ButtonView(context.getApplicationContext(), R.drawable.tutor_back_btn);
				        
				        // The back button starts disabled because page 1 has nothing before it;
				        // the next and back handlers toggle both buttons at the ends of the range
				        // 1 to 4.
				        m_storyBackButton.setEnabled(false);
				        
				        m_storyNextButton.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								// Before a new page is loaded, the current bitmap is detached from
								// the view and recycled, so at most one story bitmap is held at a
								// time.
								BitmapDrawable bmpDraw = (BitmapDrawable) image.getDrawable();
					    		image.setImageBitmap(null);
					    		if(bmpDraw != null)
					    		{
					    			Bitmap bmp = bmpDraw.getBitmap();
					    			if(bmp != null)
					    				bmp.recycle();
					    		}       
								// Moves forward one page: 1 to 2 enables back, 2 to 3 changes only
								// image and text, and 3 to 4 disables next; on page 4 the old
								// bitmap is still recycled and no new image is set.
								if (m_currentImageDisplayed == 1){		
									m_currentImageDisplayed++;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_02);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part2);
							        m_storyBackButton.setEnabled(true);										
								}
								else if ((m_currentImageDisplayed == 2)){
									m_currentImageDisplayed++;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_03);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part3);	
								}
								else if (m_currentImageDisplayed == 3){
									m_currentImageDisplayed++;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_04);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part4);	
							        m_storyNextButton.setEnabled(false);
								}	
							}
						});
				        
				        m_storyBackButton.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								BitmapDrawable bmpDraw = (BitmapDrawable) image.getDrawable();
					    		image.setImageBitmap(null);
					    		if(bmpDraw != null)
					    		{
					    			Bitmap bmp = bmpDraw.getBitmap();
					    			if(bmp != null) {
					    				bmp.recycle();
					    			}
					    			
					    		}       
								// Mirror of the next handler: 4 to 3 re-enables next, 3 to 2
								// changes image and text, and 2 to 1 disables back again.
								if (m_currentImageDisplayed == 4){	
									m_currentImageDisplayed--;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_03);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part3);
							        m_storyNextButton.setEnabled(true);										
								}
								else if ((m_currentImageDisplayed == 3)){
									m_currentImageDisplayed--;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_02);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part2);								
								}
								else if (m_currentImageDisplayed == 2){
									m_currentImageDisplayed--;
									Bitmap bm = ResourceManager.GetInstance().Load16BitImage(R.drawable.story_01);
							        image.setImageBitmap(bm);
							        textView.setText(R.string.story_part1);	
							        m_storyBackButton.setEnabled(false);
								}	
							}
						});
				        
				        m_storyCloseButton = new ButtonView(context.getApplicationContext(), R.drawable.dialog_close_btn);
				        m_storyCloseButton.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								m_storyDialog.dismiss();
							}
						});
						
						layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						
						int pidding = (int) (15.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
						
						LinearLayout.LayoutParams lp;

																
						// Children are added top to bottom: picture, back/next row, story text,
						// then close button.
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
						layout.addView(image, lp);				
						
						RelativeLayout relLayout = new RelativeLayout(context);
						RelativeLayout.LayoutParams relLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						relLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						relLayout.addView(m_storyBackButton, relLp);
						relLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						relLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						relLayout.addView(m_storyNextButton, relLp);
						
						// Example: at scale 2.0 the margin unit is 16 pixels, so the story text
						// gets 32-pixel top and side margins and a height of 280 pixels (140 ×
						// 2.0).
						int delimiter = (int) (8.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.topMargin = delimiter;
						layout.addView(relLayout, lp);
						
				        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				        lp.topMargin = delimiter * 2;
				        lp.rightMargin = delimiter * 2;
				        lp.leftMargin = delimiter * 2;
				        lp.height = (int) (140.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
						layout.addView(textView, lp);					
				        
				        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				        lp.bottomMargin = delimiter;
				        lp.rightMargin = delimiter;
				        lp.leftMargin = delimiter;
				        layout.addView(m_storyCloseButton, lp);	
				        
				        m_storyDialog.setOnDismissListener(new OnDismissListener() {						
							@Override
							public void onDismiss(DialogInterface dialog) {
								// On dismiss the page bitmap and the three story buttons are
								// recycled and their fields nulled, so the next click builds them
								// again from scratch.
								BitmapDrawable bmpDraw = (BitmapDrawable) image.getDrawable();
					    		image.setImageBitmap(null);
					    		if(bmpDraw != null)
					    		{
					    			Bitmap bmp = bmpDraw.getBitmap();
					    			if(bmp != null) {
					    				bmp.recycle();
					    			}
					    			
					    		}        
								if (m_storyCloseButton != null){
									m_storyCloseButton.Recycle();
									m_storyCloseButton = null;
								}
								if (m_storyNextButton != null){
									m_storyNextButton.Recycle();
									m_storyNextButton = null;
								}
								if (m_storyBackButton != null){
									m_storyBackButton.Recycle();
									m_storyBackButton = null;
								}
								m_storyDialog = null;
								FlurryUtil.EndTimedEvent("Open story dialog.");
							}
						});
				        m_storyDialog.setContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));					
						m_storyDialog.show();
						if(!TutorialManager.GetInstance().IsRunning()){
							FlurryUtil.LogEvent("Open story dialog.", true);
						}
				        // Closing the help menu fires its dismiss listener, which recycles the
				        // help buttons and its own background bitmap; the story dialog uses the
				        // separate bitmap loaded above.
				        m_menuHelpDialog.dismiss();
					}
				});				
				
				m_guideButton = new ButtonView(context.getApplicationContext(), R.drawable.guide_btn);
				m_guideButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The guide and FAQ buttons open HelpDialog with their fixed indices and
						// leave the help menu open.
						HelpDialog.ShowHelpDialog(17);						
					}
				});
				
				m_faqButton = new ButtonView(context.getApplicationContext(), R.drawable.faq_btn);
				m_faqButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						HelpDialog.ShowHelpDialog(16);					
					}
				});
				
				m_tutorialButton = new ButtonView(context.getApplicationContext(), R.drawable.tutorial_btn);
				m_tutorialButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						TutorialManager tutorialManager = TutorialManager.GetInstance();
						// Does nothing while a tutorial is already running; during combat it asks
						// for confirmation first, otherwise it closes both menus and starts the
						// tutorial at once.
						if (!tutorialManager.IsRunning()){						
							if (Player.GetInstance().IsInCombat()){
								TQDialog.Builder alertDialogBuilder = new TQDialog.Builder(context);
								alertDialogBuilder.
									SetTitle(context.getResources().getString(R.string.attention)).
									SetMessage(context.getResources().getString(R.string.start_tutorial_in_combat)).
									SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Dismisses the help menu, the confirmation and this
											// menu before StartTutorial runs, so none of them stay
											// above the tutorial.
											m_menuHelpDialog.dismiss();
											dialog.dismiss();
											MenuDialog.this.dismiss();
											((GameActivity)context).StartTutorial();
										}
									}).
									SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();										
										}
									});
								alertDialogBuilder.Show();
							}
							else{
								m_menuHelpDialog.dismiss();
								MenuDialog.this.dismiss();
								((GameActivity)context).StartTutorial();
							}
						}
					}
				});
				
				m_closeButton = new ButtonView(context.getApplicationContext(), R.drawable.options_close_btn);
				m_closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						m_menuHelpDialog.dismiss();						
					}
				});
				
				layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams lp;
				// Example: at scale 1.5 the spacing between help buttons is (int)12.0 = 12 pixels.
				int pidding = (int) (8.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
				
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(m_storyButton, lp);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(m_guideButton, lp);
				lp.topMargin = pidding;
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = pidding;
				layout.addView(m_faqButton, lp);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = pidding;
				layout.addView(m_tutorialButton, lp);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        lp.topMargin = pidding;
				layout.addView(m_closeButton, lp);	
				
				m_menuHelpDialog.setOnDismissListener(new OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Recycles the background bitmap and every help button, then clears the
						// field so onStop skips the help dialog.
						bmp.recycle();
						if (m_storyButton != null){
							m_storyButton.Recycle();
							m_storyButton = null;
						}
						if (m_guideButton != null){
							m_guideButton.Recycle();
							m_guideButton = null;
						}
						if (m_faqButton != null){
							m_faqButton.Recycle();
							m_faqButton = null;
						}
						if (m_tutorialButton != null){
							m_tutorialButton.Recycle();
							m_tutorialButton = null;
						}
						if (m_closeButton != null){
							m_closeButton.Recycle();
							m_closeButton = null;
						}
						
						m_menuHelpDialog = null;						
					}
				});
				
				m_menuHelpDialog.setContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));					
				m_menuHelpDialog.show();				
			} 
		});        
        
        m_registerButton = (ButtonView) findViewById(R.id.registerButton);
        m_registerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT)){
						return;
					}
				}		
				
				// Registration is handed to the game frame view; this menu stays open behind it.
				gameFrameView.OpenRegisterDialog();				
			}        	
        });
        
        // GONE removes the register button from the layout entirely, so it takes no space when
        // registration is not required.
        if (!m_needToRegister) {
        	m_registerButton.setVisibility(View.GONE);
        }
        
        m_logOutButton = (ButtonView) findViewById(R.id.logOutButton);
        m_logOutButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_LOG_OUT)){
						return;
					}
				}
										
				// A player who still needs to register is first warned; answering yes goes to
				// showLogOutDialog with confirmation turned off, since the warning already served
				// as one.
				if (gameFrameView.NeedToRegister(context)) {					
					Resources resources = context.getResources();
					TQDialog.Builder alertDialogBuilder = new TQDialog.Builder(context);
					alertDialogBuilder
						.SetTitle(resources.getString(R.string.attention))
						.SetMessage(resources.getString(R.string.need_to_register_log_out))
						.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showLogOutDialog(context, false);
							}
						})
						.SetNegativeButton(R.drawable.no_btn,  new DialogInterface.OnClickListener() {								
							@Override
							public void onClick(DialogInterface dialog, int which) {									
								dialog.dismiss();												
							}						
						});
						alertDialogBuilder.Show();
				} else {
					showLogOutDialog(context, true);
				}				
			}        	
        });        
        
        m_menuCloseButton = (ButtonView) findViewById(R.id.closeButton);
        m_menuCloseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE)){
						return;
					}
				}
				
				MenuDialog.this.dismiss();				
			}        	
        });
        
        m_exitButton = (ButtonView) findViewById(R.id.exitButton);
        m_exitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()){
					if (!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_EXIT_GAME)){
						return;
					}
				}				
				
				// The context passed to the constructor is cast to GameActivity, which opens the
				// exit-game dialog.
				GameActivity gameActivity = (GameActivity)context;
				if (gameActivity != null){
					gameActivity.ShowDialog(GameActivity.DialogId.EXIT_GAME_DIALOG);
				}				
			}        	
        });
        
        // Compress the button margins when the register button background is taller than the screen
        if ((m_needToRegister) && (bmp != null) && (bmp.getHeight() > GameActivity.m_height) && checkInvisibleRegisterButtonNeeded){
        	// Margins are set as raw pixel values, not scaled by density: profile gets 32 at the
        	// top, close gets 41, and all buttons between them get 0.
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_profileButton.getLayoutParams();
        	params.topMargin = 32;
        	params = (LinearLayout.LayoutParams) m_achievementsButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_optionsButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_menuHelpButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_registerButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_logOutButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_exitButton.getLayoutParams();
        	params.topMargin = 0;
        	params = (LinearLayout.LayoutParams) m_menuCloseButton.getLayoutParams();
        	params.topMargin = 41;
        }
    }     
    
    /**
     * Shows a combat warning with yes/no while the player is in combat; out of combat it logs out
     * at once when showLogOutConfirmationDialog is false, or asks a plain confirmation when it is
     * true. Either dialog logs out on yes.
     */
    private void showLogOutDialog(final Context context, boolean showLogOutConfirmationDialog){
    	TQDialog.Builder alertDialogBuilder = new TQDialog.Builder(context);
    	
    	if (Player.GetInstance().IsInCombat()){
    		alertDialogBuilder.
    			SetTitle(context.getResources().getString(R.string.attention)).
    			SetMessage(context.getResources().getString(R.string.log_out_in_combat));    			
    	} else {
    		if (!showLogOutConfirmationDialog){
    			logOut(context);
    			// This early return skips the dialog, so m_logOutDialog is left unchanged on this
    			// path.
    			return;
    		} else {
    			alertDialogBuilder.
    				SetMessage(context.getResources().getString(R.string.logout_confirmation));
    		}
    	}
    	
    	alertDialogBuilder.
    	SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {								
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
				 logOut(context);
			}
		}).
		SetNegativeButton(R.drawable.no_btn,  new DialogInterface.OnClickListener() {								
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	alertDialogBuilder.
		SetOnDismissListener(new OnDismissListener() {				
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_logOutDialog = null;					
			}
		});		
         // The shown dialog is stored so onStop can dismiss it; its dismiss listener resets the
         // field to null.
         m_logOutDialog = alertDialogBuilder.Show();         
    }
    
    /**
     * Nothing happens unless ConnectionManager.LogOut returns true; on success the activity logs
     * out, this menu closes, and outside the tutorial an event records whether the player was in
     * combat.
     */
    private void logOut(Context context){
    	ConnectionManager conManager = ConnectionManager.GetInstance();
    	if (conManager.LogOut()){ 		
			((GameActivity)context).LogOut(true, true);						
			MenuDialog.this.dismiss();
			if (!TutorialManager.GetInstance().IsRunning()) {
				Map<String, String> params = FlurryUtil.GetClearedMap();
				params.put("During combat?", String.valueOf(Player.GetInstance().IsInCombat()));
				FlurryUtil.LogEvent("Log out.", params);
			}
		}
    }    

    /**
     * Releases view backgrounds and button resources when the dialog stops, then dismisses any
     * child dialog still showing.
     */
    @Override
	protected void onStop() {	
		super.onStop();		
		Recycler.RecycleViewBackground(m_layout);
		// The panel must be looked up before m_layout is set to null on the next line, since the
		// lookup goes through it.
		View buttonLayout = m_layout.findViewById(R.id.menu_buttons_laytout);
		Recycler.RecycleViewBackground(buttonLayout);
		m_layout = null;
		if (m_profileButton != null) {
			m_profileButton.Recycle();
			m_profileButton = null;
		}
		if (m_achievementsButton != null) {
			m_achievementsButton.Recycle();
			m_achievementsButton = null;
		}
		if (m_optionsButton != null) {
			m_optionsButton.Recycle();
			m_optionsButton = null;
		}
		if (m_registerButton != null) {
			m_registerButton.Recycle();
			m_registerButton = null;
		}
		if (m_logOutButton != null) {
			m_logOutButton.Recycle();
			m_logOutButton = null;
		}
		if (m_menuCloseButton != null) {
			m_menuCloseButton.Recycle();
			m_menuCloseButton = null;
		}
		if (m_exitButton != null){
			m_exitButton.Recycle();
			m_exitButton = null;
		}
		if (m_menuHelpButton != null){
			m_menuHelpButton.Recycle();
			m_menuHelpButton = null;
		}
		
		// Each dialog is checked for null and isShowing, because fields are cleared on dismiss and
		// a dialog may never have been opened.
		if (m_achievementsHistoryDialog != null && m_achievementsHistoryDialog.isShowing()){
			m_achievementsHistoryDialog.dismiss();
		}
		if (m_achievementInfoDialog != null && m_achievementInfoDialog.isShowing()){
			m_achievementInfoDialog.dismiss();
		}
		if (m_optionsDialog != null && m_optionsDialog.isShowing()){
			m_optionsDialog.dismiss();
		}
		if (m_menuHelpDialog != null && m_menuHelpDialog.isShowing()){
			m_menuHelpDialog.dismiss();
		}
		if (m_logOutDialog != null && m_logOutDialog.isShowing()){
			m_logOutDialog.dismiss();
		}
	}
    
    
}
