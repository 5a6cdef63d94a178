/*
 * The server publishes client version 1001 before the client starts. The launched client must show
 * the new-version prompt, and accepting it must start an ACTION_VIEW intent for the package's
 * market: URI.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A newer client published on the server: the game offers it from the store. */
@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

	private GameRun run;

	@Test
	public void newerClientIsOfferedFromTheStore() throws Exception {
		run = GameRun.Prepare().Returning("Galadriel", "secret");
		// Published before Launch, so the version is already on the server when the client starts.
		run.server.PublishClientVersion(1001);
		run.Launch().Until("the new version prompt", () -> run.Screen().contains(run.Top().getString(R.string.new_version_message)));
		run.Tap(R.id.positiveButton);
		// Takes the next intent started through the Robolectric application, which is the one the
		// positive button fired.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evdarix.tq", store.getDataString());
	}
}
