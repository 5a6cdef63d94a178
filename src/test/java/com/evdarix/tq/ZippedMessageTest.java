/*
 * Logs a returning player in, encodes a chat message to protobuf bytes, compresses them with
 * java.util.zip.Deflater and has the test server push them wrapped in a ZippedMessage. The wrapper
 * names CHAT_MESSAGE as the inner type and carries the uncompressed length. The test passes once
 * the first entry of the 50 km chat list holds the inner message's text, so the client has to
 * inflate the payload and handle it as a chat message.
 */
package com.evdarix.tq;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.ZippedMessage;

import net.jarlehansen.protobuf.javame.ByteString;

/** A zipped message from the server is unpacked and handled as the message it wraps. */
@RunWith(RobolectricTestRunner.class)
public class ZippedMessageTest {

	private GameRun run;

	@Test
	public void zippedChatMessageReachesTheChat() throws Exception {
		run = GameRun.Prepare().Returning("Elwing", "secret").Launch();
		run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Elwing]"));
		byte[] chat = ChatMessage.newBuilder().setMessageId(1).setUserId(99).setUserName("Earendil").setRaceType(RaceType.newBuilder().setRaceType(RaceType.RaceTypeEnum.DAY).build())
				.setGender(Gender.newBuilder().setGender(Gender.GenderEnum.MALE).build()).setLevel(3).setMessage("Zipped greetings")
				.setLatitude(GameRun.LATITUDE).setLongitude(GameRun.LONGITUDE).setIsPrivateMessage(false).build().toByteArray();
		Deflater deflater = new Deflater();
		deflater.setInput(chat);
		deflater.finish();
		// The buffer gets 64 bytes more than the input because Deflater's output for a short input
		// can be longer than the input, and deflate is called once; copyOf then trims the array to
		// the byte count deflate returned.
		byte[] zipped = new byte[chat.length + 64];
		zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
		// setOriginalSize carries chat.length, the inflated size, alongside the compressed bytes.
		run.server.Push("Elwing", ProtocolMessagesIdsEnum.ZIPPED_MESSAGE, ZippedMessage.newBuilder().setMessageType(ProtocolMessagesIdsEnum.CHAT_MESSAGE)
				.setOriginalSize(chat.length).setMessage(ByteString.copyFrom(zipped)).build());
		// getFirst is checked against the pushed text, so a chat entry that arrived some other way
		// does not satisfy the wait.
		run.Until("the message in the 50 km chat", () -> !ChatMessagesData.GetInstance().GetFiftyKmChatMessages().isEmpty()
				&& ChatMessagesData.GetInstance().GetFiftyKmChatMessages().getFirst().GetChatMessage().getMessage().equals("Zipped greetings"));
	}
}
