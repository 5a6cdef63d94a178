/*
 * Pairs a chat message with a millisecond timestamp and the id of its recipient.
 */
package com.evdarix.tq;

import com.evdarix.tq.protocol.ChatMessage;

public class ChatMessageWithTime
{
	private ChatMessage	m_chatMessage;
	private long		m_time;
	/**
	 * -1 when built without a recipient.
	 */
	private int			m_recipientId;
	
	public ChatMessageWithTime(ChatMessage chatMessage, long time)
	{
		m_chatMessage = chatMessage;
		m_time = time;
		m_recipientId = -1;
	}
	
	public ChatMessageWithTime(ChatMessage chatMessage, long time, int recipientId)
	{
		m_chatMessage = chatMessage;
		m_time = time;
		m_recipientId = recipientId;
	}
	
	public long GetTime()
	{
		return m_time;
	}
	
	public ChatMessage GetChatMessage()
	{
		return m_chatMessage;
	}
	
	public int GetRecipientId()
	{
		return m_recipientId;
	}
}
