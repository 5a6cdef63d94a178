/*
 * Keeps one shared store of recent chat messages in three lists, each message wrapped with a
 * timestamp. Single adds put the new message at the front and drop the last entry once a list
 * holds MAX_SIZE, so those lists run newest first; AddAllPrivateMessages instead replaces the
 * private list with at most MAX_SIZE server messages in the order received. The getters hand out
 * the live lists, so callers see later changes.
 */
package com.evdarix.tq;

import com.evdarix.tq.protocol.ChatMessage;

import java.util.LinkedList;
import java.util.Vector;

/*
	This class is responsible for holding three kind of chat messages:
		Global
		50Km
		Private
	The cap for the size of these vectors is 50 entries.
*/
public class ChatMessagesData
{
	private static ChatMessagesData				m_instance;
	private		   LinkedList<ChatMessageWithTime> m_globalChatMessages;
	private		   LinkedList<ChatMessageWithTime> m_fiftyKmChatMessages;
	private		   LinkedList<ChatMessageWithTime> m_privateChatMessages;
	private		   long							   m_nextPrivateMessageId;
	private final int							   MAX_SIZE = 50;
	
	private ChatMessagesData()
	{
		// Throws if an instance exists, so only GetInstance's first call can build one.
		if (null != m_instance)
		{
			throw new IllegalStateException("Already instantiated");
        }
		m_globalChatMessages = new LinkedList<ChatMessageWithTime>();
		m_privateChatMessages = new LinkedList<ChatMessageWithTime>();
		m_fiftyKmChatMessages = new LinkedList<ChatMessageWithTime>();
		m_nextPrivateMessageId = 0;
	}
	
	public static ChatMessagesData GetInstance()
	{
		if (null == m_instance)
		{
			m_instance = new ChatMessagesData();
        }
		return m_instance;
	}
	
	public void ClearAllMessages()
	{
		m_globalChatMessages.clear();
		m_privateChatMessages.clear();
		m_fiftyKmChatMessages.clear();
		m_nextPrivateMessageId = 0;
	}
	
	/**
	 * A null vector leaves the list untouched; an empty one clears it. Each time is back-dated by
	 * the message's age, so a message 30 seconds old gets now - 30000 ms. Returns the id of the
	 * first message not sent by the current player, or -1 when there is none.
	 */
	public long AddAllPrivateMessages(Vector<ChatMessage> chatMessages)
	{
		long firstReceievedMessageId = -1;
		if(null != chatMessages)
		{
			m_privateChatMessages.clear();
			int numMessages = chatMessages.size();
			if(0 < numMessages)
			{
				if(numMessages > MAX_SIZE)
				{
					numMessages = MAX_SIZE;
				}
				long now = System.currentTimeMillis();
				long playerId = Player.GetInstance().GetId();
				for(int i = 0; i < numMessages; i++)
				{
					ChatMessage msg = chatMessages.get(i);
					long msgTime = now;
					if(msg.hasSecondsFromMessage())
					{
						msgTime -= msg.getSecondsFromMessage() * 1000L;
					}
					int recipientId = -1;
					if(msg.hasRecipientId())
					{
						recipientId = msg.getRecipientId();
					}
					if((-1 == firstReceievedMessageId) && (playerId != msg.getUserId()))
					{
						firstReceievedMessageId = msg.getMessageId();
					}
					ChatMessageWithTime msgWithTime = new ChatMessageWithTime(msg, msgTime, recipientId);
					m_privateChatMessages.addLast(msgWithTime);
				}
			}
		}
	
		return firstReceievedMessageId;
	}
	
	/**
	 * Pre-decrements, so after a reset the ids run -1, -2, -3 and so on until ClearAllMessages
	 * sets the counter back to 0.
	 */
	public long GetNextPrivateMessageId()
	{
		m_nextPrivateMessageId--;
		return m_nextPrivateMessageId;
	}
	
	public ChatMessageWithTime AddPrivateChatMessage(ChatMessage chatMessage)
	{
		// Evicts the oldest entry first so the list stays at MAX_SIZE or fewer.
		if(m_privateChatMessages.size() == MAX_SIZE)
		{
			m_privateChatMessages.removeLast();
		}
		ChatMessageWithTime chateMessage = new ChatMessageWithTime(chatMessage, System.currentTimeMillis());
		m_privateChatMessages.addFirst(chateMessage);
		return chateMessage;
	}
	
	public void AddPrivateChatMessage(ChatMessageWithTime chatMessage)
	{
		if(m_privateChatMessages.size() == MAX_SIZE)
		{
			m_privateChatMessages.removeLast();
		}
		m_privateChatMessages.addFirst(chatMessage);
	}
	
	public void AddPrivateChatMessage(ChatMessage chatMessage, int id)
	{
		if(m_privateChatMessages.size() == MAX_SIZE)
		{
			m_privateChatMessages.removeLast();
		}
		m_privateChatMessages.addFirst(new ChatMessageWithTime(chatMessage, System.currentTimeMillis(), id));
	}
	
	/**
	 * Every message enters the global list; a 50 km message is also added to its own list as a
	 * separate wrapper with its own timestamp.
	 */
	public void AddGlobalChatMessage(ChatMessage chatMessage, boolean fiftyKmOnly)
	{
		if(m_globalChatMessages.size() == MAX_SIZE)
		{
			m_globalChatMessages.removeLast();
		}
		m_globalChatMessages.addFirst(new ChatMessageWithTime(chatMessage, System.currentTimeMillis()));
		
		if(fiftyKmOnly)
		{
			if(m_fiftyKmChatMessages.size() == MAX_SIZE)
			{
				m_fiftyKmChatMessages.removeLast();
			}
			m_fiftyKmChatMessages.addFirst(new ChatMessageWithTime(chatMessage, System.currentTimeMillis()));
		}
	}
	
	public LinkedList<ChatMessageWithTime> GetGlobalChatMessages()
	{
		return m_globalChatMessages;
	}
	
	public LinkedList<ChatMessageWithTime> GetFiftyKmChatMessages()
	{
		return m_fiftyKmChatMessages;
	}
	
	public LinkedList<ChatMessageWithTime> GetPrivateChatMessage()
	{
		return m_privateChatMessages;
	}
	
	/**
	 * Builds a new list, in stored order, of messages sent by or addressed to the given user; null
	 * wrappers or messages are skipped.
	 */
	public LinkedList<ChatMessageWithTime> GetPrivateChatMessages(int id)
	{
		LinkedList<ChatMessageWithTime> vec = new LinkedList<ChatMessageWithTime>();
		
		for(int i = 0; i < m_privateChatMessages.size(); i++)
		{
			ChatMessageWithTime chatMessage = m_privateChatMessages.get(i);
			if(null != chatMessage)
			{
				ChatMessage msg = chatMessage.GetChatMessage();
				if(null != msg)
				{
					if((msg.getUserId() == id) || (chatMessage.GetRecipientId() == id))
					{
						vec.add(chatMessage);
					}
				}
			}
		}
		
		return vec;
	}
}
