/*
 * Shows a full-screen translucent dialog with two tabs, recent attackers and recent kills, that
 * share one ListView. Each tab lazily builds its adapter over a singleton list. Tab clicks swap
 * the adapter and record the open tab in GameFrameView, and the constructor picks the starting tab
 * by simulating a click. Tapping an attacker sends a creature-info or user-info request; only when
 * the send succeeds does it dismiss this dialog and open the matching info dialog. Update and the
 * two ListUpdated methods refresh only the visible tab and share m_lastUpdateTime, so a timed
 * refresh happens only after a minute with no other refresh.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.LastKills;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;

import java.util.ArrayList;

public class LastEnemiesAndKillsDialog extends Dialog{

	private Context m_context;
	private ListView m_listView;
	private LastAttackersListAdapter m_lastEnemiesListAdapter;
	private LastKillsListAdapter m_lastKillsListAdapter;
	private ButtonView m_lastEnemiesButton;
	private ButtonView m_lastKillsButton;
	private ButtonView m_closeButton;
	private GameFrameView m_gameFrameView;
	/**
	 * Wall-clock time of the last adapter switch or refresh; Update measures its interval from
	 * this value.
	 */
	private long m_lastUpdateTime;
	/**
	 * Timed refresh interval in milliseconds, one minute.
	 */
	private long m_updateTimeInterval = 60000l;

	public LastEnemiesAndKillsDialog(Context context, GameFrameView gameFrameView) {
		
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		m_context = context;
		
		m_gameFrameView = gameFrameView;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.last_enemies_and_kills_dialog_layout, null);
		
		// On screens shorter than 1000 px with a density scale above 1, the attackers panel is
		// narrowed to 420/480 of the screen width; for example, a width of 720 gives 630 px.
		if (GameActivity.m_height < 1000 && ResourceManager.GetInstance().GetDensityScaleFactor() > 1.0)
		{
			View lastAttackersLayout = rootLayout.findViewById(R.id.LastAttackersLayout);
			lastAttackersLayout.getLayoutParams().width = (GameActivity.m_width * 420) / 480; 
		}
		
		m_listView = (ListView) rootLayout.findViewById(R.id.lastattackersListView);
		
		m_closeButton = (ButtonView) rootLayout.findViewById(R.id.closeButton);
		ButtonView questionButton = (ButtonView) rootLayout.findViewById(R.id.questionButton);
		m_lastEnemiesButton = (ButtonView) rootLayout.findViewById(R.id.lastEnemiesButton);
		m_lastKillsButton = (ButtonView) rootLayout.findViewById(R.id.lastKillsButton);
		
		//set onclick to LastEnemiesButton
		m_lastEnemiesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Clicking the tab that is already selected does nothing, so the adapter is not
				// reset and the timer is not moved.
				if (v.isSelected() == false)
				{
					m_gameFrameView.SetOpenLastEnemiesTab(true);
										
					m_lastKillsButton.setSelected(false);
					v.setSelected(true);
					
					// The adapter is built on the first visit to this tab and reused on later
					// visits.
					if (m_lastEnemiesListAdapter == null)
					{
						ArrayList<LastAttackers.Attacker> atackersList = LastAttackers.GetInstance().GetLastAttackers();
						m_lastEnemiesListAdapter = new LastAttackersListAdapter(m_context.getApplicationContext(), atackersList);
	
					}
					
					m_listView.setAdapter(m_lastEnemiesListAdapter);
					
					m_lastUpdateTime = System.currentTimeMillis();
				}
			}
		});
		
		
		//set onclick to LastKillsButton
		m_lastKillsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				// While the tutorial runs, the click proceeds only if TutorialManager accepts
				// OTHER_EVENT; because of short-circuiting, OnEvent is called only while the
				// tutorial is running.
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT) == true)
				{
					if (v.isSelected() == false)
					{
						m_gameFrameView.SetOpenLastEnemiesTab(false);
						
						// The attackers rows are cleared while they are still the ListView's
						// children, before the adapter is replaced below.
						if (m_lastEnemiesButton != null && m_lastEnemiesButton.isSelected() == true)
						{
							clearLastEnemiesResources();
						}
						
						
						m_lastEnemiesButton.setSelected(false);
						v.setSelected(true);
					
						if (m_lastKillsListAdapter == null)
						{
							m_lastKillsListAdapter = new LastKillsListAdapter(m_context.getApplicationContext(), m_gameFrameView, LastKills.GetInstance().GetLastKillsList());
						}
					
						m_listView.setAdapter(m_lastKillsListAdapter);
						
						m_lastUpdateTime = System.currentTimeMillis();
					}
				}
			}
		});
			
		//set onclick to CloseButton
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				// During the tutorial the dialog closes only when the tutorial accepts
				// CLICK_ON_CLOSE.
				if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE) == true)
				{
					dismiss();
				}
			}
		});
		
		//set onclick to QuestionButton
		questionButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					HelpDialog.ShowHelpDialog(6);
			}
		});
		
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				// Row taps act only on the enemies tab; taps on kills rows are ignored here.
				if (m_lastEnemiesButton != null && m_lastEnemiesButton.isSelected() == true) //last enemies tab
				{
					ConnectionManager connectionManager = ConnectionManager.GetInstance();
					// The cast holds because the enemies tab being selected means its adapter is
					// the one attached.
					LastAttackers.Attacker attacker = (LastAttackers.Attacker) m_listView.getAdapter().getItem(position);
					if (attacker != null)
					{
						if (attacker.IsCreature() == true) //open creature dialog
						{
							TutorialManager tutorialManager = TutorialManager.GetInstance();
							if (tutorialManager.IsRunning() == false || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT) == true)
							{
								// A creature opens the creature dialog only if the tutorial allows
								// it and the request was queued.
								boolean requestSent = connectionManager.SendGetWorldCreatureInfoRequest(attacker.GetId());
								if (requestSent == true)
								{
									if (isShowing() == true)
									{
										dismiss();
									}

									// Elapsed seconds since the attacker's update time use integer
									// division; for example, 90500 ms gives 90. This dialog is
									// dismissed before the info dialog opens.
									m_gameFrameView.OpenCreatureInfoDialog((System.currentTimeMillis() - attacker.GetUpdateTime()) / 1000, attacker, GameActivity.m_gameView.GetWorldCreatureObject(attacker.GetId()));
								}
								else
								{
									//show error dialog
									m_gameFrameView.ShowDialog(6);
								}
							}
						}
						else //open user dialog
						{
						
							// A player opens the user dialog through a GetUserExInfoRequest; this
							// path is not gated by the tutorial, and the id is narrowed to int.
							GetUserExInfoRequest getUserExInfoRequest = GetUserExInfoRequest.newBuilder()
							.setSessionId(connectionManager.GetSessionId())
							.setUserId((int)attacker.GetId())
							.build();

							boolean requestSent = connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, getUserExInfoRequest);
							
							if (requestSent == true)
							{
								if (isShowing() == true)
								{
									dismiss();
								}

								m_gameFrameView.OpenUserInfoDialog((System.currentTimeMillis() - attacker.GetUpdateTime()) / 1000, attacker, GameActivity.m_gameView.GetUserObject(attacker.GetId()));
							}
							else
							{
								//show error dialog
								m_gameFrameView.ShowDialog(6);
							}
						}
					}
				}
			}
		};
		
		m_listView.setOnItemClickListener(itemClickListener);
		
		
		int lastAttackersDialogHeight;
		// Screens taller than 1100 px use the large-screen height. Those taller than 1500 px with
		// a density above 1.5 also scale it against a 1280 px baseline; for example, a screen 1920
		// px tall gets 1.5 times the dimension.
		if (GameActivity.m_height > 1100) //large screen size
		{
			lastAttackersDialogHeight = context.getResources().getDimensionPixelSize(R.dimen.last_atackers_dialog_height_large_screen);
			if (GameActivity.m_height > 1500 && ResourceManager.GetInstance().GetDensityScaleFactor() > 1.5) //tall high-density screens
			{
				lastAttackersDialogHeight = (lastAttackersDialogHeight * GameActivity.m_height) / 1280;
			}
		}
		else
		{
			lastAttackersDialogHeight = context.getResources().getDimensionPixelSize(R.dimen.last_atackers_dialog_height);
		}
		
		
		// The content spans the full width at the computed height and is centered.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lastAttackersDialogHeight, Gravity.CENTER);
		
		setContentView(rootLayout, layoutParams);
		
		
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// During the tutorial, back cannot cancel the dialog and the enemies tab is always opened.
		if (tutorialManager.IsRunning() == true)
		{
			//disable cancel button
			this.setCancelable(false);
			
			// performClick runs the tab listener, which attaches the adapter, records the tab and
			// starts the timer.
			m_lastEnemiesButton.performClick();
		}
		else
		{
			if (gameFrameView.GetOpenLastEnemiesTab() == true)
			{
				m_lastEnemiesButton.performClick();
			}
			else
			{
				m_lastKillsButton.performClick();
			}
		}

	}
	
	
	/**
	 * Refreshes the kills list only while its tab is visible and its adapter exists, and restarts
	 * the timer so Update does not repeat the refresh.
	 */
	public void LastKillsListUpdated()
	{
		if (m_lastKillsButton != null && m_lastKillsButton.isSelected() == true && m_lastKillsListAdapter != null)
		{
			m_lastKillsListAdapter.notifyDataSetChanged();
			m_lastUpdateTime = System.currentTimeMillis();
		}
	}

	/**
	 * Same as above for the attackers list.
	 */
	public void LastEnemiesListUpdated()
	{
		if (m_lastEnemiesButton != null && m_lastEnemiesButton.isSelected() == true && m_lastEnemiesListAdapter != null)
		{
			m_lastEnemiesListAdapter.notifyDataSetChanged();
			m_lastUpdateTime = System.currentTimeMillis();
		}

	}

	/**
	 * tickTime is not used; the interval is measured with System.currentTimeMillis.
	 */
	public void Update(long tickTime)
	{
		//update last attackers/kills list every minute
		long currentTime = System.currentTimeMillis();
		// The timer is reset even when no adapter exists, so the next check waits a full interval.
		if (currentTime - m_lastUpdateTime >= m_updateTimeInterval)
		{
			m_lastUpdateTime = currentTime;
			
			if (m_lastEnemiesButton != null && m_lastEnemiesButton.isSelected() == true) //enemies tab
			{
				if (m_lastEnemiesListAdapter != null)
				{
					m_lastEnemiesListAdapter.notifyDataSetChanged();
				}
			}
			else if (m_lastKillsButton != null && m_lastKillsButton.isSelected() == true) //kills tab
			{
				if (m_lastKillsListAdapter != null)
				{
					m_lastKillsListAdapter.notifyDataSetChanged();
				}
			}
			
		}

	}

	/**
	 * If the dialog closes while the enemies tab is open, the attackers rows are cleared just as
	 * they are when switching tabs.
	 */
	public void OnDismiss()
	{
		if (m_lastEnemiesButton != null && m_lastEnemiesButton.isSelected() == true)
		{
			clearLastEnemiesResources();
		}
	}
	
	/**
	 * Calls Dismiss on the ViewHolder of each row currently attached to the ListView; this is
	 * called only while the enemies tab is selected.
	 */
	private void clearLastEnemiesResources()
	{
		if (m_listView != null)
		{
			int count = m_listView.getChildCount();
			for (int i = 0; i < count; i++)
			{
				// Every attached child is expected to carry a LastAttackersListAdapter.ViewHolder
				// tag, which holds only while the attackers adapter is attached.
				LastAttackersListAdapter.ViewHolder viewHolder = (LastAttackersListAdapter.ViewHolder)m_listView.getChildAt(i).getTag();
				viewHolder.Dismiss();
			}
		}				
	}

}
