/*
 * After logging in, the test moves the main looper's clock ahead 30 s twice and expects a
 * KEEP_ALIVE_REQUEST at the server each time. The last keep-alive must carry the unchanged session
 * id. Then the server pushes RECONNECT_TO_MAIN_SERVER to this user, and the client must log in
 * again under a new session id.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.protocol.KeepAliveRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.ReconnectToMainServer;

/** The session kept alive, and a reconnect the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	private GameRun run;

	@Test
	public void keepAliveKeepsTheSessionAndAPushedReconnectLogsInAgain() throws Exception {
		run = GameRun.Prepare().Returning("Celebrimbor", "secret").Launch();
		run.Until("the game", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Celebrimbor]"));
		ConnectionManager connection = ConnectionManager.GetInstance();
		// The session is captured before any keep-alive, so both later checks compare against the
		// id from the first login.
		long session = connection.GetSessionId();
		for (int tick = 0; tick < 2; tick++) { // the keep-alive goes out every 30 s of the main looper's time
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			run.Until("the keep-alive", () -> run.server.Last(ProtocolMessagesIdsEnum.KEEP_ALIVE_REQUEST) != null);
			run.Run(300);
		}
		// Only the last keep-alive recorded is parsed. Earlier ones are only required to exist.
		assertEquals(session, KeepAliveRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.KEEP_ALIVE_REQUEST)).getSessionId());
		assertEquals(session, connection.GetSessionId());
		run.server.Push("Celebrimbor", ProtocolMessagesIdsEnum.RECONNECT_TO_MAIN_SERVER, ReconnectToMainServer.newBuilder().setStub(0).build());
		// Being logged in alone would still hold for the old session, so the id must also differ.
		run.Until("a new session", () -> connection.IsLoggedIn() && connection.GetSessionId() != session);
	}
}
