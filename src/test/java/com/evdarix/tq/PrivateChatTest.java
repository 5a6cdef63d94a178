/*
 * A second account sends a private message to the player and reads the server's reply before the
 * player's client starts. After launch, reflection reads two private GameFrameView fields: the
 * test waits for the chat button's animation flag and then taps that button. The chat must show
 * the sender and the text. Clicking the first row and then Report must send a
 * REPORT_CHAT_MESSAGE_REQUEST naming the sender. Clicking the row again and then Message opens a
 * reply addressed to the sender. Sending it must reach the second device as a CHAT_MESSAGE marked
 * private.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.ReportChatMessageRequest;
import com.evdarix.tq.protocol.SendChatRequest;

/** Private chat: a message left before login waits in the history with the chat button animating; the player reports it and answers. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

	private GameRun run;

	@Test
	public void privateMessageFromHistoryIsReportedAndAnswered() throws Exception {
		run = GameRun.Prepare().Account("Galadwen", "secret").Returning("Faelwen", "secret");
		GameRun.Device elf = run.Connect("Galadwen", "secret");
		elf.Send(ProtocolMessagesIdsEnum.SEND_CHAT_REQUEST, SendChatRequest.newBuilder().setSessionId(elf.sessionId).setUserId(elf.userId)
				.setMessage("Meet me at the oak").setLatitude(GameRun.LATITUDE).setLongitude(GameRun.LONGITUDE).setRecipientId(run.userId).build());
		// Reading the response before Launch makes sure the server has handled the message before
		// the player logs in, so it waits in the history.
		elf.Read(ProtocolMessagesIdsEnum.SEND_CHAT_RESPONSE);
		run.Launch();
		run.Until("the game screen", () -> run.Find(GameFrameView.class) != null);
		GameFrameView frame = run.Find(GameFrameView.class);
		// The field names must match GameFrameView's private fields exactly. Renaming either one
		// makes getDeclaredField throw NoSuchFieldException.
		Field animating = GameFrameView.class.getDeclaredField("m_isAnimatingChatButton"), button = GameFrameView.class.getDeclaredField("m_chatDialogButton");
		animating.setAccessible(true);
		button.setAccessible(true);
		// getBoolean throws a checked exception, which the lambda cannot pass on, so it is
		// rethrown wrapped in an AssertionError.
		run.Until("the new-message animation", () -> { try { return animating.getBoolean(frame); } catch (Exception e) { throw new AssertionError(e); } });
		run.Tap((View) button.get(frame));
		run.Until("the private tab with the message", () -> run.Screen().contains("[Galadwen]") && run.Screen().contains("[Meet me at the oak]"));
		ListView list = run.Find(ChatDialogView.class).findViewById(R.id.messagesListView);
		// Each action below starts from a fresh click on the first row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		run.Tap(R.id.reportButton);
		run.Until("the report's answer", () -> "The player was reported.".equals(GameRun.Toast()));
		assertEquals(elf.userId, ReportChatMessageRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.REPORT_CHAT_MESSAGE_REQUEST)).getUserId());
		list.performItemClick(list.getChildAt(0), 0, 0);
		run.Tap(R.id.messageButton);
		assertTrue(run.Screen(), run.Screen().contains("[To: Galadwen]"));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.messageEditText)).setText("On my way");
		run.Tap(R.id.sendButton);
		run.Until("the answer in the dialog", () -> run.Screen().contains("[On my way]"));
		ChatMessage received = ChatMessage.parseFrom(elf.Read(ProtocolMessagesIdsEnum.CHAT_MESSAGE));
		assertEquals("On my way", received.getMessage());
		assertTrue(received.getIsPrivateMessage());
	}
}
