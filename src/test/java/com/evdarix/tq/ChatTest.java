/*
 * Another account connects. The player opens chat through GameFrameView's private chat button,
 * taps send with an empty box, then sends "Hello all". The other elf's first CHAT_MESSAGE has to
 * be that text. A message the other elf sends with Paris coordinates shows in the global tab next
 * to the player's, but not in the 50 km tab.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.SendChatRequest;

/** Chat: a message to everyone reaches the other elves and the global and 50 km tabs; an empty one is not sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private GameRun run;

	@Test
	public void messageToEveryoneAppearsInTheGlobalAndNearbyTabs() throws Exception {
		run = GameRun.Prepare().Account("Galadwen", "secret").Returning("Faelwen", "secret").Launch();
		GameRun.Device elf = run.Connect("Galadwen", "secret");
		// The player's name in the top panel marks the game screen as ready for the chat button.
		run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Faelwen]"));
		Field button = GameFrameView.class.getDeclaredField("m_chatDialogButton");
		button.setAccessible(true);
		run.Tap((View) button.get(run.Find(GameFrameView.class)));
		run.Until("the chat", () -> run.Find(ChatDialogView.class) != null);
		ChatDialogView chat = run.Find(ChatDialogView.class);
		// This tap has an empty box; the assertion below shows nothing reached the other elf.
		run.Tap(R.id.sendButton);
		((EditText) chat.findViewById(R.id.messageEditText)).setText("Hello all");
		run.Tap(R.id.sendButton);
		// A cleared box together with the text on screen shows the send went through.
		run.Until("the message sent", () -> ((EditText) chat.findViewById(R.id.messageEditText)).length() == 0 && run.Screen().contains("[Hello all]"));
		// The empty message never reached the other elf: this is the first it gets.
		assertEquals("Hello all", ChatMessage.parseFrom(elf.Read(ProtocolMessagesIdsEnum.CHAT_MESSAGE)).getMessage());
		elf.Send(ProtocolMessagesIdsEnum.SEND_CHAT_REQUEST, SendChatRequest.newBuilder().setSessionId(elf.sessionId).setUserId(elf.userId)
				.setMessage("Greetings from Paris").setLatitude(48.8566).setLongitude(2.3522).build());
		run.Until("both messages in the global tab", () -> run.Screen().contains("[Greetings from Paris]") && run.Screen().contains("[Hello all]"));
		run.Tap(R.id.chat50kmButton);
		run.Until("the 50 km tab without the message from Paris", () -> run.Screen().contains("[Hello all]") && !run.Screen().contains("[Greetings from Paris]"));
	}
}
