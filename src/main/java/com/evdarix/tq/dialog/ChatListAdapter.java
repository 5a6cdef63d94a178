/*
 * Feeds a list view with chat rows built entirely in code, each showing an avatar, a sender line,
 * the message text, a distance and an elapsed time. The message list comes from outside through
 * SetChatMessagesList and is read in place; AddChatMessage prepends to that same list, marks row 0
 * for a one-shot fade-in and refreshes. getView builds a row's widget tree only when no recycled
 * view is offered and keeps the widgets in a ViewHolder. When a recycled row already shows the
 * same message id, only its time and distance are refreshed. Four composed avatar bitmaps are
 * created lazily, one per male-or-other and DAY-or-other combination, and are released by Recycle.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.ChatMessageWithTime;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.utils.Formatter;

import java.util.LinkedList;

public class ChatListAdapter extends BaseAdapter {

	private Context m_context;
	private LinkedList<ChatMessageWithTime> m_chatMessages;
	/**
	 * Name color with two states: pressed gives #323232, anything else gives #fe931e. The empty
	 * state set must stay last, because ColorStateList takes the first set that matches and an
	 * empty set matches every state.
	 */
	private ColorStateList m_textColor;
	private int m_secondTextColor;
	private int m_thirdTextColor;
	/**
	 * Scratch builder shared by getView and updateTextTime; each use clears it before appending.
	 */
	private StringBuilder m_stringBuilder;
	private String m_agoStr;
	private Bitmap m_iconMaleDayBitmap;
	private Bitmap m_iconMaleNightBitmap;
	private Bitmap m_iconFemaleDayBitmap;
	private Bitmap m_iconFemaleNightBitmap;
	/**
	 * Index of the row to fade in on its next bind; -1 means no row is pending.
	 */
	private int m_animateViewPosition;
	private Animation m_animation;
	private boolean m_isPrivateListAdapter;
	private String m_meStr;
	private String m_toStr;

	/**
	 * m_id stores the message id the row was last fully bound to, so getView can skip a full
	 * rebind when the row is reused for the same message.
	 */
	public static class ViewHolder {
		long m_id;
		TQTextView m_name;
		TQTextView m_time;
		TQTextView m_distance;
		ImageView m_image;
		TQTextView m_message;
	}

	/**
	 * Loads the "ago", "me" and "to" strings once. Sets up a fade-in that starts after 200 ms and
	 * runs for 1800 ms.
	 */
	public ChatListAdapter(Context context) {
		m_context = context;
		m_textColor = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_pressed },
						new int[] {} }, new int[] {
						Color.parseColor("#323232"),
						Color.parseColor("#fe931e") });
		m_secondTextColor = Color.parseColor("#f5e0aa");
		m_thirdTextColor = Color.parseColor("#776D53");
		m_stringBuilder = new StringBuilder();
		m_agoStr = m_context.getResources().getString(R.string.ago);
		m_isPrivateListAdapter = false;
		Resources resources = context.getResources();
		m_meStr = resources.getString(R.string.me);
		m_toStr = resources.getString(R.string.to);

		m_animateViewPosition = -1;
		m_animation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		m_animation.setDuration(1800);
		m_animation.setStartOffset(200);
	}
	
	/**
	 * In private mode the "to" part of the sender line is left out, and every row for the player's
	 * own messages is disabled.
	 */
	public void SetIsPrivate(boolean isPrivate) {
		m_isPrivateListAdapter = isPrivate;
	}

	@Override
	public int getCount() {
		// With no list set the adapter reports zero rows.
		return (m_chatMessages != null) ? m_chatMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (m_chatMessages != null) ? m_chatMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so the ids of all rows shift by one whenever
		// AddChatMessage prepends a message.
		return position;
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes show up in the rows on
	 * the next refresh.
	 */
	public void SetChatMessagesList(LinkedList<ChatMessageWithTime> chatMessages) {
		m_chatMessages = chatMessages;
	}

	/**
	 * Ignored until a list has been set. The newest message goes to index 0, which is why index 0
	 * is the row marked for the fade-in.
	 */
	public void AddChatMessage(ChatMessageWithTime chatMessage) {
		if (m_chatMessages != null) {
			m_chatMessages.addFirst(chatMessage);
			AnimateFirstItem();
			notifyDataSetChanged();
		}
	}

	/**
	 * A row for the player's own message is disabled in private mode or when it has no recipient
	 * (id -1). Every other row falls back to BaseAdapter, which enables it.
	 */
	@Override
	public boolean isEnabled(int position) {
		ChatMessageWithTime element = (ChatMessageWithTime)getItem(position);
		if ((element != null) && (element.GetChatMessage().getUserId() == Player.GetInstance().GetId())) {
			if ((m_isPrivateListAdapter) || (element.GetRecipientId() == -1)) {
				return false;
			}
			else {
				return super.isEnabled(position);
			}
		}
		return super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (m_chatMessages != null) {
			ChatMessageWithTime chatMessageWrapper = m_chatMessages
					.get(position);
			ChatMessage chatMessage = chatMessageWrapper.GetChatMessage();
			ViewHolder viewHolder;
			// Builds the row: a vertical root holding a horizontal avatar-and-name line, the
			// message text, and a relative layout with the distance on the left and the time on
			// the right.
			if (convertView == null) {
				LinearLayout root = new LinearLayout(m_context);
				root.setPadding(2, 2, 2, 2);
				root.setOrientation(LinearLayout.VERTICAL);
				root.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				LinearLayout firstLinearLayout = new LinearLayout(m_context);
				firstLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
				firstLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				firstLinearLayout
						.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.WRAP_CONTENT));

				viewHolder = new ViewHolder();
				viewHolder.m_image = new ImageView(m_context);
				viewHolder.m_name = new TQTextView(m_context);
				viewHolder.m_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				viewHolder.m_name.setSingleLine(true);
				viewHolder.m_name.setMaxLines(1);
				viewHolder.m_name.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.m_name.setTypeface(Fonts.BOLD_CONDENSED);
				viewHolder.m_name.setTextColor(m_textColor);

				// The avatar is a 45 dp square; with a density factor of 2.0 this is 90 px. The
				// same value is added to the left margins below, so the message and distance start
				// where the name starts.
				int imageRadius = (int) (45.0 * ResourceManager.GetInstance()
						.GetDensityScaleFactor());
				LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
						imageRadius, imageRadius, 0);
				firstLinearLayout.addView(viewHolder.m_image,
						imageLayoutParams);

				// A weight of 1 gives the name all width the avatar leaves free, so long names are
				// cut with an ellipsis at the end.
				LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				int leftMargin = m_context.getResources()
						.getDimensionPixelOffset(
								R.dimen.achv_dialog_values_margin);
				nameLayoutParams.leftMargin = leftMargin;
				firstLinearLayout.addView(viewHolder.m_name, nameLayoutParams);

				root.addView(firstLinearLayout);

				viewHolder.m_message = new TQTextView(m_context);
				viewHolder.m_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						13);
				viewHolder.m_message.setTypeface(Fonts.BOLD_CONDENSED);
				viewHolder.m_message.setTextColor(m_secondTextColor);
				LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				messageLayoutParams.leftMargin = leftMargin + imageRadius;
				// A negative top margin pulls the message 10 px up toward the name line.
				messageLayoutParams.topMargin = -10;
				root.addView(viewHolder.m_message, messageLayoutParams);

				RelativeLayout bottomLayout = new RelativeLayout(m_context);
				bottomLayout
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams distanceLayoutParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				viewHolder.m_distance = new TQTextView(m_context);
				viewHolder.m_distance.setTextColor(m_thirdTextColor);
				viewHolder.m_distance.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 11);
				distanceLayoutParams.leftMargin = leftMargin + imageRadius;
				distanceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				bottomLayout.addView(viewHolder.m_distance,
						distanceLayoutParams);

				viewHolder.m_time = new TQTextView(m_context);
				viewHolder.m_time.setTextColor(m_thirdTextColor);
				viewHolder.m_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				timeLayoutParams.rightMargin = 8;
				bottomLayout.addView(viewHolder.m_time, timeLayoutParams);

				root.addView(bottomLayout);

				root.setTag(viewHolder);
				convertView = root;
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				// The same message is already shown, and only elapsed time and distance change
				// over time. Own messages keep their empty distance.
				if (chatMessage.getMessageId() == viewHolder.m_id) {
					updateTextTime(chatMessageWrapper.GetTime(),
							viewHolder.m_time);
					if (chatMessage.getUserId() != Player.GetInstance()
							.GetId()) {
						updateTextDistance(chatMessage.getLatitude(),
								chatMessage.getLongitude(),
								viewHolder.m_distance);
					}
					return convertView;
				}
			}
			// Full bind: record the new id so a later reuse for this message can take the short
			// path above.
			viewHolder.m_id = chatMessage.getMessageId();
			viewHolder.m_message.setText(chatMessage.getMessage());
			updateTextTime(chatMessageWrapper.GetTime(), viewHolder.m_time);

			Player user = Player.GetInstance();
			if (chatMessage.getUserId() == user.GetId()) {
				viewHolder.m_distance.setText("");
				// Own message with a recipient: the line reads "me", and outside private mode it
				// adds "to" and the user name taken from the message.
				if (chatMessageWrapper.GetRecipientId() != -1) {
					m_stringBuilder.delete(0, m_stringBuilder.length());
					m_stringBuilder.append(m_meStr);
					if (!m_isPrivateListAdapter) {
						m_stringBuilder.append(m_toStr).append(
								chatMessage.getUserName());
					}
					viewHolder.m_name.setText(m_stringBuilder);
				} else {
					viewHolder.m_name.setText(m_meStr);
				}
			} else {
				viewHolder.m_name.setText(chatMessage.getUserName());
				updateTextDistance(chatMessage.getLatitude(),
						chatMessage.getLongitude(), viewHolder.m_distance);
			}

			// On first need, each avatar combination is loaded and composed onto the border image,
			// then cached. If loading fails, this row shows x_image and nothing is cached, so the
			// next row tries loading again.
			if (chatMessage.getGender().getGender() == Gender.GenderEnum.MALE) {
				if (chatMessage.getRaceType().getRaceType() == RaceType.RaceTypeEnum.DAY) {
					if (m_iconMaleDayBitmap == null) {

						String iconString = Consts.GetElfIconString(chatMessage
								.getGender().getGender(), chatMessage
								.getRaceType().getRaceType());

						Bitmap iconBitmap = ResourceManager.GetInstance()
								.LoadImage(iconString);
						if (iconBitmap != null) {
							m_iconMaleDayBitmap = getComposedIconBitmap(iconBitmap);
							iconBitmap.recycle();
							if (viewHolder.m_image != null) {
								viewHolder.m_image
										.setImageBitmap(m_iconMaleDayBitmap);
							}
						} else if (viewHolder.m_image != null) {
							Bitmap xImage = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
							viewHolder.m_image.setImageBitmap(xImage);
						}
					} else if (viewHolder.m_image != null) {
						viewHolder.m_image.setImageBitmap(m_iconMaleDayBitmap);
					}
				} else {
					if (m_iconMaleNightBitmap == null) {
						String iconString = Consts.GetElfIconString(chatMessage
								.getGender().getGender(), chatMessage
								.getRaceType().getRaceType());

						Bitmap iconBitmap = ResourceManager.GetInstance()
								.LoadImage(iconString);
						if (iconBitmap != null) {
							m_iconMaleNightBitmap = getComposedIconBitmap(iconBitmap);
							iconBitmap.recycle();
							if (viewHolder.m_image != null) {
								viewHolder.m_image
										.setImageBitmap(m_iconMaleNightBitmap);
							}
						} else if (viewHolder.m_image != null) {
							Bitmap xImage = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
							viewHolder.m_image.setImageBitmap(xImage);
						}
					} else if (viewHolder.m_image != null) {
						viewHolder.m_image.setImageBitmap(m_iconMaleNightBitmap);
					}
				}
			} else {
				if (chatMessage.getRaceType().getRaceType() == RaceType.RaceTypeEnum.DAY) {
					if (m_iconFemaleDayBitmap == null) {
						String iconString = Consts.GetElfIconString(chatMessage
								.getGender().getGender(), chatMessage
								.getRaceType().getRaceType());

						Bitmap iconBitmap = ResourceManager.GetInstance()
								.LoadImage(iconString);
						if (iconBitmap != null) {
							m_iconFemaleDayBitmap = getComposedIconBitmap(iconBitmap);
							iconBitmap.recycle();
							if (viewHolder.m_image != null) {
								viewHolder.m_image
										.setImageBitmap(m_iconFemaleDayBitmap);
							}
						} else if (viewHolder.m_image != null) {
							Bitmap xImage = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
							viewHolder.m_image.setImageBitmap(xImage);
						}
					} else if (viewHolder.m_image != null) {
						viewHolder.m_image
								.setImageBitmap(m_iconFemaleDayBitmap);
					}
				} else {
					if (m_iconFemaleNightBitmap == null) {
						String iconString = Consts.GetElfIconString(chatMessage
								.getGender().getGender(), chatMessage
								.getRaceType().getRaceType());

						Bitmap iconBitmap = ResourceManager.GetInstance()
								.LoadImage(iconString);
						if (iconBitmap != null) {
							m_iconFemaleNightBitmap = getComposedIconBitmap(iconBitmap);
							iconBitmap.recycle();
							if (viewHolder.m_image != null) {
								viewHolder.m_image
										.setImageBitmap(m_iconFemaleNightBitmap);
							}
						} else if (viewHolder.m_image != null) {
							Bitmap xImage = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
							viewHolder.m_image.setImageBitmap(xImage);
						}
					} else if (viewHolder.m_image != null) {
						viewHolder.m_image
								.setImageBitmap(m_iconFemaleNightBitmap);
					}
				}
			}
		}
		// The fade-in is one-shot: the mark is reset to -1 once started, so later binds of row 0
		// do not fade again.
		if (m_animateViewPosition == position) {
			convertView.startAnimation(m_animation);
			m_animateViewPosition = -1;
		}
		return convertView;
	}

	/**
	 * Marks row 0 for a fade-in on its next bind. AddChatMessage calls this before
	 * notifyDataSetChanged, so the refresh that follows triggers the fade.
	 */
	public void AnimateFirstItem() {
		m_animateViewPosition = 0;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Elapsed seconds are (now − time) / 1000; a message sent 125000 ms ago gives 125. The
	 * formatted value is followed by the "ago" string. An empty formatter result clears the field
	 * rather than showing "ago" alone.
	 */
	private void updateTextTime(long time, TQTextView textTime) {
		long currentTime = System.currentTimeMillis();
		long elapsedTimeInSeconds = (currentTime - time) / 1000;
		String elapsedTimeStr = Formatter
				.ConvertElapsedTimeWithDaysToStringForChat(elapsedTimeInSeconds);
		if (!elapsedTimeStr.equals("")) {
			m_stringBuilder.delete(0, m_stringBuilder.length());
			m_stringBuilder.append(elapsedTimeStr).append(m_agoStr);
			textTime.setText(m_stringBuilder);
		} else {
			textTime.setText("");
		}
	}

	/**
	 * Distance runs from the player's current geo point to the message's coordinates as an int,
	 * then is formatted for display.
	 */
	private void updateTextDistance(double latitude, double longitude,
			TQTextView textDistance) {
		int distance = Player.GetInstance().GetGeoPoint()
				.distanceTo(latitude, longitude);
		textDistance.setText(Formatter.ConvertDistanceToStringForChat(distance));
	}

	/**
	 * Copies the border image into a mutable ARGB_4444 bitmap, which a Canvas needs in order to
	 * draw. The avatar is then drawn on top, stretched to the full border size, and both source
	 * bitmaps are recycled.
	 */
	private Bitmap getComposedIconBitmap(Bitmap iconBitmap) {
		Bitmap iconBitmapBorder = ResourceManager.GetInstance().LoadImage(
				R.drawable.ava_icon_place);
		Bitmap composedBitmap = iconBitmapBorder.copy(
				Bitmap.Config.ARGB_4444, true);
		iconBitmapBorder.recycle();
		Rect rect = new Rect(0, 0, composedBitmap.getWidth(), composedBitmap.getHeight());
		Canvas canvas = new Canvas(composedBitmap);
		canvas.drawBitmap(iconBitmap, null, rect, null);
		iconBitmap.recycle();
		return composedBitmap;
	}
	
	/**
	 * Nulling each field after recycling makes the next getView compose a fresh bitmap instead of
	 * using a released one.
	 */
	public void Recycle() {
		if (m_iconMaleDayBitmap != null) {
			m_iconMaleDayBitmap.recycle();
			m_iconMaleDayBitmap = null;
		}
		
		if (m_iconMaleNightBitmap != null) {
			m_iconMaleNightBitmap.recycle();
			m_iconMaleNightBitmap = null;
		}
		
		if (m_iconFemaleDayBitmap != null) {
			m_iconFemaleDayBitmap.recycle();
			m_iconFemaleDayBitmap = null;
		}
		
		if (m_iconFemaleNightBitmap != null) {
			m_iconFemaleNightBitmap.recycle();
			m_iconFemaleNightBitmap = null;
		}
	}
}
