/*
 * Builds the rows of a "last kills" list, each reading victim name, a fixed "killed by" label,
 * then killer name, with an elapsed-time label pinned to the right. Row views are created in code
 * once and then reused through a ViewHolder stored as the row's tag. Each bind writes the full
 * names, stamps the row position into both name views' ids, refreshes the time label and then
 * shortens the names to fit the parent's width. Tapping a name reads the kill back by that id,
 * sends a request through ConnectionManager and, if the send succeeds, closes this dialog and
 * opens an info dialog through GameFrameView. The adapter reads the caller's list object directly,
 * not a copy.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.LastKills;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.WorldCreatureObject;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;

import java.util.LinkedList;

public class LastKillsListAdapter
	extends BaseAdapter
{
	private Context			  			m_context;
	private GameFrameView				m_gameFrameView;
	private LinkedList<LastKills.Kill>	m_killsList;
	private int							m_textColor, m_timeTextColor;
	private StringBuilder				m_stringBuilder;
	private String						m_killedByStr, m_agoStr;
	/**
	 * Name text colour switches on the pressed state, so a tapped name gives visual feedback.
	 */
	private ColorStateList				m_nameColor;
	/**
	 * Pixel gap before the time label; updateTexts also subtracts it from the width budget for the
	 * names.
	 */
	private int							m_margin;

	public LastKillsListAdapter(Context context, GameFrameView gameFrameView, LinkedList<LastKills.Kill> killsList)
	{
		m_context = context;
		m_gameFrameView = gameFrameView;
		m_killsList = killsList;
		m_stringBuilder = new StringBuilder();
		m_nameColor = new ColorStateList(
			new int[][]
			{
					new int[] { android.R.attr.state_pressed },
					new int[] { }
			},
			new int[]
			{
					Color.parseColor("#323232"), //pressed
					Color.parseColor("#fe931e") //not pressed
			}
		);
		m_textColor = Color.parseColor("#f5e0aa");
		Resources resources = m_context.getResources();
		m_killedByStr = resources.getString(R.string.killed_by);
		m_agoStr = resources.getString(R.string.ago);
		m_timeTextColor = Color.parseColor("#776D53");
		m_margin = m_context.getResources().getDimensionPixelOffset(R.dimen.achv_dialog_values_margin);
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Rows themselves never take list clicks; only the two name views react, through their own
		// listeners.
		return false;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the list shows no rows instead of failing.
		return m_killsList != null ? m_killsList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return m_killsList != null ? m_killsList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (m_killsList != null)
		{
			LastKills.Kill kill = m_killsList.get(position);
			ViewHolder view;

			if (convertView == null)
			{
				view = new ViewHolder();

				LinearLayout layout = new LinearLayout(m_context);
				// Ten density-independent units of vertical padding, e.g. a scale factor of 1.5
				// gives 15 px top and bottom.
				int padding = (int)(10 * ResourceManager.GetInstance().GetDensityScaleFactor());
				layout.setPadding(0, padding, 0, padding);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
																	AbsListView.LayoutParams.WRAP_CONTENT));

				LinearLayout textLayout = new LinearLayout(m_context);
				textLayout.setOrientation(LinearLayout.HORIZONTAL);
				textLayout.setGravity(Gravity.CENTER_VERTICAL);

				view.m_attackerName = new TQTextView(m_context);
				view.m_attackerName.setSingleLine();
				view.m_attackerName.setTextColor(m_nameColor);
				view.m_attackerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				view.m_attackerName.setTypeface(Fonts.BOLD_CONDENSED, Typeface.BOLD);
				view.m_attackerName.setOnClickListener(m_attackerOnClickListener);

				view.m_attackeeName = new TQTextView(m_context);
				view.m_attackeeName.setSingleLine();
				view.m_attackeeName.setTextColor(m_nameColor);
				view.m_attackeeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				view.m_attackeeName.setTypeface(Fonts.BOLD_CONDENSED, Typeface.BOLD);
				view.m_attackeeName.setOnClickListener(m_attackeeOnClickListener);

				view.m_text = new TQTextView(m_context);
				view.m_text.setTextColor(m_textColor);
				view.m_text.setText(m_killedByStr);
				view.m_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

				view.m_time = new TQTextView(m_context);
				view.m_time.setTextColor(m_timeTextColor);
				view.m_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

				// Weight 0 keeps the time label at its natural width, while the text block added
				// with weight 1 takes the rest of the row and pushes the time to the right.
				LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				params.leftMargin = m_margin;
				params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

				// This add order produces the sentence "victim, killed by, killer" on screen.
				textLayout.addView(view.m_attackeeName);
				textLayout.addView(view.m_text);
				textLayout.addView(view.m_attackerName);

				layout.addView(textLayout,
							   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				layout.addView(view.m_time, params);

				convertView = layout;
				convertView.setTag(view);
			}
			else
			{
				view = (ViewHolder)convertView.getTag();
			}

			// The full name goes in first so that updateTexts can measure its wanted width before
			// replacing it with a shortened copy.
			view.m_attackerName.setText(kill.GetAttackerName());
			// The position is stored as the view id because recycled rows move between positions;
			// the click listeners call getItem(view.getId()) to find the kill.
			view.m_attackerName.setId(position);

			view.m_attackeeName.setText(kill.GetAttackeeName());
			view.m_attackeeName.setId(position);

			// The time label must hold its text before updateTexts runs, because its measured
			// width is taken out of the space left for names.
			updateTextTime(kill.GetUpdateTime(), view.m_time);
			updateTexts(parent, view, kill);
		}

		return convertView;
	}

	private void updateTexts(View parent, ViewHolder view, LastKills.Kill kill)
	{
		view.m_attackerName.measure(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		view.m_attackeeName.measure(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		view.m_text.measure(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		view.m_time.measure(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

		// Space left for both names is the parent's inner width minus the time label, the "killed
		// by" label and the margin.
		int maxWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() -
			view.m_time.getMeasuredWidth() - view.m_text.getMeasuredWidth() - m_margin;
		int wantedWidthAttacker = view.m_attackerName.getMeasuredWidth();
		int wantedWidthAttackee = view.m_attackeeName.getMeasuredWidth();

		int widthAttacker, widthAttackee;

		// When both names fit, each keeps its width. Otherwise a name that fits in half the space
		// keeps its width and the other gets the remainder. If neither fits, each gets half.
		// Example: maxWidth 200, attacker 60, attackee 180: extra = 100 - 60 = 40, so the attacker
		// gets 60 and the attackee gets 140.
		if (wantedWidthAttacker + wantedWidthAttackee > maxWidth)
		{
			int extra = maxWidth / 2 - wantedWidthAttacker;

			// The test is strictly greater than zero, so a name exactly half the space wide falls
			// through to the next check.
			if (extra > 0)
			{
				widthAttacker = wantedWidthAttacker;
				widthAttackee = maxWidth / 2 + extra;
			}
			else
			{
				extra = maxWidth / 2 - wantedWidthAttackee;

				if (extra > 0)
				{
					widthAttackee = wantedWidthAttackee;
					widthAttacker = maxWidth / 2 + extra;
				}
				else
				{
					widthAttacker = maxWidth / 2;
					widthAttackee = maxWidth / 2;
				}
			}
		}
		else
		{
			widthAttacker = wantedWidthAttacker;
			widthAttackee = wantedWidthAttackee;
		}

		// Cuts the text to the given pixel width for this view's paint and puts an ellipsis at the
		// end only when it does not fit.
		String text = TextUtils.ellipsize(kill.GetAttackerName(), view.m_attackerName.getPaint(), widthAttacker, TextUtils.TruncateAt.END).toString();
		view.m_attackerName.setText(text);

		text = TextUtils.ellipsize(kill.GetAttackeeName(), view.m_attackeeName.getPaint(), widthAttackee, TextUtils.TruncateAt.END).toString();
		view.m_attackeeName.setText(text);
	}

	private View.OnClickListener m_attackerOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// getItem returns null when the list is null; the check below then ignores the tap.
			LastKills.Kill kill = (LastKills.Kill)getItem(view.getId());

			if (kill != null)
			{
				ConnectionManager connectionManager = ConnectionManager.GetInstance();
				long id = kill.GetAttackerId();

				if (kill.IsAttackerCreature())
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();

					// While a tutorial runs, the tap goes through only if the tutorial accepts the
					// event.
					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT))
					{
						if (connectionManager.SendGetWorldCreatureInfoRequest(id))
						{
							m_gameFrameView.CloseLastEnemiesAndKillsDialog();

							// A creature the game view already holds opens the full info dialog.
							// Otherwise a fallback dialog is built from the name and image stored
							// in the kill record.
							WorldCreatureObject worldCreatureObject = GameActivity.m_gameView.GetWorldCreatureObject(id);

							if (worldCreatureObject != null)
							{
								m_gameFrameView.OpenCreatureInfoDialog(worldCreatureObject, "Last kills");
							}
							else
							{
								m_gameFrameView.OpenCreatureLastKill(id, kill.GetAttackerName(), kill.GetImageId(), null, "Last kills");
							}
						}
						else
						{
							// A failed send keeps this dialog open and shows dialog 6 instead.
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
				else
				{
					// The local player's own entry opens the player dialog without sending any
					// request.
					if (id == Player.GetInstance().GetId())
					{
						m_gameFrameView.CloseLastEnemiesAndKillsDialog();
						m_gameFrameView.OpenPlayerInfoDialog("Last kills");
					}
					else
					{
						// The user id is narrowed from long to int to fit the request field.
						GetUserExInfoRequest getUserExInfoRequest = GetUserExInfoRequest.newBuilder().
							setSessionId(connectionManager.GetSessionId()).setUserId((int)id).build();

						if (connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, getUserExInfoRequest))
						{
							m_gameFrameView.CloseLastEnemiesAndKillsDialog();

							UserObject userObject = GameActivity.m_gameView.GetUserObject(id);

							if (userObject != null)
							{
								m_gameFrameView.OpenUserInfoDialog(userObject, "Last kills");
							}
							else
							{
								m_gameFrameView.OpenUserInfoDialogLastKill(id, kill.GetAttackerName(),
																		   kill.GetAttackerGender(), kill.GetAttackerRace(), "Last kills");
							}
						}
						else
						{
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
		}
	};

	/**
	 * Mirrors the attacker listener, but reads the victim's id, name, type, gender and race from
	 * the kill.
	 */
	private View.OnClickListener m_attackeeOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			LastKills.Kill kill = (LastKills.Kill)getItem(view.getId());

			if (kill != null)
			{
				ConnectionManager connectionManager = ConnectionManager.GetInstance();
				long id = kill.GetAttackeeId();

				if (kill.IsAttackeeCreature())
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();

					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT))
					{
						if (connectionManager.SendGetWorldCreatureInfoRequest(id))
						{
							m_gameFrameView.CloseLastEnemiesAndKillsDialog();

							WorldCreatureObject worldCreatureObject = GameActivity.m_gameView.GetWorldCreatureObject(id);

							if (worldCreatureObject != null)
							{
								m_gameFrameView.OpenCreatureInfoDialog(worldCreatureObject, "Last kills");
							}
							else
							{
								m_gameFrameView.OpenCreatureLastKill(id, kill.GetAttackeeName(), kill.GetImageId(), null, "Last kills");
							}
						}
						else
						{
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
				else
				{
					if (id == Player.GetInstance().GetId())
					{
						m_gameFrameView.CloseLastEnemiesAndKillsDialog();
						m_gameFrameView.OpenPlayerInfoDialog("Last kills");
					}
					else
					{
						GetUserExInfoRequest getUserExInfoRequest = GetUserExInfoRequest.newBuilder().
							setSessionId(connectionManager.GetSessionId()).setUserId((int)id).build();

						if (connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, getUserExInfoRequest))
						{
							m_gameFrameView.CloseLastEnemiesAndKillsDialog();

							UserObject userObject = GameActivity.m_gameView.GetUserObject(id);

							if (userObject != null)
							{
								m_gameFrameView.OpenUserInfoDialog(userObject, "Last kills");
							}
							else
							{
								m_gameFrameView.OpenUserInfoDialogLastKill(id, kill.GetAttackeeName(),
																		   kill.GetAttackeeGender(), kill.GetAttackeeRace(), "Last kills");
							}
						}
						else
						{
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
		}
	};

	private void updateTextTime(long updateTime, TQTextView textView)
	{
		// The stored time is in milliseconds on the System.currentTimeMillis clock; the difference
		// is turned into whole seconds, e.g. 90500 ms gives 90.
		String timeAgoText = Formatter.ConvertElapsedTimeWithDaysToStringForChat((System.currentTimeMillis() - updateTime) / 1000);

		// An empty result from the formatter blanks the label instead of showing the "ago" suffix
		// alone.
		if (!timeAgoText.equals(""))
		{
			// One builder is shared across binds and cleared before each use, so no new builder is
			// made per row.
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append(timeAgoText).append(m_agoStr);

			textView.setText(m_stringBuilder);
		}
		else
		{
			textView.setText("");
		}
	}

	/**
	 * Holds the four text views of a row so that a recycled row can be rebound without rebuilding
	 * it.
	 */
	public static class ViewHolder
	{
		TQTextView	m_attackerName;
		TQTextView	m_attackeeName;
		TQTextView	m_text;
		TQTextView	m_time;
	}
}
